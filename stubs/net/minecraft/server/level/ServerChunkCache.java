// Stand-in for Minecraft's ServerChunkCache: which chunks of a server level are held loaded by tickets.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    /** Chunk key to the number of tickets on it. */
    private final Map<Long, Integer> tickets = new HashMap<>();
    /** Chunks whose last ticket went this tick: they unload on the level's next tick, not at once. */
    private final Set<Long> released = new HashSet<>();

    /** Host-facing: made by its level. */
    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Holds the chunks within radius of pos loaded until the ticket is removed. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // The ticket type is ignored, so all types share one count per chunk, unlike Minecraft,
        // which keeps tickets per type.
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) tickets.merge(key(x, z), 1, Integer::sum);
        }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                long k = key(x, z);
                if (tickets.containsKey(k) && tickets.computeIfPresent(k, (c, n) -> n > 1 ? n - 1 : null) == null) released.add(k);
            }
        }
    }

    /** Host-facing: whether a ticket holds the chunk. */
    public boolean hasTicket(int x, int z) {
        return tickets.containsKey(key(x, z)) || released.contains(key(x, z));
    }

    /** Host-facing: the level's tick; chunks released since the last one unload now. */
    public void tick() {
        released.clear();
    }

    /** The chunk when it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
