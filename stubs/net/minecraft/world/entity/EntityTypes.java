// Stand-in for Minecraft's vanilla entity types: factory, size and attributes each, registered as minecraft:<name> on class load.
package net.minecraft.world.entity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

public final class EntityTypes {
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f),
            Zombie::createAttributes);
    /**
     * Husk and drowned create plain Zombie instances here, unlike Minecraft, where each has its
     * own class and behaviour.
     */
    public static final EntityType<Zombie> HUSK = register("husk",
            EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f),
            Zombie::createAttributes);
    public static final EntityType<Zombie> DROWNED = register("drowned",
            EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f),
            Zombie::createAttributes);
    public static final EntityType<Skeleton> SKELETON = register("skeleton",
            EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f),
            AbstractSkeleton::createAttributes);
    /**
     * Stray creates a plain Skeleton here, unlike Minecraft, which has a Stray class of its own.
     */
    public static final EntityType<Skeleton> STRAY = register("stray",
            EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f),
            AbstractSkeleton::createAttributes);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton",
            EntityType.Builder.of(WitherSkeleton::new, MobCategory.MONSTER).sized(0.7f, 2.4f).eyeHeight(2.1f),
            AbstractSkeleton::createAttributes);
    public static final EntityType<Spider> SPIDER = register("spider",
            EntityType.Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4f, 0.9f).eyeHeight(0.65f),
            Spider::createAttributes);
    public static final EntityType<Spider> CAVE_SPIDER = register("cave_spider",
            EntityType.Builder.of(Spider::new, MobCategory.MONSTER).sized(0.7f, 0.5f).eyeHeight(0.45f),
            Spider::createAttributes);
    public static final EntityType<Pillager> PILLAGER = register("pillager",
            EntityType.Builder.of(Pillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.62f),
            Pillager::createAttributes);
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator",
            EntityType.Builder.of(Vindicator::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.62f),
            Vindicator::createAttributes);
    public static final EntityType<Evoker> EVOKER = register("evoker",
            EntityType.Builder.of(Evoker::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.62f),
            Evoker::createAttributes);
    public static final EntityType<Ravager> RAVAGER = register("ravager",
            EntityType.Builder.of(Ravager::new, MobCategory.MONSTER).sized(1.95f, 2.2f).eyeHeight(1.9f),
            Ravager::createAttributes);
    public static final EntityType<Witch> WITCH = register("witch",
            EntityType.Builder.of(Witch::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.62f),
            Witch::createAttributes);
    public static final EntityType<Blaze> BLAZE = register("blaze",
            EntityType.Builder.of(Blaze::new, MobCategory.MONSTER).sized(0.6f, 1.8f),
            Blaze::createAttributes);
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube",
            EntityType.Builder.of(MagmaCube::new, MobCategory.MONSTER).sized(1.04f, 1.04f),
            MagmaCube::createAttributes);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f), null);
    public static final EntityType<Display> ITEM_DISPLAY = register("item_display",
            EntityType.Builder.of(Display::new, MobCategory.MISC).sized(0f, 0f), null);
    public static final EntityType<Display> BLOCK_DISPLAY = register("block_display",
            EntityType.Builder.of(Display::new, MobCategory.MISC).sized(0f, 0f), null);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            EntityType.Builder.of(LightningBolt::new, MobCategory.MISC).sized(0f, 0f), null);

    // Used by the stand-ins themselves (players, drops, arrows, experience).
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f),
            Player::createAttributes);
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f), null);
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f), null);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            EntityType.Builder.of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f), null);

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder,
                                                             Supplier<AttributeSupplier.Builder> attributes) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        EntityType<T> type = builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        // The default attributes are stored on the type itself, unlike Minecraft, which keeps them
        // in a separate map keyed by entity type.
        type.attributes = attributes;
        return BuiltInRegistries.ENTITY_TYPE.register(id, type);
    }
}
