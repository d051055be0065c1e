package dev.torvalia.data;

import dev.torvalia.network.QuiverSyncPayload;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The players with a quiver on, for the hip draw the render thread reads this, off the packet.
 */
public final class ClientQuiverData {
    private static volatile Set<UUID> carriers = Set.of();

    private ClientQuiverData() {}

    public static void update(QuiverSyncPayload payload) {
        // Copied into a new set and swapped in whole for the render thread.
        carriers = new HashSet<>(payload.carriers());
    }

    public static boolean has(UUID player) {
        return carriers.contains(player);
    }
}
