package dev.torvalia.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A gate into a dungeon: a thin standing portal without collision, of one {@link GateRank}.
 * A player who walks into it or uses it is taken through by {@link DungeonManager#enterGate};
 * the Spire's tower entrance is a wall of these panes too.
 */
public class GateBlock extends Block {

    /**
     * Only horizontal facings are possible, so the pane's default branch covers just east and
     * west.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Stored by each rank's serialized name, so renaming a rank id changes how gates are read. */
    public static final EnumProperty<GateRank> RANK = EnumProperty.create("rank", GateRank.class);

    public GateBlock(BlockBehaviour.Properties properties) {
        // Everything else comes from the properties the block is registered with.
        super(properties);
        // A new gate is a south-facing E-rank gate until a caller sets other values.
        registerDefaultState(stateDefinition.any()
            .setValue(RANK, GateRank.E)
            .setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the setValue calls for the default state fail.
        builder.add(RANK, FACING);
    }

    /** A flat rectangle standing in the middle of the block, across its facing. */
    private static VoxelShape pane(Direction facing, double depth) {
        // Depth 3 spans 6.5 to 9.5 pixels, and depth 5 spans 5.5 to 10.5, both centred on the
        // block's middle.
        double lo = 8 - depth / 2;
        double hi = 8 + depth / 2;
        // North and south faces lie across X; east, west and any other value lie across Z.
        return switch (facing) {
            case NORTH, SOUTH -> Block.box(0, 0, lo, 16, 16, hi);
            default -> Block.box(lo, 0, 0, hi, 16, 16);
        };
    }

    /** Three pixels deep, as the outline; the block has no collision at all. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return pane(state.getValue(FACING), 3);
    }

    @Override
    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Two pixels deeper than the visible pane, so touching its face counts as walking in.
        return pane(state.getValue(FACING), 5);
    }

    /** Right-click on the gate takes you through. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this only reports success; entering runs on the server alone.
        if (player instanceof ServerPlayer sp) {
            DungeonManager.enterGate(sp, pos, state.getValue(RANK));
        }
        // SUCCESS is returned on both sides, so the hand swings and the click does not go on to
        // use the held item.
        return InteractionResult.SUCCESS;
    }

    /** Walking into the gate enters it too, whenever DungeonManager.portalReady allows it. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean intersects) {
        // entityInside fires every tick while the player overlaps the pane; portalReady keeps a
        // player who just came back out from being sent in again at once.
        if (entity instanceof ServerPlayer sp && DungeonManager.portalReady(sp)) {
            // The gate's own position and rank are passed on, as on a right-click.
            DungeonManager.enterGate(sp, pos, state.getValue(RANK));
        }
    }
}
