package dev.torvalia.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * The virtual tower plan. Each floor is an island in its own X slab (4096 blocks apart);
 * floor f with X-origin ox spans ox..ox+S in X and 0..S in Z, its floor slab at Y=FY.
 * Everything here is pure and deterministic from the floor number.
 */
public final class Spire {
    /** World X distance between floor origins. */
    public static final int FLOOR_SPACING = 4096;
    /** Y of the floor slab of every island. */
    public static final int FY = 40;

    /**
     * Gate dungeons live in their own floor number range far above the tower floors, so every
     * X computation handles them like normal floors: the floor number encodes the slot and
     * the spawn rank of the dungeon.
     */
    public static final int GATE_BASE = 2000;
    /** Number of parked dungeon slots. */
    public static final int GATE_SLOTS = 600;

    public static boolean isGate(int floor) {
        // Each slot takes six consecutive floor numbers, one per rank, so 2000..5599 are gate
        // floors.
        return floor >= GATE_BASE && floor < GATE_BASE + GATE_SLOTS * 6;
    }

    /** Floor number of the parked dungeon {@code slot} with the given spawn rank. */
    public static int gateIndex(int slot, GateRank rank) {
        // Slot 3 with rank ordinal 2 gives 2000 + 18 + 2 = 2020; band() gets the rank back as
        // (2020 - 2000) % 6 = 2.
        return GATE_BASE + slot * 6 + rank.ordinal();
    }

    /**
     * The tower floor whose scaling a gate dungeon uses: the middle of its rank band.
     * Other floors are returned unchanged.
     */
    public static int scaleFloor(int floor, int total) {
        if (!isGate(floor)) return floor;
        int[] r = bandRange(band(floor, total), total);
        return (r[0] + r[1]) / 2;
    }

    public enum Kind { NORMAL, REST, BOSS, FINAL }

    private Spire() {
    }

    public static int size() {
        // Clamped to 96..256, then rounded up to a multiple of 16; a config of 100 gives 112.
        int s = Math.max(96, Math.min(256, DungeonConfig.floorSize));
        return ((s + 15) / 16) * 16;
    }

    public static int originX(int floor) {
        return floor * FLOOR_SPACING;
    }

    /** Which floor island (dungeon number) owns this position, 0 if none. */
    public static int floorAt(double x, double z, int total) {
        if (total <= 0) return 0;
        // floorDiv keeps negative X from truncating toward 0; x = -1 gives island -1, which is
        // rejected below.
        int f = Math.floorDiv((int) Math.floor(x), FLOOR_SPACING);
        // Numbers above total still count when they fall in the gate range, because parked
        // dungeons sit far past the tower.
        if (f < 1 || (f > total && !isGate(f))) return 0;
        double lx = x - originX(f);
        int s = size();
        // 12-block margin around the island still counts.
        if (lx < -12 || lx > s + 12 || z < -12 || z > s + 12) return 0;
        return f;
    }

    /** The floor's volume with a small margin, for bounded scans and the generator. */
    public static AABB bounds(int floor) {
        int ox = originX(floor);
        int s = size();
        return new AABB(ox - 6, FY - 6, -6, ox + s + 6, FY + 40, s + 6);
    }

    public static Kind kind(int floor, int total) {
        if (isGate(floor)) return Kind.BOSS;
        // Checked before the multiple-of-ten test, so a total of 30 makes floor 30 FINAL, not
        // BOSS.
        if (floor == total) return Kind.FINAL;
        if (floor % 10 == 0) return Kind.BOSS;
        if (floor % 5 == 0) return Kind.REST;
        return Kind.NORMAL;
    }

    /** Rank band 0..5 over the floor range. Gate floors map to their dungeon's rank band. */
    public static int band(int floor, int total) {
        if (isGate(floor)) return (floor - GATE_BASE) % 6;
        if (total <= 0) return 0;
        // Splits floors 1..total into six equal bands. With total 60, floor 1 is band 0, floor 11
        // band 1 and floor 60 band 5.
        return Math.max(0, Math.min(5, (int) Math.floor((floor - 1) * 6.0 / total)));
    }

    public static GateRank rank(int floor, int total) {
        return GateRank.byIndex(band(floor, total));
    }

    public static FloorTheme theme(int floor, int total) {
        Kind k = kind(floor, total);
        return k == Kind.REST ? FloorTheme.SANCTUARY : FloorTheme.ofBand(band(floor, total));
    }

    /** Floor range for one band; if no floor falls into the band, a single estimated floor. */
    public static int[] bandRange(int band, int total) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int f = 1; f <= total; f++) {
            if (band(f, total) == band) {
                lo = Math.min(lo, f);
                hi = Math.max(hi, f);
            }
        }
        if (lo > hi) {
            // With few floors a band can be empty. Total 3, band 1 gives round(1.5 * 3 / 6) =
            // round(0.75) = 1.
            int f = Math.max(1, Math.min(total, (int) Math.round((band + 0.5) * total / 6.0)));
            return new int[]{f, f};
        }
        return new int[]{lo, hi};
    }

    /** Spawn floor for a fresh gate within its rank band, skewed by the configured bias. */
    public static int pickFloor(GateRank rank, int total, RandomSource rng) {
        int[] range = bandRange(rank.ordinal(), total);
        // An exponent above 1 pushes u toward 0, so spawns lean toward the low end of the band.
        // The 0.2 floor keeps the skew from growing unbounded toward the top.
        double u = Math.pow(rng.nextDouble(), Math.max(0.2, DungeonConfig.gateFloorBias));
        // u can approach 1, which would give range[1] + 1; the clamp keeps the result at range[1].
        return Math.max(range[0], Math.min(range[1], range[0] + (int) Math.floor((range[1] - range[0] + 1) * u)));
    }

    public static String describe(int floor, int total) {
        if (isGate(floor)) return "Gate Dungeon - " + theme(floor, total).label();
        Kind k = kind(floor, total);
        return switch (k) {
            case REST -> "Rest Floor";
            case BOSS -> "Guardian Floor - " + theme(floor, total).label();
            case FINAL -> "The Summit";
            default -> theme(floor, total).label();
        };
    }

    public static BlockPos abs(int floor, int i, int y, int j) {
        return new BlockPos(originX(floor) + i, y, j);
    }

    /** Deterministic per-floor noise for the generator. */
    public static long mix(long a, long b, long c) {
        // Multiply, xor-shift mixing of the three inputs. The result is the same for the same
        // arguments across runs.
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }
}
