/*
 * Defines the custom Spire mobs as entity types under the "torvalia" namespace, each built on a
 * vanilla mob class. Every type is registered lazily through reg, which records a Def holding its
 * band, boss flag, on-hit effect and fire. A registration listener fills a type-to-Def map as each
 * type comes into being, and the query methods and the hurt listener read from that map. init must
 * run once to register the types, their attributes and two event listeners. Spawning code can then
 * use regulars and boss to choose types per band, and isCustom, idOf, isBoss, bandOf and effectOf
 * to inspect them.
 */
package dev.torvalia.mob;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * The custom Spire roster: each def maps an id to an entity type, a band, a boss flag, an on-hit
 * effect and bonus fire. {@link #init} registers types, attributes, and the debuff-on-hit listener.
 */
public final class SpireMobs {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create("torvalia", Registries.ENTITY_TYPE);

    /** id, Spire band, boss, hit-effect (may be null), effect duration in ticks, bonus fire seconds. */
    private record Def(String id, int band, boolean boss, Holder<MobEffect> effect, int effectTicks,
                       int fireSeconds, Supplier<EntityType<? extends Mob>> type) {}

    /**
     * Kept in declaration order, which decides which boss boss(band, false) returns first.
     */
    private static final List<Def> DEFS = new ArrayList<>();
    /**
     * Filled only by the listen callbacks in reg, so it stays empty until registration happens.
     * Before then every lookup falls back to its default result.
     */
    private static final Map<EntityType<?>, Def> BY_TYPE = new HashMap<>();

    /**
     * These fields must come after DEFS and BY_TYPE, because each factory call adds to them during
     * class initialization.
     */
    public static final RegistrySupplier<EntityType<Zombie>> CRYPT_SHAMBLER =
            zombie("crypt_shambler", 0, false, MobEffects.HUNGER, 100, 0);
    public static final RegistrySupplier<EntityType<Skeleton>> BONE_WARDEN =
            skeleton("bone_warden", 0, false, MobEffects.SLOWNESS, 60, 0);
    public static final RegistrySupplier<EntityType<Zombie>> CRYPT_LORD =
            zombie("crypt_lord", 0, true, MobEffects.WEAKNESS, 120, 0);

    public static final RegistrySupplier<EntityType<Spider>> CAVERN_LURKER =
            spider("cavern_lurker", 1, false, MobEffects.POISON, 80, 0);
    public static final RegistrySupplier<EntityType<Zombie>> MOSSBACK =
            zombie("mossback", 1, false, MobEffects.POISON, 60, 0);
    public static final RegistrySupplier<EntityType<Vindicator>> HOLLOW_KNIGHT =
            vindicator("hollow_knight", 1, true, MobEffects.SLOWNESS, 100, 0);

    public static final RegistrySupplier<EntityType<Zombie>> DROWNED_HUSK =
            zombie("drowned_husk", 2, false, MobEffects.SLOWNESS, 80, 0);
    public static final RegistrySupplier<EntityType<Skeleton>> TIDE_STALKER =
            skeleton("tide_stalker", 2, false, MobEffects.SLOWNESS, 100, 0);
    public static final RegistrySupplier<EntityType<WitherSkeleton>> DEEP_WARDEN =
            witherSkeleton("deep_warden", 2, true, MobEffects.WEAKNESS, 140, 0);

    public static final RegistrySupplier<EntityType<Vindicator>> MAGMA_BRUTE =
            vindicator("magma_brute", 3, false, null, 0, 4);
    public static final RegistrySupplier<EntityType<Witch>> EMBER_WITCH =
            witch("ember_witch", 3, false, MobEffects.WEAKNESS, 100, 3);
    public static final RegistrySupplier<EntityType<Evoker>> CINDER_MAGUS =
            evoker("cinder_magus", 3, true, null, 0, 6);

    public static final RegistrySupplier<EntityType<WitherSkeleton>> ASH_REVENANT =
            witherSkeleton("ash_revenant", 4, false, MobEffects.WITHER, 80, 0);
    public static final RegistrySupplier<EntityType<Skeleton>> CINDER_ARCHER =
            skeleton("cinder_archer", 4, false, null, 0, 5);
    public static final RegistrySupplier<EntityType<Ravager>> ASHEN_COLOSSUS =
            ravager("ashen_colossus", 4, true, MobEffects.WITHER, 120, 0);

    public static final RegistrySupplier<EntityType<Vindicator>> VOID_WALKER =
            vindicator("void_walker", 5, false, MobEffects.BLINDNESS, 60, 0);
    public static final RegistrySupplier<EntityType<Evoker>> RIFT_CASTER =
            evoker("rift_caster", 5, false, MobEffects.WITHER, 80, 0);
    public static final RegistrySupplier<EntityType<WitherSkeleton>> VOID_SOVEREIGN =
            witherSkeleton("void_sovereign", 5, true, MobEffects.WITHER, 160, 0);

    /**
     * This mob shares band 5 and the boss flag with VOID_SOVEREIGN. The band queries therefore
     * exclude it by its id.
     */
    public static final RegistrySupplier<EntityType<WitherSkeleton>> SPIRE_SOVEREIGN =
            witherSkeleton("spire_sovereign", 5, true, MobEffects.WITHER, 200, 8);

    private SpireMobs() {}

    public static void init() {
        // Entity types are registered before the attribute loop, which passes each Def's type
        // supplier to the attribute registry.
        ENTITY_TYPES.register();
        for (Def d : DEFS) {
            EntityAttributeRegistry.register(d.type(), attributesFor(d));
        }
        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            // Only a server player hurt by a Mob is affected. getEntity is the responsible entity,
            // so a projectile is credited to the mob that fired it.
            if (victim instanceof ServerPlayer player
                    && source.getEntity() instanceof Mob attacker) {
                Def def = BY_TYPE.get(attacker.getType());
                if (def != null) {
                    if (def.effect() != null) {
                        // Bosses apply level II of their effect and others level I. For example,
                        // crypt_lord gives Weakness II for 120 ticks.
                        player.addEffect(new MobEffectInstance(def.effect(), def.effectTicks(), def.boss() ? 1 : 0));
                    }
                    if (def.fireSeconds() > 0) {
                        // Seconds are converted at 20 ticks each, and max keeps any longer burn
                        // already running. For example, cinder_magus sets 6 × 20 = 120 ticks, but
                        // a player already burning for 200 ticks stays at 200.
                        player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), def.fireSeconds() * 20));
                    }
                }
            }
            // Passing leaves the damage unchanged and lets other listeners still run.
            return EventResult.pass();
        });
        // Hand every entity that joins a level to MobAbilities.
        EntityEvent.ADD.register((entity, level) -> {
            // Every entity is passed here, not only custom types.
            MobAbilities.install(entity);
            return EventResult.pass();
        });
    }

    /**
     * Returns false for every type until its registration callback has filled BY_TYPE.
     */
    public static boolean isCustom(EntityType<?> type) {
        return BY_TYPE.containsKey(type);
    }

    /** Regular (non-boss, non-Sovereign) types of a Spire band. */
    public static List<EntityType<? extends Mob>> regulars(int band) {
        // For example, band 3 yields magma_brute and ember_witch, while a band with no defs, such
        // as 6, yields an empty list.
        List<EntityType<? extends Mob>> out = new ArrayList<>();
        for (Def d : DEFS) {
            if (d.band() == band && !d.boss() && !d.id().equals("spire_sovereign")) {
                out.add(d.type().get());
            }
        }
        return out;
    }

    /** The boss for a band, or the Spire Sovereign; falls back to the Crypt Lord. */
    public static EntityType<? extends Mob> boss(int band, boolean sovereign) {
        // When sovereign is set, the band argument is ignored.
        if (sovereign) {
            return SPIRE_SOVEREIGN.get();
        }
        // The first matching boss in declaration order wins. Band 5 returns void_sovereign because
        // spire_sovereign is excluded, and an unknown band such as 7 falls through to the Crypt
        // Lord.
        for (Def d : DEFS) {
            if (d.band() == band && d.boss() && !d.id().equals("spire_sovereign")) {
                return d.type().get();
            }
        }
        return CRYPT_LORD.get();
    }

    public static String idOf(EntityType<?> type) {
        Def d = BY_TYPE.get(type);
        // Returns an empty string for any type that is not custom.
        return d == null ? "" : d.id();
    }

    public static boolean isBoss(EntityType<?> type) {
        Def d = BY_TYPE.get(type);
        return d != null && d.boss();
    }

    public static int bandOf(EntityType<?> type) {
        Def d = BY_TYPE.get(type);
        // A non-custom type reports band 0, the same as a real band-0 mob, so use isCustom to tell
        // the two apart.
        return d == null ? 0 : d.band();
    }

    /** The mob's hit effect, or null. */
    public static Holder<MobEffect> effectOf(EntityType<?> type) {
        Def d = BY_TYPE.get(type);
        // Returns null both for unknown types and for defs without an effect, such as magma_brute.
        return d == null ? null : d.effect();
    }

    private static ResourceKey<EntityType<?>> key(String id) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("torvalia", id));
    }

    /**
     * Shared by every typed factory. It queues the entity type with the given factory and size,
     * records a Def pointing at the same supplier, and arranges for BY_TYPE to learn the type once
     * it is built.
     */
    private static <T extends Mob> RegistrySupplier<EntityType<T>> reg(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds, EntityType.EntityFactory<T> factory,
            float width, float height, float eye) {
        RegistrySupplier<EntityType<T>> s = ENTITY_TYPES.register(id, () -> EntityType.Builder
                .of(factory, MobCategory.MONSTER).sized(width, height).eyeHeight(eye).clientTrackingRange(10)
                .build(key(id)));
        // Wrapping s.get() in a lambda delays resolution until the type is registered.
        Def def = new Def(id, band, boss, effect, effectTicks, fireSeconds, () -> s.get());
        DEFS.add(def);
        // The callback runs when this entry is registered, and only then does the type become
        // known to the lookup methods.
        s.listen(type -> BY_TYPE.put(type, def));
        return s;
    }

    private static RegistrySupplier<EntityType<Zombie>> zombie(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        // The float arguments are width, height and eye height, in that order. The same pattern
        // applies to each factory below.
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Zombie::new, 0.6F, 1.95F, 1.74F);
    }

    private static RegistrySupplier<EntityType<Skeleton>> skeleton(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Skeleton::new, 0.6F, 1.99F, 1.74F);
    }

    private static RegistrySupplier<EntityType<WitherSkeleton>> witherSkeleton(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, WitherSkeleton::new, 0.7F, 2.4F, 2.1F);
    }

    private static RegistrySupplier<EntityType<Spider>> spider(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Spider::new, 1.4F, 0.9F, 0.65F);
    }

    private static RegistrySupplier<EntityType<Vindicator>> vindicator(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Vindicator::new, 0.6F, 1.95F, 1.74F);
    }

    private static RegistrySupplier<EntityType<Evoker>> evoker(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Evoker::new, 0.6F, 1.95F, 1.74F);
    }

    private static RegistrySupplier<EntityType<Witch>> witch(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Witch::new, 0.6F, 1.95F, 1.62F);
    }

    private static RegistrySupplier<EntityType<Ravager>> ravager(String id, int band, boolean boss,
            Holder<MobEffect> effect, int effectTicks, int fireSeconds) {
        // The ravager uses a wide 1.95 footprint, unlike the 0.6 to 0.7 width of the humanoid
        // types.
        return reg(id, band, boss, effect, effectTicks, fireSeconds, Ravager::new, 1.95F, 2.2F, 1.9F);
    }

    /**
     * Attribute builders are chosen by id, not by entity class. Any id missing from these cases
     * falls to the default and gets ravager attributes, so a new mob needs its own case here.
     */
    private static Supplier<AttributeSupplier.Builder> attributesFor(Def d) {
        return switch (d.id()) {
            case "crypt_shambler", "crypt_lord", "mossback", "drowned_husk" -> Zombie::createAttributes;
            case "bone_warden", "tide_stalker", "cinder_archer" -> AbstractSkeleton::createAttributes;
            // The wither-skeleton-based ids share the same AbstractSkeleton attributes as the
            // plain skeletons.
            case "deep_warden", "ash_revenant", "void_sovereign", "spire_sovereign" -> AbstractSkeleton::createAttributes;
            case "cavern_lurker" -> Spider::createAttributes;
            case "hollow_knight", "magma_brute", "void_walker" -> Vindicator::createAttributes;
            case "cinder_magus", "rift_caster" -> Evoker::createAttributes;
            case "ember_witch" -> Witch::createAttributes;
            default -> Ravager::createAttributes; // ashen_colossus and unknown
        };
    }
}
