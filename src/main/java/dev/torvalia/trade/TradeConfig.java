package dev.torvalia.trade;

/** Knobs for composable trade. */
public final class TradeConfig {
    /** Per-kill chance to drop a Gate Shard. */
    public static volatile double shardDropChance = 0.10;
    /** Bonus flat shard drops from the farmable boss. */
    public static volatile int bossShardBonus = 8;
    /** Maximum tome uses per stat (hard cap, per player). */
    public static volatile int maxTomesPerStat = 5;
    /** Trader's rotating offer stock size. */
    public static volatile int offerStock = 6;
    /** Buy price = round(sell price × this). */
    public static volatile double priceMultiplier = 2.5;

    /**
     * Holds static fields only, so it cannot be built.
     */
    private TradeConfig() {
    }
}
