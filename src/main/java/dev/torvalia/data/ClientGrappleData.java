package dev.torvalia.data;

import dev.torvalia.network.GrappleSyncPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The lines taut right now, by owner; the render thread reads this to draw each line.
 * Rebuilt wholesale by every sync, so a line that is no longer sent simply disappears.
 */
public final class ClientGrappleData {
    private static volatile Map<UUID, GrappleSyncPayload.Line> lines = Map.of();

    private ClientGrappleData() {}

    public static void update(GrappleSyncPayload payload) {
        // One line per owner; if an owner appears twice, the later line wins.
        Map<UUID, GrappleSyncPayload.Line> next = new HashMap<>();
        for (GrappleSyncPayload.Line l : payload.lines()) {
            next.put(l.player(), l);
        }
        // Swapped in whole, so the render thread reads either the old map or the new one, never a
        // mix.
        lines = next;
    }

    public static GrappleSyncPayload.Line of(UUID player) {
        return lines.get(player);
    }
}
