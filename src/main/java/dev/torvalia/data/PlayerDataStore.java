/*
 * Keeps every player's PlayerData in one SavedData map keyed by UUID, stored in the overworld's
 * data storage so there is a single copy per server. get loads or creates the store, of returns a
 * player's profile and inserts a default one for an unseen UUID, and markDirty flags the whole
 * store as changed. initAutoFlush registers two hooks that call Compat.flushSavedData, every 20
 * server ticks and whenever a player quits, so callers only need to mark the store dirty after
 * editing a profile.
 */
package dev.torvalia.data;

import com.mojang.serialization.Codec;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.compat.Compat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stores all player progression in one map inside the overworld's level data.
 */
public final class PlayerDataStore extends SavedData {
    private final Map<UUID, PlayerData> players;

    public PlayerDataStore() {
        this.players = new HashMap<>();
    }

    /**
     * The decoded map is copied into a HashMap so that the computeIfAbsent inserts in of work
     * whatever map type the codec produced.
     */
    private PlayerDataStore(Map<UUID, PlayerData> loaded) {
        this.players = new HashMap<>(loaded);
    }

    /**
     * Player UUIDs are stored as string keys; encoding hands over the live map directly.
     */
    private static final Codec<PlayerDataStore> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerData.CODEC)
            .xmap(PlayerDataStore::new, store -> store.players);
    public static final SavedDataType<PlayerDataStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("torvalia", "player_data"),
            PlayerDataStore::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public static PlayerDataStore get(MinecraftServer server) {
        // Loads the store from the world save the first time it is asked for, or builds an empty
        // one with the no-argument constructor.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Get-or-create a fresh profile. */
    public static PlayerData of(ServerPlayer player) {
        // A newly created profile is not marked dirty here; it reaches disk only after some caller
        // marks the store dirty.
        return get(player.level().getServer())
                .players.computeIfAbsent(player.getUUID(), id -> new PlayerData());
    }

    public static void markDirty(ServerPlayer player) {
        get(player.level().getServer()).setDirty();
    }

    /**
     * Save SavedData on a timer instead of on every change. Flushing every 20 ticks
     * and on player-quit bounds persistence latency to ~1 second.
     */
    public static void initAutoFlush() {
        TickEvent.SERVER_POST.register(server -> {
            // At the standard 20 ticks per second this fires about once a second.
            if (server.getTickCount() % 20 == 0) {
                Compat.flushSavedData(server);
            }
        });
        PlayerEvent.PLAYER_QUIT.register(p ->
                Compat.flushSavedData(p.level().getServer()));
    }

}
