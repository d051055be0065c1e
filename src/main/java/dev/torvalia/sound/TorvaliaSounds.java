package dev.torvalia.sound;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The mod's sound layer.
 *
 * <p>Every path in {@link SoundPaths} (vanilla sounds Torvalia replaces) and
 * {@link CustomPaths} (Torvalia's own item/dungeon/skill audio) is registered
 * as a sound event in the mod namespace.
 *
 * <p>Call sites use {@link #of(SoundEvent)} to translate a vanilla event
 * into its Torvalia replacement, {@link #custom(String)} for the added
 * sounds, and {@link #skill(String)} for a skill's own sound.
 */
public final class TorvaliaSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create("torvalia", Registries.SOUND_EVENT);

    private static final Map<String, RegistrySupplier<SoundEvent>> EVENTS = new HashMap<>();

    static {
        for (String path : SoundPaths.PATHS) {
            // Registration is deferred: suppliers only resolve after SOUNDS.register() in init has
            // run.
            EVENTS.put(path, SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("torvalia", path))));
        }
        for (String path : CustomPaths.PATHS) {
            EVENTS.put(path, SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("torvalia", path))));
        }
    }

    private TorvaliaSounds() {
    }

    /** Registers all sound events. */
    public static void init() {
        SOUNDS.register();
    }

    /**
     * The Torvalia sound event registered under {@code path}; the path must
     * be one of the registered ones.
     */
    public static SoundEvent custom(String path) {
        // An unregistered path makes the map return null, and the get call then throws.
        return EVENTS.get(path).get();
    }

    /** The dedicated sound for a skill, or null when the skill has none. */
    public static SoundEvent skill(String skillId) {
        RegistrySupplier<SoundEvent> own = EVENTS.get("skill." + skillId);
        return own == null ? null : own.get();
    }

    /**
     * The Torvalia replacement of a vanilla sound event, or the event itself
     * when it is not in the {@code minecraft} namespace or no Torvalia sound
     * is registered under its path.
     */
    public static SoundEvent of(SoundEvent vanilla) {
        // Lookup is by path only; the namespace check below keeps a modded sound that shares a
        // vanilla path from being replaced.
        RegistrySupplier<SoundEvent> own = EVENTS.get(vanilla.location().getPath());
        return own != null && vanilla.location().getNamespace().equals("minecraft")
                ? own.get() : vanilla;
    }

    /** {@link #of(SoundEvent)} for a registry holder. */
    public static SoundEvent of(Holder<SoundEvent> vanilla) {
        return of(vanilla.value());
    }
}
