package dev.torvalia.dungeon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps single chunks loaded with a forced ticket. {@link #release} also
 * clears the chunk's forced flag.
 */
public final class ChunkHold {
    private ChunkHold() {
    }

    public static void hold(ServerLevel level, int cx, int cz) {
        // Radius zero keeps only the named chunk loaded.
        level.getChunkSource().addTicketWithRadius(TicketType.FORCED, new ChunkPos(cx, cz), 0);
    }

    public static void release(ServerLevel level, int cx, int cz) {
        level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, new ChunkPos(cx, cz), 0);
        // Clears the forced flag too, in case the chunk was forced through the level and not only
        // by this ticket.
        level.setChunkForced(cx, cz, false);
    }
}
