package dev.torvalia.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Places GateExit portals against a wall near a nominal tile, with the portal's tiles free of
 * collision.
 *
 * <p>Each direction is walked from the nominal tile until the first blocker; if that blocker
 * has solid faces at both portal heights and the tiles in front of it are clear, the portal goes
 * there, facing away from the wall. If no direction works, the nominal tile is used.
 */
public final class PortalPlacer {

  /** How far past the nominal tile a wall is searched before trying the next direction. */
  private static final int REACH = 9;

  /** Chosen tile for the door's lower half, and the direction it should face. */
  public record Spot(BlockPos pos, Direction facing) {}

  private PortalPlacer() {}

  /** The portal interior: air, the exit itself (so repeated calls settle on the same spot), or no collision. */
  private static boolean clear(ServerLevel level, BlockPos pos) {
    // blocks without collision (torches and the like) count as passable
    BlockState s = level.getBlockState(pos);
    // Counting an existing exit as clear lets spot() pick the same tile again after placement,
    // which exists() relies on.
    return s.isAir() || s.getBlock() instanceof GateExitBlock || s.getCollisionShape(level, pos).isEmpty();
  }

  /** Solid face on the wall block at {@code pos}, on the side facing back toward the portal. */
  private static boolean wall(ServerLevel level, BlockPos pos, Direction towardWall) {
    return level.getBlockState(pos).isFaceSturdy(level, pos, towardWall.getOpposite());
  }

  /**
   * Best tile for the lower half, trying the requested direction first and then west, north,
   * south and east. Returns the nominal tile facing away from {@code prefer} when no direction
   * yields a usable wall.
   */
  public static Spot spot(ServerLevel level, BlockPos nominal, Direction prefer) {
    Direction[] order = {prefer, Direction.WEST, Direction.NORTH, Direction.SOUTH, Direction.EAST};
    for (Direction d : order) {
      // first blocker along this axis; one past it is wall territory, not doorway
      int k = 1;
      while (k <= REACH) {
        BlockPos w = nominal.relative(d, k);
        // Unloaded chunks end the search along that direction instead of loading them.
        if (!level.hasChunkAt(w)) break;
        if (clear(level, w)) { k++; continue; }
        // blocker at k: door at k-1 (so k >= 2) with solid faces at k on both heights
        BlockPos pane = w.relative(d.getOpposite());
        // A blocker at k=1 leaves no room for a door between the nominal tile and the wall, so
        // that direction is skipped.
        if (k >= 2 && wall(level, w, d) && wall(level, w.above(), d)
            && clear(level, pane) && clear(level, pane.above()))
          return new Spot(pane.immutable(), d.getOpposite());
        // Only the first blocker is tested; a direction is dropped after it even if a better wall
        // lies beyond.
        break; // no usable wall along this direction: try the next one
      }
    }
    // The fallback may stand in open space or inside blocks, since the nominal tile is not
    // checked.
    return new Spot(nominal, prefer.getOpposite());
  }

  /** Place an exit near {@code nominal} and return where it actually landed. */
  public static BlockPos place(ServerLevel level, BlockPos nominal, GateExitBlock.Kind kind, Direction prefer) {
    Spot s = spot(level, nominal, prefer);
    // Flag 3 updates neighbours and sends the change to clients; both halves share one facing.
    level.setBlock(s.pos(), GateExitBlock.state(kind, s.facing(), DoubleBlockHalf.LOWER), 3);
    level.setBlock(s.pos().above(), GateExitBlock.state(kind, s.facing(), DoubleBlockHalf.UPPER), 3);
    frame(level, s);
    return s.pos();
  }

  /** Set a block only where it is air, so placement never overwrites existing blocks. */
  private static void put(ServerLevel level, BlockPos pos, BlockState state) {
    if (level.getBlockState(pos).isAir()) level.setBlock(pos, state, 3);
  }

  /**
   * Frames the door: two stone-brick posts flank it, each topped with chiseled stone bricks and a
   * lantern, with a chiseled cap above the portal. Each piece is placed only into free space.
   */
  private static void frame(ServerLevel level, Spot s) {
    // Posts go to both sides across the facing, never in front or behind.
    Direction side = s.facing().getClockWise();
    BlockState brick = Blocks.STONE_BRICKS.defaultBlockState();
    BlockState chiseled = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
    for (Direction d : new Direction[]{side, side.getOpposite()}) {
      BlockPos post = s.pos().relative(d);
      put(level, post, brick);
      put(level, post.above(), brick);
      put(level, post.above(2), chiseled); // chiseled top of the post
      put(level, post.above(3), Blocks.LANTERN.defaultBlockState());
    }
    put(level, s.pos().above(2), chiseled); // cap between the posts, at the portal's head
  }

  /** Where an exit placed for {@code nominal} sits. */
  public static BlockPos where(ServerLevel level, BlockPos nominal, Direction prefer) {
    return spot(level, nominal, prefer).pos();
  }

  /** True when the exit already stands at the chosen spot, so placement can be skipped. */
  public static boolean exists(ServerLevel level, BlockPos nominal, Direction prefer) {
    // This depends on spot() returning the same tile after placement, which holds because clear()
    // accepts exit blocks.
    return level.getBlockState(where(level, nominal, prefer)).getBlock() instanceof GateExitBlock;
  }
}
