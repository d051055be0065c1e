package dev.torvalia.skill;

import java.util.HashSet;
import java.util.Set;

/** Every knob for the Rogue class, in one editable place. */
public final class RogueConfig {
    private RogueConfig() {}

    // --- mana ---------------------------------------------------------------
    /** Rogues draw mana from Agility instead of Intellect. */
    public static boolean agilityMana = true;

    // --- stalking -----------------------------------------------------------
    /** Base ambush multiplier. */
    public static double ambushBase = 2.5;
    /** Ambush strength grows with level. */
    public static double ambushPerLevel = 0.01;
    /** Extra multiplier for striking from behind. */
    public static double behindMult = 1.5;
    /** First hit out of a Meld. */
    public static double meldMult = 1.5;
    /** First hit out of Blade Dance. */
    public static double danceAmbush = 2.0;

    /** Bonus damage against marked foes. */
    public static double markBonus = 0.25;
    /** Mark duration (seconds). */
    public static int markSeconds = 15;
    /** Mana restored by an ambush on a marked foe. */
    public static double markedAmbushMana = 6.0;

    /** Knife behind bonus. */
    public static double knifeBehindMult = 1.5;

    // --- crits --------------------------------------------------------------
    public static double critPerLuck = 0.005;
    /**
     * Crit chance is capped at 60% however much luck grows.
     */
    public static double maxCritChance = 0.60;
    /**
     * Crit multiplier starts at 1.5 and is capped at 3.0.
     */
    public static double critBase = 1.5;
    /** Crit strength grows with agility. */
    public static double critDamagePerAgility = 0.01;
    /**
     * Upper bound on the crit multiplier.
     */
    public static double maxCritMult = 3.0;

    /** Power jump strength. */
    public static double powerJump = 0.95;

    // --- melee skills -------------------------------------------------------
    public static double meldRange = 24.0;
    /** Meld duration base (seconds). */
    public static int meldBaseSeconds = 12;
    /**
     * Walk range in blocks.
     */
    public static double walkRange = 24.0;
    /** Cone angle in degrees. */
    public static double coneDegrees = 25.0;
    /** Light level treated as dark. */
    public static int darkLightLevel = 4;

    // --- shadow hop ---------------------------------------------------------
    /** Mana cost of a Shadow hop. */
    public static double hopCost = 4.0;
    /** Mana drained per second. */
    public static double drainPerSecond = 1.0;
    /** Hop delay in ticks. */
    public static int hopDelayTicks = 8;
    /** Hop speed multiplier. */
    public static double hopSpeed = 1.2;

    /** Entity ids Meld can't be used on. */
    public static String bossBlacklist =
            "minecraft:wither,minecraft:ender_dragon,minecraft:warden";

    /**
     * Last blacklist string parsed; null forces a parse on the first lookup.
     */
    private static String cachedMeld = null;
    /**
     * Starts empty and is replaced on the first parse.
     */
    private static Set<String> meldSet = Set.of();

    /** Pull a comma-separated blacklist into entity ids with whitespace trimmed. */
    private static Set<String> parse(String csv) {
        // Blank entries from stray or trailing commas are dropped; duplicates collapse in the set.
        Set<String> out = new HashSet<>();
        for (String part : csv.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Reparses only when the string has changed, so edits to bossBlacklist take effect on the next
     * lookup without reparsing every call.
     */
    public static boolean meldBlocked(String entityId) {
        // Compared with equals, not identity, so reassigning an equal string reuses the cached
        // set.
        if (!bossBlacklist.equals(cachedMeld)) {
            cachedMeld = bossBlacklist;
            meldSet = parse(bossBlacklist);
        }
        return meldSet.contains(entityId);
    }

    /**
     * Separate cache for the possession list, so the two lists can differ.
     */
    private static String cachedPossess = null;
    private static Set<String> possessSet = Set.of();

    /**
     * Same lazy reparse as meldBlocked, keyed on possessionBossBlacklist.
     */
    public static boolean possessionBlocked(String entityId) {
        if (!possessionBossBlacklist.equals(cachedPossess)) {
            cachedPossess = possessionBossBlacklist;
            possessSet = parse(possessionBossBlacklist);
        }
        return possessSet.contains(entityId);
    }

    // --- possession ---------------------------------------------------------
    public static double possessionRange = 20.0;
    /** Maximum number of bound mobs. */
    public static int possessionMaxBound = 5;
    /** Number of tendrils. */
    public static int possessionArms = 4;
    /** One tendril lashes every this many ticks. */
    public static int armIntervalTicks = 10;
    /** Mana per deflected projectile. */
    public static double deflectMana = 2.0;
    /**
     * Comma-separated entity ids; blank entries are ignored by parse.
     */
    public static String possessionBossBlacklist =
            "minecraft:wither,minecraft:ender_dragon,minecraft:warden";
}
