/*
 * Snapshots a player's progression into one payload: level, experience, stat points, stat values,
 * class, elements, picks and use counts. The of method copies each collection out of PlayerData,
 * so later changes to that data leave a built payload unchanged. CODEC writes the fields by hand
 * in a fixed order, and decode must read them back in exactly that order.
 */
package dev.torvalia.network;

import dev.torvalia.data.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Snapshot of the player's progression data. */
public record SyncDataPayload(
        int level,
        int xp,
        int xpToNext,
        int statPoints,
        List<Integer> stats,
        String classId,
        List<String> elements,
        List<String> picks,
        Map<String, Integer> uses
) implements CustomPacketPayload {
    public static final Type<SyncDataPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "sync_data"));

    /**
     * Each list and the map go out as a VarInt count followed by that many entries. Decode has to
     * mirror encode field for field; if one read is skipped or reordered, every later field is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDataPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SyncDataPayload decode(RegistryFriendlyByteBuf buf) {
                    int level      = buf.readVarInt();
                    int xp         = buf.readVarInt();
                    int xpToNext   = buf.readVarInt();
                    int points     = buf.readVarInt();
                    // The count sizes the ArrayList up front. A count of zero gives an empty list
                    // and skips the loop.
                    int statCount  = buf.readVarInt();
                    List<Integer> stats = new ArrayList<>(statCount);
                    for (int i = 0; i < statCount; i++) stats.add(buf.readVarInt());
                    // readUtf reads a VarInt byte length and then that many UTF-8 bytes, matching
                    // writeUtf in encode.
                    String classId = buf.readUtf();
                    int elCount    = buf.readVarInt();
                    List<String> elems = new ArrayList<>(elCount);
                    for (int i = 0; i < elCount; i++) elems.add(buf.readUtf());
                    int pickCount  = buf.readVarInt();
                    List<String> picks = new ArrayList<>(pickCount);
                    for (int i = 0; i < pickCount; i++) picks.add(buf.readUtf());
                    int useCount   = buf.readVarInt();
                    Map<String, Integer> uses = new HashMap<>();
                    // Java evaluates the key argument before the value, which matches encode's
                    // key-then-value order. If a key repeats, only its last value is kept.
                    for (int i = 0; i < useCount; i++) uses.put(buf.readUtf(), buf.readVarInt());
                    return new SyncDataPayload(level, xp, xpToNext, points, stats, classId, elems, picks, uses);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SyncDataPayload p) {
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.xp);
                    buf.writeVarInt(p.xpToNext);
                    buf.writeVarInt(p.statPoints);
                    buf.writeVarInt(p.stats.size());
                    // Each Integer is unboxed here, so a null element in stats would throw during
                    // encoding.
                    for (int v : p.stats) buf.writeVarInt(v);
                    buf.writeUtf(p.classId);
                    buf.writeVarInt(p.elements.size());
                    for (String e : p.elements) buf.writeUtf(e);
                    buf.writeVarInt(p.picks.size());
                    for (String s : p.picks) buf.writeUtf(s);
                    buf.writeVarInt(p.uses.size());
                    // HashMap iteration order is unspecified. This does not matter to decode,
                    // because each entry carries its own key.
                    for (var e : p.uses.entrySet()) { buf.writeUtf(e.getKey()); buf.writeVarInt(e.getValue()); }
                }
            };

    /**
     * Builds a payload from PlayerData. Stat values are copied into a new list in iteration order,
     * so {5, 3, 8} becomes [5, 3, 8]. xpToNext comes from a method call made at build time rather
     * than from a stored field.
     */
    public static SyncDataPayload of(PlayerData d) {
        List<Integer> stats = new ArrayList<>();
        for (int v : d.stats) stats.add(v);
        return new SyncDataPayload(
                d.level, d.xp, d.xpToNext(), d.statPoints, stats,
                d.classId,
                new ArrayList<>(d.elements),
                new ArrayList<>(d.picks),
                new HashMap<>(d.uses)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
