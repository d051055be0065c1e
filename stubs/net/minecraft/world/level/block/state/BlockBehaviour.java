// Stand-in for Minecraft's BlockBehaviour: a block's properties and the hooks blocks override, with plain defaults.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private static final VoxelShape FULL = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier applier, boolean intersects) {
    }

    /** The outline (and, with collision, the collision) shape: a full cube unless overridden. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FULL;
    }

    /** The shape an entity must touch to count as inside: the outline shape unless overridden. */
    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            Entity entity) {
        return getShape(state, level, pos, null);
    }

    /** Mining progress per tick: none for unbreakable blocks, else the player's speed over the destroy time. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float time = properties.destroyTime;
        // Any negative time counts as unbreakable here; vanilla checks for exactly -1.
        if (time < 0) return 0.0f;
        if (time == 0) return 1.0f;
        return player.getDestroySpeed(state) / time / (player.hasCorrectToolForDrops(state) ? 30 : 100);
    }

    int lightEmission(BlockState state) {
        return properties.lightEmission.applyAsInt(state);
    }

    boolean hasCollision() {
        return properties.hasCollision;
    }

    boolean isReplaceable() {
        return properties.replaceable;
    }

    boolean isAir() {
        return properties.air;
    }

    boolean canOcclude() {
        return properties.canOcclude;
    }

    FluidState fluidState() {
        return properties.fluid;
    }

    /** The block's id, from {@link Properties#setId}. */
    protected final ResourceKey<Block> id() {
        return properties.id;
    }

    /** What a block is made with; the builder methods record what the stand-ins read. */
    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean air;
        FluidState fluid = FluidState.EMPTY;
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        PushReaction pushReaction;
        SoundType soundType;
        boolean requiresCorrectToolForDrops;

        private Properties() {}

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Destroy time and blast resistance; a negative time means unbreakable. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0f, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** Other blocks may be placed into it (air, fluids). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Air: nothing there (for {@code Blocks.AIR}). */
        public Properties air() {
            // Unlike vanilla, where air() only marks the block as air, this also turns off
            // collision and makes it replaceable.
            this.air = true;
            return noCollision().replaceable();
        }

        /** A fluid block: no collision, replaceable, with a fluid state. */
        public Properties liquid(FluidState fluid) {
            // Vanilla liquid() takes no fluid and only marks the block; there the fluid state
            // comes from the block itself.
            this.fluid = fluid;
            return noCollision().replaceable();
        }
    }
}
