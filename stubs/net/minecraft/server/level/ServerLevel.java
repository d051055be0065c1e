// Stand-in for Minecraft's ServerLevel: a level on the server, with its players, chunk tickets, saved data and seed.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    /** Chunks this many chunks around a player (or less) count as loaded. */
    private static final int VIEW_DISTANCE = 10;
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final StructureManager structureManager = new StructureManager();

    /** Host-facing: a level of the server; saved data goes to {@code dataFolder}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean flat, long seed, Path dataFolder) {
        super(dimension, false, flat);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** One tick: the chunk tickets first (released chunks unload), then the level. */
    @Override
    public void tick() {
        chunkSource.tick();
        super.tick();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** The nearest structure of the tag; null, as no structures are generated. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int searchRadius,
            boolean skipKnownStructures) {
        // Unlike Minecraft, which searches outward from the given position, this stub always gives
        // null.
        return null;
    }

    /** The world spawn: on the flat world's surface at 0, 0. */
    public LevelData.RespawnData getRespawnData() {
        return new LevelData.RespawnData(SPAWN);
    }

    // ---- chunks ----

    /** Loaded: held by a ticket, forced, or near a player in this level. */
    @Override
    public boolean hasChunk(int x, int z) {
        if (chunkSource.hasTicket(x, z) || forcedChunks.contains(key(x, z))) return true;
        for (ServerPlayer p : players()) {
            int px = (int) Math.floor(p.getX()) >> 4;
            int pz = (int) Math.floor(p.getZ()) >> 4;
            if (Math.abs(px - x) <= VIEW_DISTANCE && Math.abs(pz - z) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(key(x, z)) : forcedChunks.remove(key(x, z));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    // ---- players and entities ----

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    /** Particles draw nothing; gives back how many players would have been sent them (none). */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        return 0;
    }
}
