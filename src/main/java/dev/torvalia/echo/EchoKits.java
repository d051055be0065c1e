/*
 * Maps a mob type path to an attack kit: range (0 means melee), cooldown, damage multiplier, trail
 * particle, status effect with duration and amplifier, fire seconds, a special behaviour and a
 * knockback flag. The table is filled once in the static initializer and only read afterwards.
 * Lookups drop any namespace, and types with no entry get a plain melee kit.
 */
package dev.torvalia.echo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

final class EchoKits {

    enum Special { NONE, HEALER, EXPLODER, TELEPORTER }

    record Kit(double range, int cooldown, double damageMult,
               ParticleOptions trail,
               Holder<MobEffect> effect,
               int effectTicks, int amplifier, int fireSeconds, Special special, boolean knockback) {
        /**
         * Any positive range marks a ranged kit, so creeper and enderman, with range 0, stay
         * melee.
         */
        boolean ranged() { return range > 0; }
    }

    /**
     * Fallback for unlisted types: cooldown 20, multiplier 1.0, no effect, particle, fire, special
     * or knockback.
     */
    private static final Kit MELEE = new Kit(0, 20, 1.0, null, null, 0, 0, 0, Special.NONE, false);
    private static final Map<String, Kit> KITS = new HashMap<>();

    static {
        // Arguments are id, range, cooldown, damage multiplier, trail, effect, effect ticks and
        // fire seconds. Blaze, for example, has range 14, cooldown 30, multiplier 0.9 and 4 fire
        // seconds.
        ranged("skeleton", 14, 30, 1.0, ParticleTypes.CRIT, null, 0, 0);
        ranged("stray", 14, 35, 1.0, ParticleTypes.CRIT, MobEffects.SLOWNESS, 80, 0);
        ranged("bogged", 14, 35, 1.0, ParticleTypes.CRIT, MobEffects.POISON, 80, 0);
        ranged("pillager", 14, 40, 1.2, ParticleTypes.CRIT, null, 0, 0);
        ranged("drowned", 9, 40, 1.0, ParticleTypes.CRIT, null, 0, 0);
        ranged("blaze", 14, 30, 0.9, ParticleTypes.FLAME, null, 0, 4);
        ranged("ghast", 22, 60, 2.0, ParticleTypes.FLAME, null, 0, 5);
        ranged("evoker", 12, 50, 1.3, ParticleTypes.WITCH, null, 0, 0);
        ranged("snow_golem", 11, 25, 0.5, ParticleTypes.SNOWFLAKE, MobEffects.SLOWNESS, 60, 0);
        ranged("warden", 16, 50, 3.0, ParticleTypes.SONIC_BOOM, null, 0, 0);
        ranged("guardian", 12, 40, 1.0, ParticleTypes.CRIT, null, 0, 0);
        ranged("elder_guardian", 14, 40, 1.4, ParticleTypes.CRIT, MobEffects.SLOWNESS, 60, 0);
        ranged("shulker", 14, 50, 0.8, ParticleTypes.WITCH, MobEffects.LEVITATION, 40, 0);
        ranged("llama", 8, 40, 0.5, ParticleTypes.CRIT, null, 0, 0);
        ranged("trader_llama", 8, 40, 0.5, ParticleTypes.CRIT, null, 0, 0);
        // Witch and allay are built directly because the helpers always set Special.NONE.
        KITS.put("witch", new Kit(11, 40, 0.8, ParticleTypes.WITCH, MobEffects.POISON, 100, 0, 0, Special.HEALER, false));
        KITS.put("allay", new Kit(6, 50, 0.4, ParticleTypes.HEART, null, 0, 0, 0, Special.HEALER, false));

        // Melee kits share cooldown 20 and multiplier 1.0, and differ only in effect and
        // knockback.
        melee("wither_skeleton", MobEffects.WITHER, 80, false);
        melee("husk", MobEffects.HUNGER, 100, false);
        melee("cave_spider", MobEffects.POISON, 80, false);
        melee("bee", MobEffects.POISON, 80, false);
        melee("spider", MobEffects.SLOWNESS, 40, false);
        melee("zombified_piglin", null, 0, false);
        melee("vindicator", null, 0, true);
        melee("magma_cube", null, 0, true);
        melee("slime", MobEffects.SLOWNESS, 30, true);
        melee("silverfish", MobEffects.POISON, 40, false);
        melee("phantom", MobEffects.WEAKNESS, 60, false);
        melee("iron_golem", null, 0, true);
        melee("ravager", null, 0, true);
        melee("hoglin", null, 0, true);
        melee("zoglin", null, 0, true);

        // Creeper and enderman keep melee range and are set apart only by their special.
        KITS.put("creeper", new Kit(0, 20, 1.0, null, null, 0, 0, 0, Special.EXPLODER, false));
        KITS.put("enderman", new Kit(0, 20, 1.2, null, null, 0, 0, 0, Special.TELEPORTER, false));
    }

    private EchoKits() {}

    private static void ranged(String id, double range, int cooldown, double mult,
                               ParticleOptions trail,
                               Holder<MobEffect> effect,
                               int effectTicks, int fire) {
        // The helper always sets amplifier 0, no special and no knockback.
        KITS.put(id, new Kit(range, cooldown, mult, trail, effect, effectTicks, 0, fire, Special.NONE, false));
    }

    private static void melee(String id, Holder<MobEffect> effect,
                              int effectTicks, boolean knockback) {
        KITS.put(id, new Kit(0, 20, 1.0, null, effect, effectTicks, 0, 0, Special.NONE, knockback));
    }

    /**
     * "minecraft:stray" and "stray" both find the stray kit. "minecraft:cow" has no entry and
     * returns MELEE. Because the namespace is dropped, any namespace with a matching path gets the
     * same kit.
     */
    static Kit of(String typeId) {
        String path = typeId.contains(":") ? typeId.substring(typeId.indexOf(':') + 1) : typeId;
        return KITS.getOrDefault(path, MELEE);
    }
}
