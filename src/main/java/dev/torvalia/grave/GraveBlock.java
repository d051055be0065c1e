/*
 * Defines a block with a block entity that holds a dead player's items and experience. On use, the
 * server measures the grave's age on the overworld clock. It turns away anyone but the owner until
 * DungeonConfig.graveOwnerTicks have passed, unless that player is in creative. Once allowed, the
 * user receives each non-empty stored stack, with refused stacks dropped at their position. The
 * experience is awarded as orbs, the list is emptied and the block removed. The block also keeps a
 * horizontal facing and a fixed gravestone outline.
 */
package dev.torvalia.grave;

import dev.torvalia.compat.Compat;
import dev.torvalia.dungeon.DungeonConfig;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A grave holding a dead player's items and experience. Others are turned away until
 * the owner's head start has passed; using it hands everything to the player and
 * removes the block.
 */
public final class GraveBlock extends Block implements EntityBlock {
    /**
     * Limited to the four horizontal directions. GraveHandler sets it from the dying player's
     * direction, or to north when restoring.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** A gravestone: base slab, upright stone, engraved top. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 2, 15, 2, 14),
            Block.box(4, 2, 7, 12, 13, 9),
            Block.box(6, 13, 7, 10, 15, 9));

    public GraveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GraveBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; every check and transfer happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof GraveBlockEntity grave)) return InteractionResult.PASS;

        // Age is measured on the overworld's game time, the same clock GraveHandler stamps into
        // created, so graves in any dimension compare against one clock.
        long age = sl.getServer().overworld().getGameTime() - grave.created;
        boolean owner = sp.getUUID().equals(grave.owner);
        if (!owner && age < DungeonConfig.graveOwnerTicks && !sp.isCreative()) {
            // Remaining ticks become seconds at 20 per tick-second, then split into minutes and
            // seconds. For example, 2500 ticks left gives 125 s, shown as "2m 5s".
            long left = (DungeonConfig.graveOwnerTicks - age) / 20;
            Compat.overlay(
                    sp,
                    Component.literal("This is " + grave.ownerName + "'s grave. It opens for others in "
                                    + left / 60 + "m " + (left % 60) + "s.")
                            .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        // Each non-empty stack is offered to the inventory as a copy. When add reports failure, a
        // fresh copy is spawned at the player instead.
        for (ItemStack stack : grave.items) {
            if (!stack.isEmpty() && !sp.getInventory().add(stack.copy())) {
                sp.spawnAtLocation(sl, stack.copy());
            }
        }
        if (grave.xp > 0) ExperienceOrb.award(sl, sp.position(), grave.xp);
        // The list is emptied before the block is removed, so the grave holds nothing that could
        // be handed out a second time.
        grave.items.clear();
        sl.removeBlock(pos, false);
        // A null player in playSound makes the sound audible to everyone nearby, including the
        // user.
        sl.playSound(null, pos, TorvaliaSounds.custom("grave.open"), SoundSource.BLOCKS, 1f, 1f);
        Compat.overlay(
                sp,
                Component.literal(
                                owner ? "You reclaim your belongings." : "You take what " + grave.ownerName + " left behind.")
                        .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS;
    }
}
