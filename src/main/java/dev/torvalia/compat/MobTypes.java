package dev.torvalia.compat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Compat: vanilla mob and entity types, read from {@code EntityTypes}. Routing every reference through here keeps
 * the source of these types in one place.
 */
public final class MobTypes {
    private MobTypes() {}

    /**
     * Each field copies the vanilla type once when the class loads, so references elsewhere stay
     * tied to this one list.
     */
    public static final EntityType<? extends Mob> ZOMBIE = EntityTypes.ZOMBIE;
    public static final EntityType<? extends Mob> SKELETON = EntityTypes.SKELETON;
    public static final EntityType<? extends Mob> SPIDER = EntityTypes.SPIDER;
    public static final EntityType<? extends Mob> CAVE_SPIDER = EntityTypes.CAVE_SPIDER;
    public static final EntityType<? extends Mob> HUSK = EntityTypes.HUSK;
    public static final EntityType<? extends Mob> STRAY = EntityTypes.STRAY;
    public static final EntityType<? extends Mob> DROWNED = EntityTypes.DROWNED;
    public static final EntityType<? extends Mob> PILLAGER = EntityTypes.PILLAGER;
    public static final EntityType<? extends Mob> VINDICATOR = EntityTypes.VINDICATOR;
    public static final EntityType<? extends Mob> EVOKER = EntityTypes.EVOKER;
    public static final EntityType<? extends Mob> RAVAGER = EntityTypes.RAVAGER;
    public static final EntityType<? extends Mob> WITCH = EntityTypes.WITCH;
    public static final EntityType<? extends Mob> WITHER_SKELETON = EntityTypes.WITHER_SKELETON;
    public static final EntityType<? extends Mob> BLAZE = EntityTypes.BLAZE;
    public static final EntityType<? extends Mob> MAGMA_CUBE = EntityTypes.MAGMA_CUBE;

    /** Non-Mob entities (armor stands, lightning bolts). Kept typed concretely rather than widened to
     *  {@code Entity} so callers don't need a cast. */
    public static final EntityType<ArmorStand> ARMOR_STAND = EntityTypes.ARMOR_STAND;
    /**
     * Spawning through this type returns a LightningBolt, so its fields can be set without a cast.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = EntityTypes.LIGHTNING_BOLT;
}
