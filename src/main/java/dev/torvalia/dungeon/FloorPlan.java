/*
 * Generates the layout of one dungeon floor as a square grid of columns, each storing an open
 * height, plus the portal, boss, spawn, chest, crystal and decoration positions placed on that
 * grid. generate builds fresh instances with different attempt numbers until build succeeds. build
 * carves one of four layouts, then runs pools, mob spots, chests, crystals, wall heights and
 * decorations in that order, because later steps read the blocked mask, keep zones and chest list
 * that earlier steps fill. Grid cells are packed as j * size + i. After generation, distancesTo
 * and hop answer BFS-based movement queries, and the *State methods pick palette blocks from
 * position hashes.
 */
package dev.torvalia.dungeon;

import dev.torvalia.compat.Compat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Procedural generator for a single spire floor. Deterministic: identical
 * (worldSeed, floor, total) always yields the identical plan.
 *
 * <p>Carving works in a heightmap: each interior column has an open height
 * h>0, producing rectangular rooms, corridors, circular chambers or caves.
 * Wall heights are derived from h. Pools, mob spots, chests, crystal anchors
 * and decorations are planned on top of the carved layout, and the plan is
 * only accepted if the exit is BFS-reachable from the start.
 */
public final class FloorPlan {

    /** A chest anchor with its inward-facing direction (toward the room). */
    public record Chest(BlockPos pos, Direction facing) {}

    /**
     * Room in column coords: (x, z) is the min corner, w and d are the extents and h is the carved
     * height; arena marks the circular chamber, which is stored by its bounding square.
     */
    private record Room(int x, int z, int w, int d, int h, boolean arena) {
        /**
         * Centre by integer halving, e.g. x 10 and w 7 give cx 13; callers use it for corridors,
         * BFS targets, pools and portal placement.
         */
        int cx() { return x + w / 2; }
        int cz() { return z + d / 2; }
    }

    /** Maximum mob spawn spots per floor. */
    private static final int MAX_SPOTS = 110;

    public final int floor, total;
    public final int size;
    public final int ox; // column <-> world offset
    public final Spire.Kind kind;
    public final FloorTheme theme;
    public final int band;
    /**
     * Salted from worldSeed and floor only, not from the attempt, so the hash-based noise, floor,
     * ceiling, wall and dressing picks stay the same across retries while rng changes.
     */
    public final long seed;

    // ── generated data ───────────────────────────────────────────────────
    /** Open height per column (0 = solid). Indexed [j * size + i], i = x - ox. */
    public final byte[] h;
    /** For solid columns: the highest open height among the surrounding columns. */
    public final byte[] wh;
    /** Decorations keyed by packed column coords (y << 32 | j << 16 | i) -> state. */
    public final Map<Long, BlockState> decos = new LinkedHashMap<>();

    /**
     * Set by placeStart and placeExit as absolute positions at y 41; each arrive spot is a
     * separate position next to its portal.
     */
    public BlockPos downPortal, downArrive, upPortal, upArrive;
    public BlockPos boss; // boss-capable floors
    public BlockPos center; // rest floors
    public final List<BlockPos> mobSpots = new ArrayList<>();
    public final List<BlockPos> rifts = new ArrayList<>(); // rift anchors (standing spots)
    public final List<Chest> chests = new ArrayList<>();
    public final List<BlockPos> crystals = new ArrayList<>(); // mining anchors

    /** Arena geometry (rift/boss chambers), column coords. r=0 → none. */
    public int arenaCx, arenaCz, arenaR;
    /** True if the exit is BFS-reachable from the start (validity gate). */
    public boolean reachable;

    /**
     * Seeded per attempt (attempt + 1 mixed in), so each retry in generate samples a different
     * layout; draws happen in a fixed order, so a given attempt is repeatable.
     */
    private final RandomSource rng;
    /**
     * When true, cave-themed floors get the room layout instead; generate sets it from the fifth
     * attempt on.
     */
    private final boolean forceRooms;
    private final List<Room> rooms = new ArrayList<>();
    /**
     * Zones around the portals and the rest-floor centre; nearKeep tests a circle of radius +
     * extra, and later steps use it to keep pools, spawns, chests, crystals and dressing clear.
     */
    private final List<int[]> keep = new ArrayList<>(); // {cx, cz, radius} protected zones
    /**
     * Set by markBlocked on every cell within two cells (a 5x5 square) of a pool cell; spawns,
     * chests, crystals and most dressing skip blocked cells.
     */
    private final boolean[] blocked;
    /**
     * One list of packed cell indices per pool, filled by planPools and read by decorate.
     */
    private final List<List<Integer>> poolSets = new ArrayList<>();
    /**
     * The BFS source for exit choice and the reachability gate: placeStart sets it to the arrive
     * cell two east of the down portal, not to the portal itself.
     */
    private int startCx, startCz;

    /**
     * Allocates the three grids; build only appends to rooms, keep and the result lists, so
     * generate builds each instance exactly once.
     */
    private FloorPlan(long worldSeed, int floor, int total, int attempt, boolean forceRooms) {
        this.floor = floor;
        this.total = total;
        this.size = Spire.size();
        this.ox = Spire.originX(floor);
        this.kind = Spire.kind(floor, total);
        this.band = Spire.band(floor, total);
        this.theme = Spire.theme(floor, total);
        this.seed = Spire.mix(worldSeed, floor, 334366L);
        this.rng = RandomSource.create(Spire.mix(worldSeed, floor, attempt + 1L));
        this.forceRooms = forceRooms;
        this.h = new byte[size * size];
        this.wh = new byte[size * size];
        this.blocked = new boolean[size * size];
    }

    /** Generate the (deterministic) plan for a floor, retrying internally. */
    public static FloorPlan generate(long worldSeed, int floor, int total) {
        // Attempts 0 to 3 use the theme's own layout; attempts 4 to 7 set forceRooms, so from then
        // on cave themes get the room layout.
        for (int attempt = 0; attempt < 8; attempt++) {
            FloorPlan plan = new FloorPlan(worldSeed, floor, total, attempt, attempt >= 4);
            if (plan.build()) return plan;
        }
        // Deterministic fallback; returned even if it does not validate.
        FloorPlan plan = new FloorPlan(worldSeed, floor, total, 99, true);
        // The result of build is ignored here, so callers must check reachable; attempt 99 gives
        // an rng seed distinct from every loop attempt.
        plan.build();
        return plan;
    }

    private boolean build() {
        // Rest floors get the fixed ellipse; boss and final floors use the gate chain when
        // Spire.isGate says so, otherwise rooms with an arena; every other kind uses the cave or
        // the plain room layout.
        boolean ok = switch (kind) {
            case REST -> layoutRest();
            case BOSS, FINAL -> Spire.isGate(floor) ? layoutGate() : layoutRooms(true);
            default -> theme.cave() && !forceRooms ? layoutCave() : layoutRooms(false);
        };
        if (!ok) return false;
        // Order matters: planPools fills blocked before spawns, chests and crystals read it,
        // pickCrystals avoids chests already chosen, and computeWalls runs after every carve so
        // wall heights see the final open heights.
        planPools();
        pickMobSpots();
        pickChests();
        pickCrystals();
        computeWalls();
        decorate();
        // Reachability runs from the start arrive cell to the up-arrive cell; an unreachable exit
        // fails the attempt so generate retries.
        int[] dist = bfs(startCx, startCz);
        reachable = dist[cell(upArrive)] >= 0;
        return reachable;
    }

    // ── addressing ───────────────────────────────────────────────────────
    private int cell(BlockPos p) { return (p.getZ()) * size + (p.getX() - ox); }
    /**
     * Packs column i and row j into a grid index; callers keep 0 <= i, j < size, e.g. size 100
     * puts (3, 2) at 203.
     */
    private int idx(int i, int j) { return j * size + i; }
    /**
     * Bounds-checked, so neighbour probes past the grid edge count as solid instead of throwing.
     */
    private boolean open(int i, int j) {
        return i >= 0 && j >= 0 && i < size && j < size && h[j * size + i] > 0;
    }
    /**
     * Inclusive on both ends, e.g. rnd(4, 8) returns one of 4 to 8; b must be at least a.
     */
    private int rnd(int a, int b) { return a + rng.nextInt(b - a + 1); }
    /**
     * Order-independent per-cell hash: the unsigned shift by 33 leaves 31 bits, so the result is
     * never negative and % n stays in 0..n-1; the salt separates uses such as floor (3), ceiling
     * (4) and noise (77).
     */
    private int hash(int i, int j, int salt) {
        return (int) (Spire.mix(seed ^ (salt * 40503L), i, j) >>> 33);
    }

    // ── carving primitives ───────────────────────────────────────────────
    private void carveRect(int x1, int z1, int x2, int z2, int hh) {
        // Clamped to 2..size-3 so a two-cell solid frame surrounds the map; heights only rise, so
        // a 5-high corridor crossing a 7-high room leaves it 7.
        for (int j = Math.max(2, z1); j <= Math.min(size - 3, z2); j++) {
            for (int i = Math.max(2, x1); i <= Math.min(size - 3, x2); i++) {
                int k = idx(i, j);
                if (h[k] < hh) h[k] = (byte) hh;
            }
        }
    }

    private void carveCircle(int cx, int cz, int r, int hh) {
        for (int j = cz - r; j <= cz + r; j++) {
            for (int i = cx - r; i <= cx + r; i++) {
                // Disc test by squared distance, e.g. r 3 includes offset (2, 2) at 8 but not (3,
                // 1) at 10; the same two-cell frame as carveRect applies.
                if ((i - cx) * (i - cx) + (j - cz) * (j - cz) <= r * r
                        && i >= 2 && j >= 2 && i < size - 2 && j < size - 2) {
                    int k = idx(i, j);
                    if (h[k] < hh) h[k] = (byte) hh;
                }
            }
        }
    }

    private void corridor(Room a, Room b, int cw) {
        // Wide corridors get one more block of headroom; half = cw / 2 makes each strip span
        // centre ± half, e.g. cw 5 gives half 2 and a 5-wide strip.
        int hh = cw >= 5 ? 6 : 5;
        int half = cw / 2;
        int ax = a.cx(), az = a.cz(), bx = b.cx(), bz = b.cz();
        // One random bit picks whether the L bends at (bx, az) or at (ax, bz); both legs are
        // widened past the bend, so they overlap there and stay joined.
        if (rng.nextBoolean()) {
            carveRect(Math.min(ax, bx) - half, az - half, Math.max(ax, bx) + half, az + half, hh);
            carveRect(bx - half, Math.min(az, bz) - half, bx + half, Math.max(az, bz) + half, hh);
        } else {
            carveRect(ax - half, Math.min(az, bz) - half, ax + half, Math.max(az, bz) + half, hh);
            carveRect(Math.min(ax, bx) - half, bz - half, Math.max(ax, bx) + half, bz + half, hh);
        }
    }

    /** Nearest open cell (ring search) to a target cell, within radius. */
    private int[] nearestOpen(int i, int j, int radius) {
        // Searches square rings of growing Chebyshev radius, so any hit on ring r beats every cell
        // on ring r + 1; within a ring the smallest squared distance wins, ties going to the first
        // cell scanned. Returns null when nothing within radius is open.
        for (int r = 0; r <= radius; r++) {
            int[] best = null;
            int bestD = Integer.MAX_VALUE;
            for (int dj = -r; dj <= r; dj++) {
                for (int di = -r; di <= r; di++) {
                    if (Math.max(Math.abs(di), Math.abs(dj)) != r) continue;
                    if (open(i + di, j + dj)) {
                        int d = di * di + dj * dj;
                        if (d < bestD) { bestD = d; best = new int[]{i + di, j + dj}; }
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    // ── shared BFS reachability ──────────────────────────────────────────
    /** BFS distances from the open cell nearest {@code target} (within 6);
     *  -1 = unreachable, null if no open cell is near. Indexed [j * size + i]. */
    public int[] distancesTo(BlockPos target) {
        // The target's x is shifted by ox into a column, while z is used as the row directly, as
        // in cell.
        int[] c = nearestOpen(target.getX() - ox, target.getZ(), 6);
        return c == null ? null : bfs(c[0], c[1]);
    }

    /** Walk {@code steps} cells down the gradient of {@code dist} from the
     *  cell nearest (x,z). Returns the absolute ground position, or null if
     *  no reachable cell is near. */
    public BlockPos hop(int[] dist, double x, double z, int steps) {
        // The start is snapped within 3 cells; a snapped cell the BFS never reached (-1) yields
        // null rather than a walk.
        int[] c = nearestOpen((int) Math.floor(x) - ox, (int) Math.floor(z), 3);
        if (c == null || dist[idx(c[0], c[1])] < 0) return null;
        int i = c[0], j = c[1];
        int[] dx = {1, -1, 0, 0}, dz = {0, 0, 1, -1};
        int last = -1;
        // Each step moves to a 4-neighbour whose distance is exactly one less, so the walk heads
        // toward the BFS source; it stops early at distance 0 or when no such neighbour exists.
        // Example: from a distance-5 cell with steps 3 it ends on a distance-2 cell.
        for (int n = 0; n < steps; n++) {
            int d = dist[idx(i, j)];
            if (d <= 0) break;
            int pick = -1;
            // momentum: prefer continuing the previous heading
            if (last >= 0 && open(i + dx[last], j + dz[last])
                    && dist[idx(i + dx[last], j + dz[last])] == d - 1) {
                pick = last;
            } else {
                // Without a usable previous heading, the first qualifying direction in E, W, S, N
                // order wins, so turns are deterministic.
                for (int k = 0; k < 4; k++) {
                    if (open(i + dx[k], j + dz[k])
                            && dist[idx(i + dx[k], j + dz[k])] == d - 1) { pick = k; break; }
                }
            }
            if (pick < 0) break;
            i += dx[pick]; j += dz[pick]; last = pick;
        }
        // Returned at y 41 via Spire.abs, the same ground height used for every anchor in this
        // file, even when no step was taken.
        return Spire.abs(floor, i, 41, j);
    }

    /**
     * Plain 4-neighbour BFS over open cells: each cell stays -1 unless reached, and a solid start
     * returns the all -1 array.
     */
    private int[] bfs(int sx, int sz) {
        int[] dist = new int[size * size];
        Arrays.fill(dist, -1);
        if (!open(sx, sz)) return dist;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        dist[idx(sx, sz)] = 0;
        q.add(idx(sx, sz));
        int[] dx = {1, -1, 0, 0}, dz = {0, 0, 1, -1};
        while (!q.isEmpty()) {
            int k = q.poll();
            // Unpacks the queue entry back to (i, j), inverting idx.
            int i = k % size, j = k / size;
            for (int d = 0; d < 4; d++) {
                int ni = i + dx[d], nj = j + dz[d];
                if (open(ni, nj) && dist[idx(ni, nj)] < 0) {
                    dist[idx(ni, nj)] = dist[k] + 1;
                    q.add(idx(ni, nj));
                }
            }
        }
        return dist;
    }

    // ── layouts ──────────────────────────────────────────────────────────
    private void addKeep(int x, int z, int r) { keep.add(new int[]{x, z, r}); }
    /**
     * Squared comparison avoids a square root; e.g. a start keep of radius 4 with extra 8 rejects
     * every cell within 12.
     */
    private boolean nearKeep(int i, int j, int extra) {
        for (int[] k : keep) {
            int dx = i - k[0], dz = j - k[1], r = k[2] + extra;
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }
    /**
     * A negative extra shrinks the circle: inArena(i, j, -2) on an 18 arena tests radius 16.
     */
    private boolean inArena(int i, int j, int extra) {
        if (arenaR <= 0) return false;
        int dx = i - arenaCx, dz = j - arenaCz, r = arenaR + extra;
        return dx * dx + dz * dz <= r * r;
    }

    private boolean layoutRooms(boolean arena) {
        int cw = theme.corridorWidth();
        int count = theme.roomCount();
        if (arena) {
            // Arena sits against the east edge: its centre lies radius + 10 to radius + 15 cells
            // in from size, within ±10 of the middle row.
            arenaR = kind == Spire.Kind.FINAL ? 22 : 18;
            // Arena on the far side.
            arenaCx = size - arenaR - 10 - rng.nextInt(6);
            arenaCz = size / 2 + rng.nextInt(21) - 10;
            int hh = kind == Spire.Kind.FINAL ? 17 : 14;
            carveCircle(arenaCx, arenaCz, arenaR, hh);
            // The arena goes in first, at index 0, so the spanning pass below links later rooms
            // back toward it; the FINAL arena is carved taller (17 against 14).
            rooms.add(new Room(arenaCx - arenaR, arenaCz - arenaR, arenaR * 2, arenaR * 2, hh, true));
            count = Math.min(count, 14);
        }
        // Rooms via rejection sampling.
        for (int t = 0; t < 3000 && rooms.size() < count + (arena ? 1 : 0); t++) {
            int w = rnd(theme.roomMin(), theme.roomMax());
            int d = rnd(theme.roomMin(), theme.roomMax());
            int x = 5 + rng.nextInt(Math.max(1, size - w - 10));
            int z = 5 + rng.nextInt(Math.max(1, size - d - 10));
            if (arena) {
                // Clamps the arena centre into the candidate rectangle to get the rectangle's
                // nearest point; a room whose nearest point lies closer than radius + 6 is
                // rejected, e.g. under 24 cells for an 18 arena.
                int nx = Math.max(x, Math.min(arenaCx, x + w));
                int nz = Math.max(z, Math.min(arenaCz, z + d));
                int dx = nx - arenaCx, dz = nz - arenaCz;
                if (dx * dx + dz * dz < (arenaR + 6) * (arenaR + 6)) continue; // keep distance
            }
            boolean overlap = false;
            for (Room r : rooms) {
                if (r.arena()) continue;
                // Rectangles inflated by 4 on each side, so accepted rooms keep at least a 4-cell
                // gap; the arena is exempt because the distance test above covers it.
                if (x < r.x() + r.w() + 4 && x + w + 4 > r.x()
                        && z < r.z() + r.d() + 4 && z + d + 4 > r.z()) { overlap = true; break; }
            }
            if (overlap) continue;
            int hh = rnd(theme.heightMin(), theme.heightMax());
            carveRect(x, z, x + w - 1, z + d - 1, hh);
            rooms.add(new Room(x, z, w, d, hh, false));
        }
        // Five rooms, counting any arena, is the minimum; fewer fails the attempt.
        if (rooms.size() < 5) return false;
        // Connect: minimal spanning links (greedy nearest) + a few random loops.
        for (int i = 1; i < rooms.size(); i++) {
            int best = 0; long bestD = Long.MAX_VALUE;
            for (int j = 0; j < i; j++) {
                long dx = rooms.get(i).cx() - rooms.get(j).cx();
                long dz = rooms.get(i).cz() - rooms.get(j).cz();
                long dd = dx * dx + dz * dz;
                if (dd < bestD) { bestD = dd; best = j; }
            }
            corridor(rooms.get(i), rooms.get(best), cw);
        }
        // Adds rooms / 4 extra corridors between random pairs to make loops; a draw of the same
        // room twice is skipped, so fewer loops may result.
        for (int k = 0; k < rooms.size() / 4; k++) {
            int a = rng.nextInt(rooms.size()), b = rng.nextInt(rooms.size());
            if (a != b) corridor(rooms.get(a), rooms.get(b), cw);
        }
        // Start room = the non-arena room with smallest x. Exit = farthest by BFS.
        Room start = null;
        // Start is the westmost non-arena room by centre x; ties keep the earlier room.
        for (Room r : rooms) {
            if (r.arena()) continue;
            if (start == null || r.cx() < start.cx()) start = r;
        }
        if (start == null) return false;
        placeStart(start.cx(), start.cz());
        if (arena) {
            // The exit portal sits 6 in from the arena's east rim with its arrive cell 2 west; the
            // boss marker is 4 west of the arena centre.
            int px = arenaCx + arenaR - 6;
            placeExit(px, arenaCz, px - 2, arenaCz);
            boss = Spire.abs(floor, arenaCx - 4, 41, arenaCz);
        } else {
            // Without an arena the exit goes in the room whose centre has the largest BFS
            // distance; unreachable rooms score -1 and never win.
            int[] dist = bfs(startCx, startCz);
            Room far = null; int bestDist = -1;
            for (Room r : rooms) {
                if (r == start) continue;
                int d = dist[idx(r.cx(), r.cz())];
                if (d > bestDist) { bestDist = d; far = r; }
            }
            if (far == null || bestDist < 0) return false;
            placeExit(far.cx(), far.cz(), far.cx() - 2, far.cz());
        }
        return true;
    }

    /** Gate floor: a serpentine chain of rooms ending in the arena boss chamber. */
    private boolean layoutGate() {
        GateRank rank = Spire.rank(floor, total);
        int cw = theme.corridorWidth();
        // Gate arenas always use radius 18, with narrower jitter than layoutRooms (0 to 3 on x, ±5
        // on z).
        arenaR = 18;
        arenaCx = size - arenaR - 10 - rng.nextInt(4);
        arenaCz = size / 2 + rng.nextInt(11) - 5;
        int ah = 14;
        carveCircle(arenaCx, arenaCz, arenaR, ah);
        Room arenaRoom = new Room(arenaCx - arenaR, arenaCz - arenaR, arenaR * 2, arenaR * 2, ah, true);
        rooms.add(arenaRoom);

        int n = rank.chainRooms();
        // Chain rooms fill a 3-row grid west of the arena; cols rounds up, e.g. 7 rooms give 3
        // columns.
        int rows = 3, cols = (n + rows - 1) / rows;
        int x0 = 5, x1 = arenaCx - arenaR - 8;
        int cellW = (x1 - x0) / cols;
        int cellH = (size - 10) / rows;
        // Cells under 14 wide or deep leave too little space and fail the attempt.
        if (cellW < 14 || cellH < 14) return false;

        List<Room> chain = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            int col = k / rows;
            int r = k % rows;
            // Even columns run top to bottom and odd columns bottom to top, so rooms k and k + 1
            // sit in neighbouring cells; e.g. k 2 is column 0 row 2 and k 3 is column 1 row 2.
            int row = col % 2 == 0 ? r : rows - 1 - r; // serpentine so corridors shorten
            // The max size is capped by the cell minus 6 but never drops below 7; the min is
            // lowered to match so rnd never gets a reversed range.
            int wMax = Math.max(7, Math.min(theme.roomMax(), cellW - 6));
            int dMax = Math.max(7, Math.min(theme.roomMax(), cellH - 6));
            int w = rnd(Math.min(theme.roomMin(), wMax), wMax);
            int d = rnd(Math.min(theme.roomMin(), dMax), dMax);
            // An offset of 3 into the cell plus random slack of up to cellW - w - 6 keeps the room
            // inside its cell with a margin.
            int x = x0 + col * cellW + 3 + rng.nextInt(Math.max(1, cellW - w - 5));
            int z = 5 + row * cellH + 3 + rng.nextInt(Math.max(1, cellH - d - 5));
            int hh = rnd(theme.heightMin(), theme.heightMax());
            carveRect(x, z, x + w - 1, z + d - 1, hh);
            Room room = new Room(x, z, w, d, hh, false);
            rooms.add(room);
            chain.add(room);
        }
        // Only consecutive chain rooms, and the last room to the arena, are joined, so the floor
        // is one path from start to boss.
        for (int k = 0; k + 1 < chain.size(); k++) gateCorridor(chain.get(k), chain.get(k + 1), cw);
        gateCorridor(chain.get(chain.size() - 1), arenaRoom, cw);

        Room start = chain.get(0);
        placeStart(start.cx(), start.cz());
        int px = arenaCx + arenaR - 6;
        placeExit(px, arenaCz, px - 2, arenaCz);
        boss = Spire.abs(floor, arenaCx - 4, 41, arenaCz);
        // Rift anchors in the first ~60% of chain rooms (at least two).
        int scatter = Math.max(2, (int) Math.ceil(n * 0.6));
        for (int k = 0; k < scatter && k < chain.size(); k++)
            rifts.add(Spire.abs(floor, chain.get(k).cx(), 41, chain.get(k).cz() + 1));
        return true;
    }

    /** L-shaped connector: along a's row, then along b's column. */
    private void gateCorridor(Room a, Room b, int cw) {
        // Unlike corridor, the bend is fixed at (b.cx, a.cz): along a's row first, then down b's
        // column.
        int hh = cw >= 5 ? 6 : 5;
        int half = cw / 2;
        carveRect(Math.min(a.cx(), b.cx()) - half, a.cz() - half,
                  Math.max(a.cx(), b.cx()) + half, a.cz() + half, hh);
        carveRect(b.cx() - half, Math.min(a.cz(), b.cz()) - half,
                  b.cx() + half, Math.max(a.cz(), b.cz()) + half, hh);
    }

    private void placeStart(int cx, int cz) {
        // The start clearing is a radius-3 disc at height 6, so the portal and the arrive cell two
        // east are carved open.
        carveCircle(cx, cz, 3, 6);
        startCx = cx + 2;
        startCz = cz;
        downPortal = Spire.abs(floor, cx, 41, cz);
        downArrive = Spire.abs(floor, cx + 2, 41, cz);
        // Keep radius 4 keeps spawns, pools, chests and dressing from crowding the portal.
        addKeep(cx, cz, 4);
    }

    private void placeExit(int px, int pz, int ax, int az) {
        // The radius-1 disc keeps whatever arrive position is passed in open, alongside the portal
        // clearing.
        carveCircle(px, pz, 3, 6);
        carveCircle(ax, az, 1, 6);
        upPortal = Spire.abs(floor, px, 41, pz);
        upArrive = Spire.abs(floor, ax, 41, az);
        addKeep(px, pz, 4);
    }

    private boolean layoutCave() {
        int n = size * size;
        boolean[] wall = new boolean[n];
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                // A 5-cell solid border, and a 46% random wall fill in the interior.
                boolean border = i < 5 || j < 5 || i >= size - 5 || j >= size - 5;
                wall[idx(i, j)] = border || rng.nextFloat() < 0.46f;
            }
        }
        // 5 cellular-automata passes.
        for (int iter = 0; iter < 5; iter++) {
            boolean[] next = new boolean[n];
            for (int j = 0; j < size; j++) {
                for (int i = 0; i < size; i++) {
                    // Counts walls in the 3x3 block including the cell itself, with out-of-range
                    // cells counted as wall; 5 or more of the 9 makes a wall, which smooths noise
                    // into caves.
                    int walls = 0;
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++) {
                            int ni = i + di, nj = j + dj;
                            if (ni < 0 || nj < 0 || ni >= size || nj >= size
                                    || wall[idx(ni, nj)]) walls++;
                        }
                    boolean border = i < 5 || j < 5 || i >= size - 5 || j >= size - 5;
                    next[idx(i, j)] = border || walls >= 5;
                }
            }
            wall = next;
        }
        // Largest connected open region.
        int[] label = new int[n];
        int best = 0, bestSize = 0, labels = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int s = 0; s < n; s++) {
            if (wall[s] || label[s] != 0) continue;
            labels++;
            int count = 0;
            label[s] = labels;
            q.add(s);
            while (!q.isEmpty()) {
                int k = q.poll();
                count++;
                int i = k % size, j = k / size;
                int[][] nb = {{i + 1, j}, {i - 1, j}, {i, j + 1}, {i, j - 1}};
                for (int[] c : nb) {
                    if (c[0] < 0 || c[1] < 0 || c[0] >= size || c[1] >= size) continue;
                    int kk = idx(c[0], c[1]);
                    if (!wall[kk] && label[kk] == 0) { label[kk] = labels; q.add(kk); }
                }
            }
            if (count > bestSize) { bestSize = count; best = labels; }
        }
        // The main region must cover at least a fifth of the grid, e.g. 2000 cells on a 100 grid.
        if (bestSize < n * 0.20) return false;
        // Heights via noise: rolling ground + verticality.
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                if (label[idx(i, j)] != best) continue;
                double nz = noise(i / 10.0, j / 10.0);
                // Heights span heightMin to heightMax + 1 by noise, e.g. 5 to 9 gives min +
                // round(nz * 5), so 5 to 10; then they are clamped to at least 5.
                h[idx(i, j)] = (byte) (theme.heightMin()
                        + (int) Math.round(nz * (theme.heightMax() - theme.heightMin() + 1)));
                if (h[idx(i, j)] < 5) h[idx(i, j)] = 5;
            }
        }
        // Start: an open cell in the left third. Exit: farthest cell.
        int sx = -1, sz = -1;
        // Up to 4000 random probes in the western third (x from 6 to 5 + size / 3) for a start
        // column.
        for (int t = 0; t < 4000 && sx < 0; t++) {
            int i = 6 + rng.nextInt(size / 3), j = 6 + rng.nextInt(size - 12);
            if (open(i, j)) { sx = i; sz = j; }
        }
        if (sx < 0) return false;
        placeStart(sx, sz);
        int[] dist = bfs(startCx, startCz);
        int far = -1, farD = -1;
        // Takes the first cell with the largest BFS distance; it must be at least size / 2 steps
        // away or the attempt fails.
        for (int k = 0; k < n; k++) if (dist[k] > farD) { farD = dist[k]; far = k; }
        if (far < 0 || farD < size / 2) return false;
        // The arrive cell goes two west of the farthest cell, matching the other layouts.
        placeExit(far % size, far / size, far % size - 2, far / size);
        // A few taller open chambers.
        for (int c = 0; c < 6; c++) {
            for (int t = 0; t < 50; t++) {
                int i = 12 + rng.nextInt(size - 24), j = 12 + rng.nextInt(size - 24);
                if (open(i, j)) { carveCircle(i, j, rnd(4, 8), 9); break; }
            }
        }
        return true;
    }

    /** Tiny smooth value noise in [0,1]. */
    private double noise(double x, double z) {
        // Value noise on a unit lattice: the four corner values come from hash with fixed salt 77,
        // so they depend only on the floor seed and the lattice point.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // Smoothstep 3f² - 2f³ flattens the blend at lattice lines so slopes stay continuous; e.g.
        // f 0.25 becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        // The low 10 bits divided by 1023 give corner values in 0..1, so the bilinear blend stays
        // in 0..1.
        double a = (hash(x0, z0, 77) & 1023) / 1023.0;
        double b = (hash(x0 + 1, z0, 77) & 1023) / 1023.0;
        double c = (hash(x0, z0 + 1, 77) & 1023) / 1023.0;
        double d = (hash(x0 + 1, z0 + 1, 77) & 1023) / 1023.0;
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    private boolean layoutRest() {
        int cx = size / 2, cz = size / 2;
        // Semi-axes 28 across x and 22 across z, centred on the grid.
        double a = 28, b = 22;
        center = Spire.abs(floor, cx, 41, cz);
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                double dx = (i - cx) / a, dz = (j - cz) / b;
                double rr = dx * dx + dz * dz;
                // Height peaks at 12 in the middle and falls to 9 at the rim; e.g. rr 0.5 gives 9
                // + round(1.5) = 11.
                if (rr <= 1.0) h[idx(i, j)] = (byte) (9L + Math.round(3 * (1.0 - rr)));
            }
        }
        // Start and exit sit 22 west and east of centre on the long axis, and the exit arrives 2
        // cells short of its portal.
        placeStart(cx - 22, cz);
        placeExit(cx + 22, cz, cx + 20, cz);
        // An extra keep at the centre protects the campfire area from pools and dressing.
        addKeep(cx, cz, 5);
        return true;
    }

    // ── pools ────────────────────────────────────────────────────────────
    private void planPools() {
        if (theme.fluid() == null) return;
        // Rest floors get one disc pool of radius 4 (squared distance at most 16) north-west of
        // centre.
        if (kind == Spire.Kind.REST) {
            int px = size / 2 - 12, pz = size / 2 - 9;
            List<Integer> cells = new ArrayList<>();
            for (int j = pz - 4; j <= pz + 4; j++)
                for (int i = px - 4; i <= px + 4; i++)
                    if ((i - px) * (i - px) + (j - pz) * (j - pz) <= 16) cells.add(idx(i, j));
            poolSets.add(cells);
            for (List<Integer> cells1 : poolSets) markBlocked(cells1);
            return;
        }
        if (theme.cave()) {
            // Cave pools: six tries of 60 probes each; a spot needs its full 9x9 square open and
            // must lie 6 beyond any keep zone.
            for (int c = 0; c < 6; c++) {
                for (int t = 0; t < 60; t++) {
                    int i = 10 + rng.nextInt(size - 20), j = 10 + rng.nextInt(size - 20);
                    if (allOpen(i, j, 4) && !nearKeep(i, j, 6)) {
                        List<Integer> cells = new ArrayList<>();
                        // The disc di² + dj² ≤ 5 is the 5x5 square minus its four corners, 21
                        // cells.
                        for (int dj = -2; dj <= 2; dj++)
                            for (int di = -2; di <= 2; di++)
                                if (di * di + dj * dj <= 5) cells.add(idx(i + di, j + dj));
                        poolSets.add(cells);
                        markBlocked(cells);
                        break;
                    }
                }
            }
            return;
        }
        // Room pools: rooms at least 11 on each side, kept with 65% odds, inset 3 from the walls,
        // with a 3-wide dry bridge through the centre along the longer axis.
        for (Room r : rooms) {
            if (r.arena() || r.w() < 11 || r.d() < 11) continue;
            if (rng.nextFloat() > 0.65f) continue;
            if (nearKeep(r.cx(), r.cz(), 6)) continue;
            List<Integer> cells = new ArrayList<>();
            boolean alongX = r.w() >= r.d();
            for (int j = r.z() + 3; j < r.z() + r.d() - 3; j++) {
                for (int i = r.x() + 3; i < r.x() + r.w() - 3; i++) {
                    boolean bridge = alongX ? Math.abs(j - r.cz()) <= 1 : Math.abs(i - r.cx()) <= 1;
                    if (bridge) continue;
                    if (open(i, j) && !nearKeep(i, j, 2)) cells.add(idx(i, j));
                }
            }
            // Needs over 12 cells: an 11x11 room keeps only 2 rows of 5 beside the bridge, 10
            // cells, so it never gets a pool, while 13 wide by 11 deep gives 14.
            if (cells.size() > 12) {
                poolSets.add(cells);
                markBlocked(cells);
            }
        }
    }

    /**
     * Tests the whole (2r + 1) square; any solid or off-grid cell fails it.
     */
    private boolean allOpen(int i, int j, int r) {
        for (int dj = -r; dj <= r; dj++)
            for (int di = -r; di <= r; di++)
                if (!open(i + di, j + dj)) return false;
        return true;
    }

    /**
     * Blocks a 5x5 square around each pool cell, so spawns, chests, crystals and dressing stay 2
     * cells clear of fluid.
     */
    private void markBlocked(List<Integer> cells) {
        for (int k : cells) {
            int i = k % size, j = k / size;
            for (int dj = -2; dj <= 2; dj++)
                for (int di = -2; di <= 2; di++)
                    if (i + di >= 0 && j + dj >= 0 && i + di < size && j + dj < size)
                        blocked[idx(i + di, j + dj)] = true;
        }
    }

    // ── spawn spots & chests ─────────────────────────────────────────────
    private List<int[]> openCells() {
        List<int[]> out = new ArrayList<>();
        for (int j = 0; j < size; j++)
            for (int i = 0; i < size; i++) if (h[idx(i, j)] > 0) out.add(new int[]{i, j});
        return out;
    }

    private void pickMobSpots() {
        if (kind == Spire.Kind.REST) return;
        List<int[]> cands = openCells();
        // Shuffled with a java.util.Random seeded from rng so the order is repeatable; the scan
        // then greedily takes each spot that passes every filter.
        Collections.shuffle(cands, new Random(rng.nextLong()));
        List<int[]> picked = new ArrayList<>();
        for (int[] c : cands) {
            if (picked.size() >= MAX_SPOTS) break;
            int i = c[0], j = c[1];
            int sdx = i - startCx, sdz = j - startCz;
            // Rejects pool margins, the arena shrunk by 2, columns under 4 high, anything within
            // keep radius + 8, and anything within 18 cells of the start (324 = 18²).
            if (blocked[idx(i, j)] || inArena(i, j, -2) || h[idx(i, j)] < 4
                    || nearKeep(i, j, 8) || sdx * sdx + sdz * sdz < 324) continue;
            boolean ok = true;
            for (int[] p : picked) {
                int dx = p[0] - i, dz = p[1] - j;
                if (dx * dx + dz * dz < 16) { ok = false; break; } // 4-block spacing
            }
            if (ok) picked.add(c);
        }
        for (int[] c : picked) mobSpots.add(Spire.abs(floor, c[0], 41, c[1]));
    }

    private void pickChests() {
        // Rest floors get no picked chests, since decorateRest adds two fixed ones; otherwise the
        // config base plus half the band, rounded down.
        int want = kind == Spire.Kind.REST ? 0 : DungeonConfig.chestsPerFloor + band / 2;
        if (want <= 0) return;
        // Inward direction options: the face of the block that looks into open air.
        int[] dx = {1, -1, 0, 0}, dz = {0, 0, 1, -1};
        Direction[] dirs = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
        List<int[]> cands = new ArrayList<>();
        for (int j = 3; j < size - 3; j++) {
            for (int i = 3; i < size - 3; i++) {
                if (h[idx(i, j)] < 4 || blocked[idx(i, j)] || nearKeep(i, j, 5)
                        || inArena(i, j, 1)) continue;
                for (int d = 0; d < 4; d++) {
                    // A cell qualifies when side d is solid and the opposite side open, first
                    // match in E, W, S, N order; d ^ 1 swaps E/W and S/N, so the facing points at
                    // the open side, e.g. a wall to the east gives WEST.
                    if (!open(i + dx[d], j + dz[d]) && open(i - dx[d], j - dz[d])) {
                        cands.add(new int[]{i, j, d ^ 1}); // face the open side
                        break;
                    }
                }
            }
        }
        Collections.shuffle(cands, new Random(rng.nextLong()));
        List<int[]> picked = new ArrayList<>();
        for (int[] c : cands) {
            if (picked.size() >= want) break;
            boolean ok = true;
            for (int[] p : picked) {
                int ddx = p[0] - c[0], ddz = p[1] - c[1];
                if (ddx * ddx + ddz * ddz < 100) { ok = false; break; } // 10-block spacing
            }
            if (ok) picked.add(c);
        }
        for (int[] c : picked)
            chests.add(new Chest(Spire.abs(floor, c[0], 41, c[1]), dirs[c[2]]));
    }

    /** Mining anchors for this floor's crystals: cells next to a wall, away from
     *  the start, chests and the arena, picked in spacing tiers (wide → tight)
     *  until the wanted count is reached. */
    private void pickCrystals() {
        if (kind == Spire.Kind.REST) return;
        // Gate floors scale with the gate constants, other floors with the floor constants, both
        // by band.
        int want = Spire.isGate(floor)
                ? DungeonConfig.gateCrystalBase + DungeonConfig.gateCrystalPerRank * band
                : DungeonConfig.floorCrystalBase + DungeonConfig.floorCrystalPerBand * band;
        List<int[]> cands = new ArrayList<>();
        for (int j = 3; j < size - 3; j++) {
            for (int i = 3; i < size - 3; i++) {
                if (h[idx(i, j)] < 4 || blocked[idx(i, j)] || nearKeep(i, j, 6)
                        || inArena(i, j, 1)) continue;
                int sdx = i - startCx, sdz = j - startCz;
                if (sdx * sdx + sdz * sdz < 225) continue; // ≥15 from the start
                if (open(i + 1, j) && open(i - 1, j) && open(i, j + 1) && open(i, j - 1))
                    continue; // no adjacent wall → no mining face
                // Skips cells within 4 of any chosen chest; the chest x is turned back into a
                // column with ox.
                boolean nearChest = false;
                for (Chest ch : chests) {
                    int cx = ch.pos().getX() - ox - i, cz = ch.pos().getZ() - j;
                    if (cx * cx + cz * cz < 16) { nearChest = true; break; }
                }
                if (nearChest) continue;
                cands.add(new int[]{i, j});
            }
        }
        Collections.shuffle(cands, new Random(rng.nextLong()));
        List<int[]> picked = new ArrayList<>();
        // Squared spacings 100, 36 and 9 mean distances 10, 6 and 3; each tier rescans every
        // candidate, and a picked cell fails its own distance check, so later tiers only fill
        // gaps.
        int[] spacings = {100, 36, 9}; // wide → tight
        for (int spacing : spacings) {
            for (int[] cnd : cands) {
                if (picked.size() >= want) break;
                boolean ok = true;
                for (int[] q : picked) {
                    int ddx = q[0] - cnd[0], ddz = q[1] - cnd[1];
                    if (ddx * ddx + ddz * ddz < spacing) { ok = false; break; }
                }
                if (ok) picked.add(cnd);
            }
        }
        for (int[] q : picked) crystals.add(Spire.abs(floor, q[0], 41, q[1]));
    }

    // ── walls ────────────────────────────────────────────────────────────
    private void computeWalls() {
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                if (h[idx(i, j)] > 0) continue;
                // For each solid column, the tallest open height among its 3x3 neighbours; e.g.
                // neighbours of 5 and 7 give 7, and a column with no open neighbour stays 0.
                int m = 0;
                for (int dj = -1; dj <= 1; dj++)
                    for (int di = -1; di <= 1; di++) {
                        int ni = i + di, nj = j + dj;
                        if (ni >= 0 && nj >= 0 && ni < size && nj < size)
                            m = Math.max(m, h[idx(ni, nj)]);
                    }
                wh[idx(i, j)] = (byte) m;
            }
        }
    }

    /** Palette-randomised wall block at world coords (varies with y too). */
    public BlockState wallState(int x, int y, int z) {
        // Hashes world x, y and z, so wall blocks vary up a column too; the shift by 40 leaves a
        // non-negative 24-bit value, and % 100 splits 70/20/10 across the palette.
        int r = (int) ((Spire.mix(seed, x * 31L + y, z) >>> 40) % 100);
        BlockState[] w = theme.wall();
        return r < 70 ? w[0] : r < 90 ? w[1] : w[2];
    }

    public BlockState floorState(int i, int j) {
        // 55/30/15 split over the three floor blocks, fixed per column because hash uses seed, not
        // rng.
        int r = hash(i, j, 3) % 100;
        BlockState[] f = theme.floor();
        return r < 55 ? f[0] : r < 85 ? f[1] : f[2];
    }

    public BlockState ceilingState(int i, int j) {
        // 60/25/15 split over the three ceiling blocks.
        int r = hash(i, j, 4) % 100;
        BlockState[] c = theme.ceiling();
        return r < 60 ? c[0] : r < 85 ? c[1] : c[2];
    }

    // ── decoration planning ──────────────────────────────────────────────
    private void deco(int i, int y, int j, BlockState s) {
        // Packs y, j and i into one key; i and j must fit in 16 bits, and a later put at the same
        // spot replaces the state while keeping its first insertion position.
        decos.put(((long) y << 32) | ((long) j << 16) | i, s);
    }

    private void decorate() {
        BlockState base = theme.floor()[0];
        // Pools: surrounding rim down into a recess, fluid filled to floor top.
        if (theme.fluid() != null) {
            // Neighbours outside the pool get base blocks at y 39 and 38, and pool cells get a
            // base at 38 with fluid at 39 and 40.
            BlockState fluid = theme.fluid().defaultBlockState();
            for (List<Integer> cells : poolSets) {
                Set<Integer> set = new HashSet<>(cells);
                for (int k : cells) {
                    int i = k % size, j = k / size;
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++) {
                            int ni = i + di, nj = j + dj;
                            if (ni < 0 || nj < 0 || ni >= size || nj >= size) continue;
                            if (set.contains(idx(ni, nj))) continue;
                            deco(ni, 39, nj, base); // rim recessed below the basin
                            deco(ni, 38, nj, base);
                        }
                }
                for (int k : cells) {
                    int i = k % size, j = k / size;
                    deco(i, 38, j, base);
                    deco(i, 39, j, fluid);
                    deco(i, 40, j, fluid);
                }
            }
        }
        // Sparse floor dressing + ceiling light sources.
        BlockState rubble = theme.rubble();
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int hh = h[idx(i, j)];
                if (hh <= 0) continue;
                // About one open column in 64 gets a light, at 40 + h when it hangs or one higher
                // otherwise; this runs before the blocked and keep check, so pools and portals can
                // still get lights.
                if (hash(i, j, 1) % 64 == 0) {
                    if (theme.hangLight()) deco(i, 40 + hh, j, theme.light());
                    else deco(i, 41 + hh, j, theme.light());
                }
                if (blocked[idx(i, j)] || nearKeep(i, j, 1)) continue;
                int r = hash(i, j, 2);
                // y 41 is the first open block above the floor and 40 + h the top open block, so
                // cobwebs and dripstone sit at the ceiling while bones and cobblestone sit on the
                // floor; ASHEN swaps floor blocks at y 40 for magma.
                switch (theme) {
                    case CATACOMBS -> {
                        if (r % 90 == 0) deco(i, 40 + hh, j, Blocks.COBWEB.defaultBlockState());
                        else if (r % 140 == 1) deco(i, 41, j, Blocks.BONE_BLOCK.defaultBlockState());
                    }
                    case CAVERNS -> {
                        if (r % 37 == 3) deco(i, 40 + hh, j, Blocks.DRIPSTONE_BLOCK.defaultBlockState());
                        else if (r % 80 == 1 && hh >= 6) deco(i, 41, j, Blocks.COBBLESTONE.defaultBlockState());
                    }
                    case ASHEN -> {
                        if (r % 95 == 0) deco(i, 40, j, Blocks.MAGMA_BLOCK.defaultBlockState());
                    }
                    default -> { }
                }
                // Rubble on about one column in 61, on every theme except SANCTUARY.
                if (r % 61 == 5 && theme != FloorTheme.SANCTUARY) deco(i, 41, j, rubble);
            }
        }
        // Corner pillars in the larger rooms.
        for (Room r : rooms) {
            // Rooms at least 9 on each side get full-height pillars at their four corners, inset
            // by 2; rooms near a keep zone are skipped.
            if (r.arena() || r.w() < 9 || r.d() < 9 || nearKeep(r.cx(), r.cz(), 4)) continue;
            int[][] corners = {{r.x() + 2, r.z() + 2}, {r.x() + r.w() - 3, r.z() + 2},
                    {r.x() + 2, r.z() + r.d() - 3}, {r.x() + r.w() - 3, r.z() + r.d() - 3}};
            for (int[] c : corners) {
                if (blocked[idx(c[0], c[1])] || nearKeep(c[0], c[1], 2)) continue;
                for (int y = 41; y <= 40 + r.h(); y++) deco(c[0], y, c[1], theme.pillar());
            }
        }
        // Arena pillar ring (cover).
        if (arenaR > 0) {
            int pillars = kind == Spire.Kind.FINAL ? 12 : 8;
            for (int k = 0; k < pillars; k++) {
                // The half-step angle keeps pillars off the axes, so none stands on the exit line
                // east of centre; they sit at radius arenaR - 5 and rise to the carved arena
                // height.
                double ang = Math.PI * 2 * (k + 0.5) / pillars;
                int px = arenaCx + (int) Math.round(Math.cos(ang) * (arenaR - 5));
                int pz = arenaCz + (int) Math.round(Math.sin(ang) * (arenaR - 5));
                int top = 40 + (kind == Spire.Kind.FINAL ? 17 : 14);
                for (int y = 41; y <= top; y++) deco(px, y, pz, theme.pillar());
            }
        }
        // Rest floors get their fixed props last.
        if (kind == Spire.Kind.REST) decorateRest();
    }

    private void decorateRest() {
        int cx = size / 2, cz = size / 2;
        BlockState campfire = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
        deco(cx, 41, cz, campfire);
        // seats, lanterns, carpet
        for (int[] o : new int[][]{{3, 0}, {-3, 0}, {0, 3}, {0, -3}})
            deco(cx + o[0], 41, cz + o[1], Blocks.HAY_BLOCK.defaultBlockState());
        // Lanterns on the four diagonals two out, after hay seats three out on the axes.
        for (int[] o : new int[][]{{2, 2}, {-2, 2}, {2, -2}, {-2, -2}})
            deco(cx + o[0], 41, cz + o[1], Blocks.LANTERN.defaultBlockState());
        // Eight carpet strips of three blocks on a 9 by 7 ellipse around the fire.
        for (int k = 0; k < 8; k++) {
            double ang = Math.PI * 2 * (k + 0.5) / 8;
            int bx = cx + (int) Math.round(Math.cos(ang) * 9), bz = cz + (int) Math.round(Math.sin(ang) * 7);
            deco(bx, 41, bz, Compat.RED_CARPET.defaultBlockState());
            deco(bx + 1, 41, bz, Compat.RED_CARPET.defaultBlockState());
            deco(bx - 1, 41, bz, Compat.WHITE_CARPET.defaultBlockState());
        }
        // pillar ring + moss patches
        for (int k = 0; k < 10; k++) {
            // Ten lantern-topped pillars on a 22 by 17 ellipse; those at angles 0 and π land on
            // the exit and start portals and are skipped by the keep check.
            double ang = Math.PI * 2 * k / 10;
            int px = cx + (int) Math.round(Math.cos(ang) * 22), pz = cz + (int) Math.round(Math.sin(ang) * 17);
            if (open(px, pz) && !nearKeep(px, pz, 2)) {
                deco(px, 41, pz, theme.pillar());
                deco(px, 42, pz, theme.pillar());
                deco(px, 43, pz, Blocks.LANTERN.defaultBlockState());
            }
        }
        for (int j = cz - 20; j <= cz + 20; j++)
            for (int i = cx - 26; i <= cx + 26; i++) {
                // Moss only in the outer band of a 26 by 20 ellipse (normalised radius² above
                // 0.55), on about one column in five, with an azalea on about a quarter of those.
                if (!open(i, j) || blocked[idx(i, j)] || nearKeep(i, j, 2)) continue;
                double dx = (i - cx) / 26.0, dz = (j - cz) / 20.0;
                if (dx * dx + dz * dz > 0.55 && hash(i, j, 12) % 5 == 0) {
                    deco(i, 40, j, Blocks.MOSS_BLOCK.defaultBlockState());
                    if (hash(i, j, 13) % 4 == 0) deco(i, 41, j, Blocks.AZALEA.defaultBlockState());
                }
            }
        // two fixed chests near the campfire
        chests.add(new Chest(Spire.abs(floor, cx + 5, 41, cz - 4), Direction.WEST));
        // The pair sits on opposite diagonals, 5 and 4 cells off the campfire, facing west and
        // east; rest floors get no other chests.
        chests.add(new Chest(Spire.abs(floor, cx - 5, 41, cz + 4), Direction.EAST));
    }
}
