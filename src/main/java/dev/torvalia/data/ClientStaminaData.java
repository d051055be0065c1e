package dev.torvalia.data;

import dev.torvalia.network.PlayerStatusPayload;

/**
 * Client-side copy of the player's stamina, posture, and dodge timing, for the HUD.
 */
public final class ClientStaminaData {
    public static int stamina = 50;
    public static int maxStamina = 50;
    public static int posture;
    public static int maxPosture = 100;
    public static boolean staggered;

    /** Timestamps for drawing a cooldown bar on the dodge icon. */
    public static long dodgeStartMs;
    public static long dodgeCooldownMs;

    /** Moved when posture changes, so the bar can flash when you take a hit. */
    public static long lastPostureMs;

    private ClientStaminaData() {}

    public static void update(PlayerStatusPayload p) {
        stamina = p.stamina();
        maxStamina = Math.max(1, p.maxStamina());
        // Stamped only on a real change, so identical syncs don't retrigger the flash.
        if (p.posture() != posture) lastPostureMs = System.currentTimeMillis();
        posture = p.posture();
        maxPosture = Math.max(1, p.maxPosture());
        staggered = p.staggered();
        // A zero cooldown keeps the previous timestamps, so a sync without a dodge leaves the
        // running bar alone.
        if (p.dodgeCooldownTicks() > 0) {
            dodgeStartMs = System.currentTimeMillis();
            dodgeCooldownMs = p.dodgeCooldownTicks() * 50L;
        }
    }
}
