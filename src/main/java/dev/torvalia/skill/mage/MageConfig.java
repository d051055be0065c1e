package dev.torvalia.skill.mage;

/** Tunable mage numbers — damage scaling, elemental conditions, strain and backlash. */
public final class MageConfig {
    private MageConfig() {
    }

    // Damage scaling.
    public static double damagePerLevel = 0.012;
    public static double damagePerIntellect = 0.5;
    public static double scorchBonus = 0.25;

    // Elemental conditions on a target (Scorched, Chilled, Frozen).
    public static int scorchTicks = 160; //8s
    /**
     * Number of chill applications needed before a target freezes.
     */
    public static int chillToFreeze = 3;
    public static int freezeTicks = 60; //3s

    public static int chillTicks = 100; //5s
    public static int castGapTicks = 20;

    // Mana strain when casting low on mana.
    public static double strainCost = 0.15;
    /**
     * Mana fractions: below 40% casting slows the caster, below 15% it slows them heavily.
     */
    public static double slowBelow = 0.40;
    public static double heavySlowBelow = 0.15;
    public static double backlashFraction = 0.15;

    // Durations of element forms and buffs, in seconds.
    public static int formSeconds = 20;
    public static int buffSeconds = 30;

    // Elemental path duration, in seconds.
    public static int pathSeconds = 8;
}
