/*
 * Keeps per-entity combat state in static HashMaps keyed by UUID, covering parry press time, parry
 * cooldown end, posture, stagger end and the debug toggle. Callers pass in the current server
 * tick, and posture decay is worked out lazily whenever posture is read or added rather than
 * ticked. forget must be called to drop an entity's entries.
 */
package dev.torvalia.combat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Per-entity parry/posture/stagger runtime state. Cleared on death or quit. */
public final class CombatState {

    /**
     * PARRY_START holds the tick of the last accepted press, and PARRY_READY_AT holds the first
     * tick at which the next press is accepted.
     */
    private static final Map<UUID, Integer> PARRY_START = new HashMap<>();
    private static final Map<UUID, Integer> PARRY_READY_AT = new HashMap<>();
    private static final Map<UUID, Posture> POSTURE = new HashMap<>();
    private static final Map<UUID, Integer> STAGGERED_UNTIL = new HashMap<>();
    private static final Set<UUID> DEBUG = new HashSet<>();

    private static final class Posture {
        double value;
        int lastHitTick;
    }

    private CombatState() {}

    /** Starts a parry window unless still in the recovery cooldown. Returns whether it started. */
    public static boolean startParry(UUID player, int now) {
        // A missing entry defaults to 0, so the first press is always accepted.
        if (now < PARRY_READY_AT.getOrDefault(player, 0)) {
            return false;
        }
        PARRY_START.put(player, now);
        PARRY_READY_AT.put(player, now + CombatConfig.parryCooldownTicks);
        return true;
    }

    /** Ticks since the last parry press, or {@code -1} if none. */
    public static int ticksSinceParry(UUID player, int now) {
        Integer start = PARRY_START.get(player);
        return start == null ? -1 : now - start;
    }

    public static boolean isParrying(UUID player, int now) {
        int since = ticksSinceParry(player, now);
        // The check is inclusive, so a window of 6 covers ticks 0 through 6 after the press, which
        // is 7 ticks.
        return since >= 0 && since <= CombatConfig.parryWindowTicks;
    }

    /** Adds posture after first recovering any pending decay. Returns the new value. */
    public static double addPosture(UUID mob, double amount, int now) {
        Posture p = POSTURE.computeIfAbsent(mob, id -> new Posture());
        // Decay since the last hit is applied before the new amount, so long pauses drain the bar
        // first.
        recover(p, now);
        p.value = Math.min(CombatConfig.postureMax, p.value + amount);
        p.lastHitTick = now;
        return p.value;
    }

    public static double posture(UUID mob, int now) {
        Posture p = POSTURE.get(mob);
        if (p == null) {
            return 0.0;
        }
        recover(p, now);
        return p.value;
    }

    public static void resetPosture(UUID mob) {
        POSTURE.remove(mob);
    }

    private static void recover(Posture p, int now) {
        // Moving lastHitTick forward stops decay from being charged twice. With a last hit at tick
        // 100 and the default delay of 40, a read at tick 160 drains 20 ticks (6 posture) and sets
        // lastHitTick to 120, so a read at tick 170 drains only 10 more ticks.
        int idle = now - p.lastHitTick - CombatConfig.postureRecoveryDelay;
        if (idle > 0) {
            p.value = Math.max(0.0, p.value - idle * CombatConfig.postureRecoveryPerTick);
            p.lastHitTick = now - CombatConfig.postureRecoveryDelay;
        }
    }

    public static void stagger(UUID mob, int now) {
        STAGGERED_UNTIL.put(mob, now + CombatConfig.staggerTicks);
    }

    public static boolean isStaggered(UUID mob, int now) {
        // The comparison is strict, so a stagger started at tick 1000 lasting 60 ticks is over at
        // tick 1060, and unknown entities are never staggered.
        return STAGGERED_UNTIL.getOrDefault(mob, 0) > now;
    }

    public static void clearStagger(UUID mob) {
        STAGGERED_UNTIL.remove(mob);
    }

    public static void forget(UUID id) {
        PARRY_START.remove(id);
        PARRY_READY_AT.remove(id);
        POSTURE.remove(id);
        STAGGERED_UNTIL.remove(id);
        DEBUG.remove(id);
    }

    /** Toggles the per-player combat debug overlay; returns the new on/off state. */
    public static boolean toggleDebug(UUID player) {
        // The add returns false when the player was already present, which turns the toggle off.
        if (!DEBUG.add(player)) {
            DEBUG.remove(player);
            return false;
        }
        return true;
    }

    public static boolean debug(UUID player) {
        return DEBUG.contains(player);
    }
}
