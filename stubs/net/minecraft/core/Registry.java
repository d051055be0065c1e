// Stand-in for Minecraft's Registry: values by Identifier and back, filled through register(id, value).
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /** Host-facing: adds a value under its id (each id and each value once) and returns the value. */
    public <V extends T> V register(Identifier id, V value) {
        // Never freezes, unlike Minecraft's registries, which refuse new entries once frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Already registered: " + id);
        if (byValue.containsKey(value)) throw new IllegalStateException("Registered twice: " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The id a value was registered under, or null. */
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** A holder of the value that knows its id (for tag checks); a direct holder when unregistered. */
    public Holder<T> wrapAsHolder(T value) {
        Identifier id = byValue.get(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(id, value);
    }
}
