// Stand-in for Architectury's KeyMappingRegistry: keeps the mod's key mappings for the client.
package dev.architectury.registry.client.keymappings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingRegistry {
    private KeyMappingRegistry() {}

    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public static void register(KeyMapping mapping) {
        MAPPINGS.add(mapping);
    }

    /** Host-facing: every registered mapping, in registration order. */
    public static List<KeyMapping> mappings() {
        return Collections.unmodifiableList(MAPPINGS);
    }
}
