// Stand-in for Architectury's KeyMappingRegistry: the client's KeyMapping table already holds each mapping made.
package dev.architectury.registry.client.keymappings;

import net.minecraft.client.KeyMapping;

public final class KeyMappingRegistry {
    private KeyMappingRegistry() {}

    /** Nothing more to do: a KeyMapping joins the client's table (and follows the host's keys) when it is made. */
    public static void register(KeyMapping mapping) {}
}
