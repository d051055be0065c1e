package dev.torvalia.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The exit portal of a dungeon floor. Its kind picks where it leads:
 *  HOME  out of the dungeon,
 *  UP    to the next floor,
 *  DOWN  to the floor below.
 *
 * It stands two blocks tall, a LOWER and an UPPER half, and either half can be
 * used to pass through.
 */
public class GateExitBlock extends Block {

    /**
     * The serialized names are the values stored for the "kind" block-state property, so renaming
     * one changes how existing blocks and models are read.
     */
    public enum Kind implements StringRepresentable {
        HOME("home"), UP("up"), DOWN("down");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public GateExitBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every new state starts as a south-facing lower-half HOME portal until a caller sets
        // other values.
        registerDefaultState(stateDefinition.any()
            .setValue(KIND, Kind.HOME)
            .setValue(FACING, Direction.SOUTH)
            .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    /** The lower half of a south-facing portal of the given kind. */
    public static BlockState state(Kind kind) {
        // Shorthand for the common case; the upper half or another facing needs the three-argument
        // overload.
        return state(kind, Direction.SOUTH, DoubleBlockHalf.LOWER);
    }

    public static BlockState state(Kind kind, Direction facing, DoubleBlockHalf half) {
        // Reads the registered block, so this must not be called before DungeonRegistries has
        // registered GATE_EXIT.
        return DungeonRegistries.GATE_EXIT.get().defaultBlockState()
            .setValue(KIND, kind)
            .setValue(FACING, facing)
            .setValue(HALF, half);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND, FACING, HALF);
    }

    /** A flat rectangle lying flush against the wall behind it, a few pixels deep. */
    private static VoxelShape pane(Direction facing, int depth) {
        return switch (facing) {
            // Each facing pins the pane to the side opposite its face; SOUTH, and any other value,
            // falls to the default, which sits against z = 0.
            case NORTH -> Block.box(0, 0, 16 - depth, 16, 16, 16);
            case WEST -> Block.box(16 - depth, 0, 0, 16, 16, 16);
            case EAST -> Block.box(0, 0, 0, depth, 16, 16);
            default -> Block.box(0, 0, 0, 16, 16, depth);
        };
    }

    /** A flat rectangle against the wall, three pixels deep. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Three pixels deep, as the outline and collision shape.
        return pane(state.getValue(FACING), 3);
    }

    @Override
    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Two pixels deeper than the visible pane, so a player touching the face counts as inside
        // without having to clip into the wall.
        return pane(state.getValue(FACING), 5);
    }

    /** Right-click anywhere on the portal (either half) takes you through. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this only reports success; travel is run on the server alone.
        if (player instanceof ServerPlayer sp) {
            DungeonManager.usePortal(sp, pos, state.getValue(KIND));
        }
        return InteractionResult.SUCCESS;
    }

    /** Walking into the portal uses it too, whenever DungeonManager.portalReady allows it. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean intersects) {
        // portalReady gates walk-in use; entityInside fires every tick while the player overlaps
        // the portal, so without it usePortal would run again and again.
        if (entity instanceof ServerPlayer sp && DungeonManager.portalReady(sp)) {
            DungeonManager.usePortal(sp, pos, state.getValue(KIND));
        }
    }
}
