// Stand-in for Minecraft's BlockState: a block with its property values; one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made only by the block's state definition. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Whether the block's id is in the tag. */
    public boolean is(TagKey<Block> tag) {
        ResourceKey<Block> id = behaviour().id();
        return id != null && tag.contains(id.identifier());
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("No property " + property + " on " + this);
        @SuppressWarnings("unchecked")
        T t = (T) v;
        return t;
    }

    /** The shared state with this one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("No property " + property + " on " + this);
        }
        if (values.get(property) == value) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        BlockState s = block.getStateDefinition().state(next);
        if (s == null) throw new IllegalArgumentException("Value " + value + " not allowed for " + property);
        return s;
    }

    public boolean isAir() {
        return behaviour().isAir();
    }

    /** Solid: has collision and is not replaceable (air, fluids). */
    public boolean isSolid() {
        // Any block with collision counts here, carpets included; vanilla also needs a large
        // enough collision box, so a carpet is not solid there.
        return behaviour().hasCollision() && !behaviour().isReplaceable();
    }

    public boolean canBeReplaced() {
        return behaviour().isReplaceable();
    }

    /** The light this state gives off (0..15). */
    public int getLightEmission() {
        return behaviour().lightEmission(this);
    }

    public FluidState getFluidState() {
        return behaviour().fluidState();
    }

    /** The block's shape when it has collision, otherwise empty. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return behaviour().hasCollision() ? block.getShape(this, level, pos, null) : new VoxelShape(List.of());
    }

    /** The outline shape (collision or not). */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, null);
    }

    /** A face is sturdy when the block is a full solid cube. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Only a full solid cube counts, for any face; in vanilla a bottom slab's down face is
        // sturdy too.
        if (!isSolid() || !behaviour().canOcclude()) return false;
        List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
        return boxes.size() == 1 && boxes.get(0).minX <= 0 && boxes.get(0).minY <= 0 && boxes.get(0).minZ <= 0
                && boxes.get(0).maxX >= 1 && boxes.get(0).maxY >= 1 && boxes.get(0).maxZ >= 1;
    }

    /** Host-facing: how much of the block a player's hand mines per tick (1 breaks it at once). */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return block.getDestroyProgress(this, player, level, pos);
    }

    /** Host-facing: a player right-clicks this block with an empty hand. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /**
     * Host-facing: an entity overlaps this block's cell; the block reacts when the entity's box touches its
     * entity-inside shape.
     */
    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier,
            boolean intersects) {
        AABB box = entity.getBoundingBox();
        for (AABB b : block.getEntityInsideCollisionShape(this, level, pos, entity).toAabbs()) {
            if (b.move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) {
                block.entityInside(this, level, pos, entity, applier, intersects);
                return;
            }
        }
    }

    /** The block as its behaviour, for the package's own accessors. */
    private BlockBehaviour behaviour() {
        return block;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return "Block{" + block + "}";
        StringBuilder sb = new StringBuilder("Block{" + block + "}[");
        values.forEach((p, v) -> sb.append(p.getName()).append('=').append(v).append(','));
        sb.setLength(sb.length() - 1);
        return sb.append(']').toString();
    }
}
