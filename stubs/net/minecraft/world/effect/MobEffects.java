// Stand-in for Minecraft's MobEffects: the vanilla effects the mod names, as holders, registered as minecraft:<name>.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = effect("speed", true);
    public static final Holder<MobEffect> SLOWNESS = effect("slowness", false);
    public static final Holder<MobEffect> HASTE = effect("haste", true);
    public static final Holder<MobEffect> STRENGTH = effect("strength", true);
    public static final Holder<MobEffect> INSTANT_HEALTH = effect("instant_health", true);
    public static final Holder<MobEffect> REGENERATION = effect("regeneration", true);
    public static final Holder<MobEffect> RESISTANCE = effect("resistance", true);
    public static final Holder<MobEffect> FIRE_RESISTANCE = effect("fire_resistance", true);
    public static final Holder<MobEffect> NIGHT_VISION = effect("night_vision", true);
    public static final Holder<MobEffect> HEALTH_BOOST = effect("health_boost", true);
    public static final Holder<MobEffect> ABSORPTION = effect("absorption", true);
    public static final Holder<MobEffect> SATURATION = effect("saturation", true);
    public static final Holder<MobEffect> SLOW_FALLING = effect("slow_falling", true);
    public static final Holder<MobEffect> INVISIBILITY = effect("invisibility", true);
    public static final Holder<MobEffect> BLINDNESS = effect("blindness", false);
    public static final Holder<MobEffect> HUNGER = effect("hunger", false);
    public static final Holder<MobEffect> WEAKNESS = effect("weakness", false);
    public static final Holder<MobEffect> POISON = effect("poison", false);
    public static final Holder<MobEffect> WITHER = effect("wither", false);
    public static final Holder<MobEffect> LEVITATION = effect("levitation", false);
    /** Neutral in the host: not beneficial. */
    public static final Holder<MobEffect> GLOWING = effect("glowing", false);

    private MobEffects() {
    }

    /** Registers the effect as minecraft:<name> and hands out its holder. */
    private static Holder<MobEffect> effect(String name, boolean beneficial) {
        // The registered object is wrapped in a direct holder, whereas the game's MobEffects
        // fields are reference holders into the effect registry; only a helpful-or-not flag is
        // kept, whereas the game's effect also has a category and a colour.
        return Holder.direct(BuiltInRegistries.MOB_EFFECT.register(
                Identifier.fromNamespaceAndPath("minecraft", name), new MobEffect(beneficial)));
    }
}
