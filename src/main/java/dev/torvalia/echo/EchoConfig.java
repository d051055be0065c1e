package dev.torvalia.echo;

public final class EchoConfig {
    private EchoConfig() {}

    /** OP override for the bind chance, as a PERCENT 0..100. Negative = use the formula. Set via
     *  {@code /torvalia echo chance}. */
    public static volatile double chanceOverridePercent = -1;

    // chance = base + perIntellect*intellect + perLevel*level, capped (percent). Straight line by default.
    public static double baseChance = 5;
    public static double chancePerIntellect = 0.5;
    public static double chancePerLevel = 0.1;
    public static double maxChance = 60;

    /** Echo slots before any INTELLECT. */
    public static int baseSlots = 2;
    /** + one slot per this much INTELLECT. */
    public static int intellectPerSlot = 10;
    /** Max slots reachable from base + INTELLECT. */
    public static int hardSlotCap = 12;
    /** Max bonus slots. */
    public static int maxBonusSlots = 18;
    /** Absolute total-slot ceiling: INTELLECT slots plus bonus slots together. */
    public static int maxTotalSlots = 30;

    /** Ghost-corpse lifetime in ticks (20 = 1s). */
    public static int corpseTicks = 600;

    /** Mana charged per summon-all. */
    public static int summonMana = 8;

    /** Echo HP scaling per owner level and per INTELLECT. */
    public static double healthPerLevel = 0.03;
    public static double healthPerIntellect = 0.04;
    public static double echoXpFraction = 0.35;

    /** Echo teleport when it strays past this many blocks from the owner. */
    public static double teleportDistance = 24;

    /**
     * With the defaults, intellect 20 at level 30 gives 5 + 10 + 3 = 18%. The result is capped at
     * maxChance, which is 60. An override is capped at 100 instead and skips the formula.
     */
    public static double chancePercent(int intellect, int level) {
        if (chanceOverridePercent >= 0) return Math.min(100, chanceOverridePercent);
        return Math.min(maxChance,
                baseChance + chancePerIntellect * intellect + chancePerLevel * level);
    }

    public static int slots(int intellect, int bonus) {
        // Intellect and intellectPerSlot are floored so negatives or a zero divisor cannot break
        // this. Intellect 35 gives 2 + 3 = 5 slots, capped at 12.
        int fromStats = Math.min(hardSlotCap, baseSlots + Math.max(0, intellect) / Math.max(1, intellectPerSlot));
        // Bonus slots are added after the intellect cap, so the total can pass hardSlotCap but
        // never maxTotalSlots.
        return Math.min(maxTotalSlots, fromStats + Math.max(0, bonus));
    }
}
