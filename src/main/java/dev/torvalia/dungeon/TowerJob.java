/*
 * Builds a tiered stone tower as a resumable job. The `phase` field advances through siting,
 * holding the surrounding chunks, placing blocks, and recording the result, and `step` may pass
 * through several phases in one tick. Building walks a square footprint layer by layer. It asks
 * `blockAt` for the wanted state of each cell and keeps `yCursor` and `cellCursor` between ticks
 * so that work resumes where the budget ran out. Once the tower is placed, its position, radius
 * and top are written to `DungeonStore`, which is what `protectedBox` reads.
 */
package dev.torvalia.dungeon;

import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The Spire: a tiered stone tower with a ground-level hall and doorway, narrowing tier by tier
 * and topped by a crown with a beacon and pinnacles. It is placed near the world spawn (or at a
 * requested position), built cell by cell layer by layer within the per-tick budget, and a box
 * around the finished tower is reported as protected.
 */
public final class TowerJob extends WorkQueue.Job {

    /**
     * When non-null, holds [x, z]. The ground height is then left at 0 so that `startBuild`
     * samples it.
     */
    private final int[] requestedXZ;

    /**
     * `step` moves through these in declaration order only, never back.
     */
    private enum Phase { SITE, WAIT, BUILD, GATE }

    private Phase phase = Phase.SITE;

    /**
     * `half` is the half-width of the square scanned on every layer. `tierH` is the height of one
     * of the four tiers.
     */
    private int radius, height, cx, cz, y0, half, tierH;
    /**
     * Chunk coordinates covering the footprint, filled once in `site`.
     */
    private final List<int[]> chunks = new ArrayList<>();
    private boolean forced;
    /**
     * `forcedIdx` counts the chunks held so far. `grace` counts checks made after holding ends,
     * giving up to ten before building starts.
     */
    private int waitTicks, forcedIdx, grace;

    /**
     * `yCursor` is relative to `y0` and runs from `minRel` to `maxRel`. `cellCursor` indexes the
     * side×side footprint of the current layer.
     */
    private int yCursor, cellCursor, minRel, maxRel;
    private long placed;
    private int[][] pinnacles;

    private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

    /**
     * Update flags passed to every `setBlock` call.
     */
    private static final int BULK = 530;
    /** Interior-hall ceiling height above the floor. */
    private static final int HALL_H = 15;
    /** Clearance below the floor for the foundation (rings marked negative are foundation rings). */
    private static final int FOUNDATION = 24;

    public TowerJob(int[] requestedXZ) {
        super("tower", "The Spire");
        this.requestedXZ = requestedXZ;
    }

    /**
     * While building, maps layer progress onto 0..98. For example, with height 100 the range is
     * -24..109; at `yCursor` 42 the result is 98*66/133 = 48. The `Math.max` guards against
     * division by zero.
     */
    @Override public int percent() {
        if (phase == Phase.SITE || phase == Phase.WAIT) return 0;
        if (phase == Phase.GATE) return 99;
        return (int) (98L * (yCursor - minRel) / Math.max(1, maxRel - minRel));
    }

    @Override public String status() {
        return phase.name();
    }

    public long placedBlocks() {
        return placed;
    }

    @Override
    public boolean step(MinecraftServer server, WorkQueue.Budget budget) {
        ServerLevel level = server.overworld();
        DungeonStore store = DungeonStore.get(server);

        // Lets a tick fall through several phases. It returns false whenever a phase must wait or
        // the budget is spent, and true only after GATE.
        for (int guard = 0; guard < 8; guard++) {
            switch (phase) {
                case SITE -> { site(server, level, store); phase = Phase.WAIT; }
                case WAIT -> {
                    if (!waitForChunks(level)) return false;
                    startBuild(level, store);
                    phase = Phase.BUILD;
                }
                case BUILD -> {
                    if (!build(level, budget)) return false;
                    phase = Phase.GATE;
                }
                case GATE -> {
                    finish(server, level, store);
                    return true;
                }
                default -> { }
            }
            if (!budget.ok()) return false;
        }
        return false;
    }

    @Override
    public void cleanup(MinecraftServer server) {
        // Releases a hold for every listed chunk, and only if at least one hold was taken.
        if (forced) {
            ServerLevel level = server.overworld();
            for (int[] c : chunks) ChunkHold.release(level, c[0], c[1]);
            forced = false;
        }
    }

    // -- Siting ----------------------------------------------------------------------------

    private void site(MinecraftServer server, ServerLevel level, DungeonStore store) {
        // Clamps the configured radius to 10..48 and the height to 40..250.
        radius = Math.max(10, Math.min(48, DungeonConfig.towerRadius));
        height = Math.max(40, Math.min(250, DungeonConfig.towerHeight));
        // A requested position wins. Next comes a tower already recorded in the store, whose
        // stored y is reused so the ground is not sampled again. Otherwise the spawn point plus
        // the configured offset is used.
        if (requestedXZ != null) {
            cx = requestedXZ[0]; cz = requestedXZ[1]; y0 = 0;
        } else if (store.towerPlaced) {
            cx = store.towerPos.getX(); cz = store.towerPos.getZ(); y0 = store.towerPos.getY();
        } else {
            BlockPos spawn = level.getRespawnData().pos();
            cx = spawn.getX() + DungeonConfig.towerOffsetX;
            cz = spawn.getZ() + DungeonConfig.towerOffsetZ;
            y0 = 0;
        }
        // Seven blocks beyond the radius reaches the outer apron, which `blockAt` fills out to
        // r+7.
        half = radius + 7;

        // `towerBuilt` stays false until `finish`, so `protectedBox` returns null during
        // construction.
        store.towerPlaced = true;
        store.towerBuilt = false;
        store.towerPos = new BlockPos(cx, y0, cz);
        store.setDirty();

        // `>> 4` floors negative coordinates correctly. For example, cx=0 and half=17 give chunks
        // -2..1 on that axis.
        for (int x = (cx - half - 2) >> 4; x <= (cx + half + 2) >> 4; x++)
            for (int z = (cz - half - 2) >> 4; z <= (cz + half + 2) >> 4; z++)
                chunks.add(new int[]{x, z});
    }

    private boolean waitForChunks(ServerLevel level) {
        waitTicks++;
        // Takes at most three holds per call, spreading the work over ticks.
        for (int n = 0; n < 3 && forcedIdx < chunks.size(); n++) {
            int[] c = chunks.get(forcedIdx++);
            ChunkHold.hold(level, c[0], c[1]);
            forced = true;
        }
        if (forcedIdx < chunks.size()) return false;
        boolean all = true;
        for (int[] c : chunks)
            if (level.getChunkSource().getChunkNow(c[0], c[1]) == null) { all = false; break; }
        // Building can begin with chunks still unloaded once `buildChunkWaitTicks` has passed.
        if (!all && waitTicks <= DungeonConfig.buildChunkWaitTicks) return false;
        // After loading or timeout, waits until `grace` reaches 10 or the wait exceeds the limit
        // by 10 ticks.
        if (++grace < 10 && waitTicks <= DungeonConfig.buildChunkWaitTicks + 10) return false;
        return true;
    }

    private void startBuild(ServerLevel level, DungeonStore store) {
        // A `y0` of 0 means no ground height is known yet. It is set to the average heightmap
        // value at the centre and at eight points 0.6×radius out, but never below sea level + 1.
        // With radius 20 the diagonal points lie round(cos45°·12) = 8 blocks out on each axis.
        if (y0 == 0) {
            long sum = sample(level, cx, cz);
            int n = 1;
            for (int k = 0; k < 8; k++) {
                double ang = Math.PI * k / 4.0;
                sum += sample(level, cx + (int) Math.round(Math.cos(ang) * radius * 0.6),
                        cz + (int) Math.round(Math.sin(ang) * radius * 0.6));
                n++;
            }
            y0 = (int) Math.max(level.getSeaLevel() + 1, Math.round((double) sum / n));
            store.towerPos = new BlockPos(cx, y0, cz);
            store.setDirty();
        }
        int maxY = level.getMinY() + level.getHeight() - 1;
        // Leaves 30 blocks below the top of the world. The exception ends the job as failed
        // through the queue's catch.
        height = Math.min(height, (maxY - 30) - y0);
        if (height < 40) throw new IllegalStateException("not enough build height for the tower at y=" + y0);

        tierH = height / 4;
        minRel = -FOUNDATION;
        // The crown occupies the ten layers from `height` to `height+9`.
        maxRel = height + 9;
        yCursor = minRel;
        cellCursor = 0;

        // Pinnacle positions: eight points just inside the crown rim.
        int rTop = radius - 9;
        // `radius` is at least 10, so `rTop` is at least 1. The eight points are spaced 45° apart,
        // one block inside the crown rim.
        pinnacles = new int[8][];
        for (int k = 0; k < 8; k++) {
            double ang = Math.PI * k / 4.0;
            pinnacles[k] = new int[]{(int) Math.round(Math.cos(ang) * (rTop - 1)),
                    (int) Math.round(Math.sin(ang) * (rTop - 1))};
        }

        Torvalia.LOGGER.info("Building the tower at {} {} {} radius {} height {}", cx, y0, cz, radius, height);
    }

    private int sample(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    // -- Construction ----------------------------------------------------------------------

    /** Layer by layer across the footprint: foundation, tiers with the hall, crown. */
    private boolean build(ServerLevel level, WorkQueue.Budget budget) {
        int side = half * 2 + 1;
        int cells = side * side;
        while (yCursor <= maxRel) {
            // Cells run row by row with dx fastest: cursor 0 is (-half, -half). The budget is
            // checked before each cell, and only placed blocks consume it.
            while (cellCursor < cells) {
                if (!budget.ok()) return false;
                int dx = (cellCursor % side) - half;
                int dz = (cellCursor / side) - half;
                cellCursor++;

                BlockState want = blockAt(dx, yCursor, dz);
                if (want == null) continue;
                mp.set(cx + dx, y0 + yCursor, cz + dz);
                BlockState cur = level.getBlockState(mp);
                // Below y=-1, any solid, fluid-free, non-replaceable block counts as a foundation,
                // so existing terrain is kept.
                boolean ok = want == AIR
                        ? cur.isAir()
                        : (yCursor < -1 ? (!cur.isAir() && cur.getFluidState().isEmpty() && !cur.canBeReplaced()) : cur == want);
                if (ok) continue;
                level.setBlock(mp, want, BULK);
                placed++;
                budget.use(1);
            }
            cellCursor = 0;
            yCursor++;
        }
        return true;
    }

    private void finish(MinecraftServer server, ServerLevel level, DungeonStore store) {
        store.towerBuilt = true;
        store.towerPos = new BlockPos(cx, y0, cz);
        store.towerRadius = radius;
        // One above the last crown layer (`height+9`).
        store.towerTop = y0 + height + 10;
        // A point three blocks outside the wall on the +z side, where the doorway opens.
        store.towerExit = new BlockPos(cx, y0, cz + radius + 3);
        store.setDirty();
        TowerHall.ensure(server, store);
        Torvalia.LOGGER.info("The tower stands at {} {} {} ({} blocks placed)", cx, y0, cz, placed);
    }

    // -- The design ------------------------------------------------------------------------

    private static boolean inOpening(int dx, int y) {
        int ax = Math.abs(dx);
        // The arch is 9 blocks wide up to y=9, then narrows to 7 and then 5.
        return (ax <= 4 && y <= 9) || (ax <= 3 && y == 10) || (ax <= 2 && y == 11);
    }

    private static BlockState stateOf(Block block) { return block.defaultBlockState(); }

    /** Stable 0..65535 hash per cell: decides the material mix. */
    private static int hash(int x, int y, int z) {
        // Keeps bits 40..55 of the mixed value, giving 0..65535.
        return (int) (Spire.mix(x, y, z) >>> 40) & 0xFFFF;
    }

    /** The design; null leaves the existing block untouched. */
    private BlockState blockAt(int dx, int y, int dz) {
        // `d` is the horizontal distance from the centre. The checks below run in order and the
        // first match wins.
        double d = Math.sqrt((double) dx * dx + (double) dz * dz);
        int r = radius;

        if (y < -1) {
            if (d <= r + 2.5) {
                return hash(dx, y, dz) % 100 < 70
                        ? stateOf(Blocks.STONE_BRICKS) : stateOf(Blocks.COBBLESTONE);
            }
            return null;
        }
        if (y == -1) {
            // Floor layer: every sixth ring inside r-3 is chiselled, the band to r+2.5 is brick,
            // and a checkerboard apron runs to r+7.
            if (d <= r - 3) return ((int) d % 6 == 5)
                    ? stateOf(Blocks.CHISELED_STONE_BRICKS) : stateOf(Blocks.POLISHED_DEEPSLATE);
            if (d <= r + 2.5) return stateOf(Blocks.STONE_BRICKS);
            if (d <= r + 7) return ((dx + dz) & 1) == 0
                    ? stateOf(Blocks.POLISHED_ANDESITE) : stateOf(Blocks.STONE_BRICKS);
            return null;
        }

        if (y >= height) return crown(dx, y - height, dz, d);

        // For example, radius 30 and height 120 give `tierH` 30. At y=75 the tier is 2, `rOut` is
        // 24 and `rIn` is 21.
        int tier = Math.min(3, y / tierH);
        int rOut = r - 3 * tier;   // each tier steps in by three blocks
        int rIn = rOut - 3;

        // Hall doorway: an arched opening on the +z side at ground level.
        if (dz > 0 && Math.abs(dx) <= 4 && inOpening(dx, y) && d > r - 4.5 && d <= r + 7) {
            return AIR;
        }
        if (d > rIn && d <= rOut) {
            // Glowstone window strips between the sixteen wall segments, above the hall.
            double ang = Math.atan2(dz, dx);
            double step = Math.PI / 8;
            double k = ang / step;
            double frac = k - Math.floor(k);
            // `|frac-0.5|·step·rOut` is the arc distance in blocks from the middle of a 22.5°
            // segment. Strips sit where this is under 0.9, in rows 4..9 of every 14-layer band.
            if (y > 17 && Math.abs(frac - 0.5) < 0.9 / (rOut * step)
                    && (y % 14) >= 4 && (y % 14) <= 9) {
                return stateOf(Blocks.GLOWSTONE);
            }
            if (y % 14 == 13) return tier >= 2
                    ? stateOf(Blocks.GILDED_BLACKSTONE) : stateOf(Blocks.CHISELED_STONE_BRICKS);
            return wall(tier, dx, y, dz);
        }
        // Tier ledges: a polished deepslate ring at the top of each lower tier.
        if (tier < 3 && y == (tier + 1) * tierH - 1 && d > rOut - 6 && d <= rOut) {
            return stateOf(Blocks.POLISHED_DEEPSLATE);
        }
        // Buttresses just outside the wall at every sixteenth of a turn.
        if (d > rOut && d <= rOut + 1.6 && y >= 0 && y < (tier + 1) * tierH - 1) {
            double ang = Math.atan2(dz, dx);
            double k = ang / (Math.PI / 8);
            // The arc distance to the nearest 22.5° line. Buttresses stop one layer below that
            // tier's ledge row.
            double near = Math.abs(k - Math.rint(k)) * (Math.PI / 8) * rOut;
            if (near < 0.9) return stateOf(tier >= 2
                    ? Blocks.DEEPSLATE_BRICKS : Blocks.STONE_BRICKS);
        }

        if (d <= rIn) {
            // The hall ceiling is at y=15, with a lantern on every 6×6 grid point. Interior cells
            // above y=30 are left as found.
            if (y < 15) return AIR;
            if (y == 15) return (Math.floorMod(dx, 6) == 3 && Math.floorMod(dz, 6) == 3)
                    ? stateOf(Blocks.SEA_LANTERN) : stateOf(Blocks.POLISHED_DEEPSLATE);
            if (y <= 30) return AIR;          // open room above the hall ceiling
            return null;
        }
        if (d <= r + 6 && y < 30) return AIR; // clear the surroundings near the base
        return null;
    }

    private BlockState wall(int tier, int dx, int y, int dz) {
        // The hash is taken modulo 100 so that each tier's thresholds act as percentages.
        int h = hash(dx, y, dz) % 100;
        return switch (tier) {
            case 0 -> h < 70 ? stateOf(Blocks.STONE_BRICKS) : h < 85
                    ? stateOf(Blocks.MOSSY_STONE_BRICKS) : stateOf(Blocks.CRACKED_STONE_BRICKS);
            case 1 -> h < 75 ? stateOf(Blocks.DEEPSLATE_BRICKS)
                    : stateOf(Blocks.CRACKED_DEEPSLATE_BRICKS);
            case 2 -> h < 70 ? stateOf(Blocks.DEEPSLATE_TILES) : stateOf(Blocks.POLISHED_DEEPSLATE);
            default -> h < 70 ? stateOf(Blocks.POLISHED_BLACKSTONE_BRICKS)
                    : h < 90 ? stateOf(Blocks.BLACKSTONE) : stateOf(Blocks.GILDED_BLACKSTONE);
        };
    }

    private BlockState crown(int dx, int yy, int dz, double d) {
        int rTop = radius - 9;
        // The roof layer returns first, so nothing outside `rTop` is set at that height.
        if (yy == 0) {
            if (d <= rTop) return (Math.floorMod(dx + dz, 5) == 0 && d < rTop - 2)
                    ? stateOf(Blocks.SEA_LANTERN) : stateOf(Blocks.POLISHED_BLACKSTONE);
            return null;
        }
        // A 3×3 iron base under the beacon, which sits at the centre of the layer above.
        if (yy == 1 && Math.abs(dx) <= 1 && Math.abs(dz) <= 1) return stateOf(Blocks.IRON_BLOCK);
        if (dx == 0 && dz == 0) {
            if (yy == 2) return stateOf(Blocks.BEACON);
            if (yy == 3) return stateOf(Compat.PURPLE_STAINED_GLASS);
        }
        if (yy == 1 && d >= 2.0 && d <= 3.0) return stateOf(Blocks.SEA_LANTERN);
        for (int[] p : pinnacles) {
            if (dx == p[0] && dz == p[1]) {
                if (yy >= 1 && yy <= 7) return stateOf(Blocks.DEEPSLATE_BRICKS);
                if (yy == 8) return stateOf(Blocks.SEA_LANTERN);
            }
        }
        if (yy <= 2 && d > rTop - 2 && d <= rTop) {
            if (yy == 1) return stateOf(Blocks.POLISHED_BLACKSTONE_BRICKS);
            double ang = Math.atan2(dz, dx);
            // `ang·rTop` approximates the arc length, so the second parapet layer alternates solid
            // and open stretches about two blocks long.
            if (((int) Math.floor(ang * rTop / 2.0) & 1) == 0)
                return stateOf(Blocks.POLISHED_BLACKSTONE_BRICKS);
        }
        return null;
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Whether the level is the overworld. */
    public static boolean isOverworld(Level level) {
        return level.dimension().equals(Level.OVERWORLD);
    }

    /** The box around the finished tower, or null while it is not built. */
    public static AABB protectedBox(DungeonStore store) {
        if (!store.towerBuilt) return null;
        // The extra 8 covers the apron at r+7. The +1 on each maximum includes the last block
        // column and the top layer.
        int r = store.towerRadius + 8;
        BlockPos c = store.towerPos;
        return new AABB(c.getX() - r, c.getY() - FOUNDATION, c.getZ() - r,
                c.getX() + r + 1, store.towerTop + 1, c.getZ() + r + 1);
    }
}
