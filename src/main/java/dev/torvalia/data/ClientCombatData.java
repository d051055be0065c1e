package dev.torvalia.data;

import dev.torvalia.network.ParryStatePayload;
import dev.torvalia.network.PostureSyncPayload;

/**
 * Client copy of the latest posture sync the player's crosshair target and the
 * player's own parry timer. Nobody but the local player renders this, so a single
 * set of fields is enough.
 */
public final class ClientCombatData {
    /** -1 when nothing with posture is under the crosshair. */
    public static int targetId = -1;
    public static int posture;
    public static int postureMax = 100;
    public static boolean staggered;
    public static long targetUpdatedMs;

    public static long parryStartMs;
    public static long parryWindowMs;
    public static long parryCooldownMs;

    private ClientCombatData() {
    }

    public static void update(PostureSyncPayload p) {
        targetId = p.entityId();
        posture = p.value();
        // Clamped to at least 1 so the HUD can divide posture by it without a zero denominator.
        postureMax = Math.max(1, p.max());
        staggered = p.staggered();
        // Local wall-clock time of arrival, so the HUD can tell how stale the target reading is.
        targetUpdatedMs = System.currentTimeMillis();
    }

    public static void update(ParryStatePayload p) {
        parryStartMs = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms per tick, so a 10-tick window is 500 ms.
        parryWindowMs = p.windowTicks() * 50L;
        parryCooldownMs = p.cooldownTicks() * 50L;
    }
}
