package dev.torvalia.skill;

/** Every knob for the Ranger class, in one editable place. */
public final class RangerConfig {
    private RangerConfig() {}

    /** Rangers draw mana from Agility instead of Intellect. */
    public static boolean agilityMana = true;
    /** Damage bonus against the quarry. */
    public static double quarryBonus = 0.30;
    /** Mana restored when a quarry dies. */
    public static double quarryKillMana = 10.0;
    /** Glow duration on a quarry (seconds). */
    public static int quarryGlowSeconds = 30;
    /** Distance-based ranged-damage bonus. */
    public static double rangeBonus = 0.50;
    /**
     * Distance at which the full range bonus applies, in blocks.
     */
    public static double rangeFullBlocks = 24.0;
    /**
     * Distance used for the ding, in blocks.
     */
    public static double dingDistance = 12.0;
    /** Shot bonus per AGILITY. */
    public static double agilityShotBonus = 0.01;
    /** Bow bonus per STRENGTH. */
    public static double strengthBowBonus = 0.03;
    /** Arrow damage per level. */
    public static double damagePerLevel = 0.012;
    /** Arrow damage per AGILITY. */
    public static double damagePerAgility = 0.5;
    /** Base arrow launch speed. */
    public static double arrowSpeed = 3.2;
    /**
     * Arrow lifetimes in ticks: in flight, and after landing.
     */
    public static int arrowLifeTicks = 300;
    public static int arrowGroundTicks = 40;
    /** Homing strength and range. */
    public static double homing = 0.30;
    /**
     * Homing search range, in blocks.
     */
    public static double homingRange = 24.0;
    /** Lock-on range and strength. */
    public static double homingLockRange = 96.0;
    /**
     * Lock-on pull strength.
     */
    public static double homingLock = 0.4;

    /** Extra ticks on the draw wind-up. */
    public static int drawExtraTicks = 1;

    // --- talents ------------------------------------------------------------
    /** How long a mark stays primed (seconds). */
    public static int primedSeconds = 30;

    /** Bullet Time — freezes surrounding mobs. */
    public static boolean bulletTime = true;
    /**
     * Freeze radius in blocks.
     */
    public static double bulletRadius = 24.0;
    /** Slowness amplifier held while frozen. */
    public static int bulletSlowAmp = 5;

    /** Lethal Rain — waves, arrows per wave and shape. */
    public static int rainWaves = 8;
    /**
     * Arrows per wave and the ring, drop height and spread in blocks.
     */
    public static int rainPerWave = 4;
    public static double rainRingRadius = 8.0;
    public static double rainHeight = 5.0;
    public static double rainSpread = 5.0;

    /** Trance — base duration (seconds). */
    public static int tranceBaseSeconds = 12;
    /**
     * Apex duration in seconds, radius in blocks and mana cost each second.
     */
    public static int apexBaseSeconds = 20;
    public static double apexRadius = 32.0;
    public static double apexManaPerSecond = 6.0;

    /** Barrage — radius and arrow count. */
    public static double barrageRadius = 30.0;
    /**
     * Arrows fired in one barrage.
     */
    public static int barrageArrows = 20;

    /** Headshot's boss health threshold. */
    public static double headshotBossHealth = 150.0;
}
