/*
 * Persists how many tomes of each stat each player has read, keyed by player UUID, as one
 * SavedData held in the overworld's data storage. Counts are kept as int arrays indexed by Stat
 * ordinal and are saved through a codec that turns them into UUID-keyed integer lists. tomesRead
 * only reads the counts; addTome increments one and marks the data dirty so it gets written.
 */
package dev.torvalia.trade;

import com.mojang.serialization.Codec;

import dev.torvalia.data.Stat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player tome-use counts (server-global SavedData). */
public final class TradeStore extends SavedData {

    private static final Codec<TradeStore> CODEC =
            Codec.unboundedMap(net.minecraft.core.UUIDUtil.STRING_CODEC, Codec.INT.listOf())
                    .xmap(TradeStore::new, store -> store.toSaved());

    public static final SavedDataType<TradeStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("torvalia", "trade_data"),
            TradeStore::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Uses read per stat — indexed by {@link Stat#ordinal()}. */
    private final Map<java.util.UUID, int[]> tomes = new HashMap<>();

    public TradeStore() {
    }

    private TradeStore(Map<java.util.UUID, List<Integer>> loaded) {
        loaded.forEach((id, list) -> {
            int[] arr = new int[Stat.values().length];
            // Short lists leave the trailing stats at 0, extra entries are dropped and negative
            // values clamp to 0; with three stats, [2, -1] loads as [2, 0, 0].
            for (int i = 0; i < arr.length && i < list.size(); i++) {
                arr[i] = Math.max(0, list.get(i));
            }
            tomes.put(id, arr);
        });
    }

    private Map<java.util.UUID, List<Integer>> toSaved() {
        Map<java.util.UUID, List<Integer>> out = new HashMap<>();
        tomes.forEach((id, arr) -> {
            List<Integer> list = new java.util.ArrayList<>();
            for (int v : arr) list.add(v);
            out.put(id, list);
        });
        return out;
    }

    private static TradeStore get(net.minecraft.server.MinecraftServer server) {
        // This is always the overworld's storage, so counts are shared across dimensions; the
        // first call creates an empty store.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static int tomesRead(ServerPlayer player, Stat stat) {
        int[] arr = get(player.level().getServer()).tomes.get(player.getUUID());
        // A player with no entry reads 0, and no entry is created for them.
        return arr == null ? 0 : arr[stat.ordinal()];
    }

    public static void addTome(ServerPlayer player, Stat stat) {
        TradeStore s = get(player.level().getServer());
        // A player's first tome creates a zeroed array before the increment.
        s.tomes.computeIfAbsent(player.getUUID(), u -> new int[Stat.values().length])[stat.ordinal()]++;
        s.setDirty();
    }
}
