// Stand-in for Minecraft's ServerChunkCache: which chunks of a server level are held loaded by tickets.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    /** Chunk key to the number of tickets on it. */
    private final Map<Long, Integer> tickets = new HashMap<>();

    /** Host-facing: made by its level. */
    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Holds the chunks within radius of pos loaded until the ticket is removed. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) tickets.merge(key(x, z), 1, Integer::sum);
        }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                tickets.computeIfPresent(key(x, z), (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    /** Host-facing: whether a ticket holds the chunk. */
    public boolean hasTicket(int x, int z) {
        return tickets.containsKey(key(x, z));
    }

    /** The chunk when it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
