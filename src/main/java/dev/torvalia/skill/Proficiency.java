package dev.torvalia.skill;

import dev.torvalia.data.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Skill proficiency: every connected cast adds to a per-skill use count;
 * crossing a threshold raises the rank. Each rank gives a 3%-step mana
 * discount, and casts made at a higher rank hit harder and last longer
 * (the rank is latched at cast time).
 */
public final class Proficiency {
    private Proficiency() {}

    /** Ranks 1..10. */
    public static final int MAX_RANK = 10;

    /** Mana cost multiplier removed per rank above I. */
    public static final double DISCOUNT_PER_RANK = 0.03; // 3%/rank
    /** Damage / duration multiplier per rank above I while active. */
    public static final double POWER_PER_RANK = 0.05;    // 5%/rank
    /** Cast-time multiplier removed per rank above I. */
    public static final double SPEED_PER_RANK = 0.04;    // 4%/rank

    /** Uses needed to reach rank N. Triangular curve: cheap early ranks, real grind late. */
    public static int usesFor(int rank) {
        // Example: rank 2 needs 10 uses, rank 3 needs 30, rank 10 needs 450; ranks 1 and below
        // need none.
        return rank <= 1 ? 0 : 5 * (rank - 1) * rank;
    }

    public static int rank(int uses) {
        int rank = 1;
        // Linear walk is fine because it stops at MAX_RANK, so at most nine steps.
        while (rank < MAX_RANK && uses >= usesFor(rank + 1)) {
            rank++;
        }
        return rank;
    }

    /** Mana cost after the player's rank discount (never below 1). */
    public static int cost(int baseCost, int uses) {
        // Rank X gives 1 - 0.27 = 0.73, the lowest factor reachable.
        double factor = 1.0 - DISCOUNT_PER_RANK * (rank(uses) - 1);
        // Example: base 10 at rank X is round(7.3) = 7; a base of 1 stays 1 at every rank.
        return Math.max(1, (int) Math.round(baseCost * factor));
    }

    /**
     * Records one successful cast. Returns the new rank when it just
     * increased, else 0.
     */
    public static int addUse(PlayerData data, String skillId) {
        int before = data.uses.getOrDefault(skillId, 0);
        data.uses.put(skillId, before + 1);
        // Rank is computed from the counts before and after, so only the cast that crosses a
        // threshold reports a rank-up.
        int after = rank(before + 1);
        return after > rank(before) ? after : 0;
    }

    // --- cast-power latches -------------------------------------------------

    /** The power buff lasts this long after a cast. */
    private static final int ACTIVE_TICKS = 600;
    /**
     * Rank snapshot and the server tick it was taken on.
     */
    private record Active(int rank, int tick) { }
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /** Called at the start of every cast: snapshots the current rank. */
    public static void begin(ServerPlayer p, String skillId,
                              PlayerData data) {
        // One entry per player: a new cast overwrites the previous skill's latched rank.
        ACTIVE.put(p.getUUID(), new Active(
                rank(data.uses.getOrDefault(skillId, 0)),
                p.level().getServer().getTickCount()));
    }

    /**
     * No cast, or one older than 600 ticks, falls back to rank I, i.e. no bonus.
     */
    private static int activeRank(ServerPlayer p) {
        Active a = ACTIVE.get(p.getUUID());
        if (a == null
                || p.level().getServer().getTickCount() - a.tick() > ACTIVE_TICKS) {
            return 1;
        }
        return a.rank();
    }

    /** Damage multiplier: a skill cast at rank V deals 1 + 4×0.05 = 1.20×. */
    public static double damageFactor(ServerPlayer p) {
        return 1.0 + POWER_PER_RANK * (activeRank(p) - 1);
    }

    /** Base damage scaled by the active proficiency. */
    public static float damage(ServerPlayer p, float base) {
        return (float) (base * damageFactor(p));
    }

    /** Durations get the same treatment. */
    public static int duration(ServerPlayer p, int ticks) {
        // Same factor as damageFactor, rounded to whole ticks; rank X turns 100 ticks into 145.
        return (int) Math.round(ticks * (1.0 + POWER_PER_RANK * (activeRank(p) - 1)));
    }

    /** Cast-time gate: higher rank = shorter wait between casts. */
    public static int castTime(int baseTicks, int uses) {
        // Example: 20 ticks at rank X gives round(20 × 0.64) = 13; never below 1 tick.
        return Math.max(1, (int) Math.round(
                baseTicks * (1.0 - SPEED_PER_RANK * (rank(uses) - 1))));
    }

    public static void forget(UUID id) {
        ACTIVE.remove(id);
    }
}
