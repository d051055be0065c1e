/*
 * Holds the Warrior tree's tunable values as public static, non-final fields, so any code in the
 * program can overwrite them while it runs and later reads see the new value; the initializers are
 * only starting defaults.
 */
package dev.torvalia.skill;

/** Runtime values for the Warrior tree. */
public final class WarriorConfig {

    /**
     * The private constructor blocks instances, so the values are reached only through the class
     * itself.
     */
    private WarriorConfig() {}

    public static boolean strengthMana = true;
    public static double damagePerLevel = 0.012;
    public static double damagePerStrength = 0.5;

    public static double rageLifesteal = 0.15;
    public static double avatarLifesteal = 0.25;
    public static int rageBaseSeconds = 15;
    public static int avatarBaseSeconds = 20;
    public static double avatarPulseRadius = 6.0;

    public static double bulwarkReflect = 0.3;
    public static int bulwarkSeconds = 6;

    public static double chargeSpeed = 1.6;
    public static int chargeTicks = 8;
    public static double leapForward = 1.3;
    public static double leapUp = 0.75;
    public static double earthbreakerRadius = 8.0;

    public static boolean requireWeapon = true;
    public static double meleePerStrength = 0.006;
    public static double meleeCap = 0.4;
    public static double heavyPieceBonus = 0.03;
}
