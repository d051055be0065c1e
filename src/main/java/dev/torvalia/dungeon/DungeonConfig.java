/*
 * Holds the tuning values for natural and village gates, leakage, gate pull, the Spire tower,
 * repopulation, rewards and death handling as public static fields. None of them is final, so any
 * code can reassign them at runtime. This class checks no ranges and no relations between them.
 * Fields named with Ticks count game ticks, 20 per second at the normal rate.
 */
package dev.torvalia.dungeon;

public final class DungeonConfig {
    private DungeonConfig() {
    }

    // --- Naturally spawning gates ---
    public static boolean naturalSpawn = true;
    /**
     * 400 ticks is 20 seconds.
     */
    public static int spawnCheckTicks = 400;
    public static double spawnChance = 0.10;
    public static int maxNaturalGates = 16;

    // --- Gate leakage ---
    public static boolean gateLeaks = true;
    /**
     * 400 and 120 ticks are 20 and 6 seconds.
     */
    public static int leakInterval = 400;
    public static int leakMinInterval = 120;
    public static int leakCap = 8;

    // --- Village gates ---
    public static double villageGateChance = 0.75;
    /** Village search range, in chunks. */
    public static int villageSearchChunks = 8;

    // --- Shared placement rules ---
    public static int perPlayerRadius = 96;
    public static int spawnMinDistance = 24;
    public static int spawnMaxDistance = 64;
    /**
     * Six weights that sum to 100 (50+25+14+7+3+1); gateMobCounts and gateRecommendedLevels below
     * also have six entries each.
     */
    public static int[] rankWeights = {50, 25, 14, 7, 3, 1};
    public static double gateFloorBias = 1.8;

    // --- Gate lifetime and collapse ---
    public static long gateLifetimeTicks = 36000;
    public static int gateMaxUses = 8;
    public static boolean gateCollapse = true;
    public static double gateCollapseScale = 1.0;
    public static boolean gateCollapseLoseItems = true;
    public static boolean leakDespawnOnClose = true;
    /**
     * 100 ticks is five seconds.
     */
    public static int gateSpawnProtectTicks = 100;

    /**
     * 60 ticks is three seconds.
     */
    public static int portalCooldownTicks = 60;

    // --- Gate dungeons ---
    public static int[] gateMobCounts = {45, 70, 100, 140, 190, 250};
    public static int[] gateRecommendedLevels = {1, 15, 35, 60, 90, 100};
    public static double gateUnderlevelHealth = 0.05;
    public static double gateUnderlevelDamage = 0.025;

    // --- Mana crystals ---
    public static int gateCrystalBase = 2;
    public static int gateCrystalPerRank = 2;
    public static int floorCrystalBase = 1;
    public static int floorCrystalPerBand = 1;
    public static double crystalHardness = 150.0;
    public static double crystalWeakHardness = 90.0;
    public static double crystalMaxMineSpeed = 12.0;
    public static int crystalDropMin = 1;
    public static int crystalDropMax = 2;

    // --- Gate pull ---
    public static boolean gatePull = true;
    public static double pullRadius = 14.0;
    public static double pullStrength = 0.12;
    public static boolean pullItems = true;
    public static boolean pullMobs = true;
    /**
     * 100 ticks is five seconds.
     */
    public static int pullImmunityTicks = 100;
    public static boolean pullParticles = true;

    // --- Tower floors ---
    public static int towerMinFloors = 25;
    public static int towerMaxFloors = 60;
    /**
     * 160 blocks spans ten chunks of 16 blocks.
     */
    public static int floorSize = 160;
    public static int buildBlocksPerTick = 2500;
    /**
     * 12 milliseconds out of the 50 that one tick lasts at 20 ticks per second.
     */
    public static int buildMillisPerTick = 12;
    public static int buildChunkWaitTicks = 300;
    public static int mobsPerTick = 4;
    public static int mobBase = 24;
    public static double mobPerFloor = 0.8;
    public static int mobMax = 90;
    public static int chestsPerFloor = 5;
    public static double hpPerFloor = 0.03;
    public static double dmgPerFloor = 0.015;
    public static double hpPerLevel = 0.02;

    // --- Repopulation ---
    public static long repopulateTicks = 24000;
    /**
     * 18000 ticks is 15 minutes, and the jitter below of 6000 ticks is five minutes.
     */
    public static long bossRepopulateTicks = 18000;
    public static long bossRepopulateJitter = 6000;
    /**
     * 12000 ticks is ten minutes.
     */
    public static long gateInstanceIdleTicks = 12000;
    public static int riftsPerFloor = 6;
    public static boolean restFloorHealing = true;

    // --- Overworld tower ---
    public static boolean towerEnabled = true;
    public static int towerRadius = 24;
    public static int towerHeight = 110;
    public static int towerOffsetX = 70;
    public static int towerOffsetZ = 0;
    public static boolean towerProtect = true;

    public static boolean protectFromCreative = true;

    // --- Rewards ---
    public static int bossXpBase = 400;
    public static int bossXpPerFloor = 150;
    public static int finalBossXp = 12000;
    public static int floorClearXpBase = 20;
    public static int floorClearXpPerFloor = 6;
    public static int mobKillXpBase = 3;
    public static int mobKillXpPerFloor = 1;

    // --- Markers ---
    public static long markerTicks = 6000;
    /**
     * markerTicks above is 6000 ticks, five minutes; this field caps the count separately.
     */
    public static int markerMax = 16;

    // --- Custom mobs ---
    public static int customMobFloor = 50;
    public static double customMaterialChance = 0.60;
    public static double vanillaMaterialChance = 0.15;

    // --- Death ---
    public static long graveOwnerTicks = 6000;
    public static int deathRespawnMode = 1;

    // --- Self test ---
    public static boolean selfTest = false;
    public static boolean selfTestBot = false;
}
