package dev.torvalia.skill;

/**
 * Magic class tunables.
 */
public final class MagicConfig {
    private MagicConfig() {}

    /** Chance of gaining a second / third element. */
    public static volatile double secondElementChance = 0.35;
    /**
     * Both are plain probabilities in 0..1; volatile so a change from another thread is seen on
     * the next read.
     */
    public static volatile double thirdElementChance = 0.12;
}
