/*
 * Holds tunable combat values as mutable static fields that the combat code reads directly
 * wherever it needs them, so a changed value applies on its next read. The fields are volatile, so
 * a write on one thread is seen by readers on other threads without locking. All durations are in
 * server ticks.
 */
package dev.torvalia.combat;

/** Balance knobs for the parry / posture / dodge loops. */
public final class CombatConfig {

    public static volatile int parryWindowTicks = 6; // 0.3s bisa parry
    public static volatile int parryCooldownTicks = 14; // delay parry lagi
    /**
     * Posture is clamped to this value, and reaching it staggers the target; the sync payload and
     * debug overlay send it truncated to an int.
     */
    public static volatile double postureMax = 100.0;
    public static volatile double parryPosture = 40.0; // 2-3 parry benar break
    public static volatile double hitPosture = 8.0;
    /**
     * Posture holds for this many ticks after the last hit and then drains by
     * postureRecoveryPerTick each tick: 60 idle ticks give 20 ticks of decay, or 6 posture.
     */
    public static volatile int postureRecoveryDelay = 40;
    public static volatile double postureRecoveryPerTick = 0.3;
    public static volatile int staggerTicks = 60; // ~3s buat finisher
    /**
     * A finisher on a 20 HP mob deals 7 damage.
     */
    public static volatile double finisherFraction = 0.35; // % max HP
    public static volatile int counterTicks = 40; // duration counter strength buff
    public static volatile double parryMana = 6.0;

    public static volatile double dodgeCost = 20.0; // stamina, bukan mana
    public static volatile int dodgeCooldownTicks = 20;
    public static volatile int iframeTicks = 8; // ~0.4 detik invincible
    public static volatile double dodgeSpeed = 1.1;
    public static volatile double perfectDodgeRefund = 15.0;
    public static volatile int perfectDodgeCooldownCut = 30;
    public static volatile double staminaRegenPerTick = 0.6;
    public static volatile int staminaRegenDelay = 20;

    public static volatile boolean telegraphEnabled = true;
    public static volatile int windupTicks = 10;
    public static volatile int heavyWindupTicks = 16;
    public static volatile double heavyChance = 0.2;
    public static volatile int attackRecoverTicks = 18;

    public static volatile double playerPostureMax = 100.0;
    public static volatile double lateParryPosture = 20.0; // parry telat -> posture ke player
    public static volatile double heavyParryPosture = 35.0;
    public static volatile int playerPostureRecoveryDelay = 60;
    public static volatile double playerPostureRecoveryPerTick = 0.4;
    public static volatile int playerStaggerTicks = 20;

    private CombatConfig() {}
}
