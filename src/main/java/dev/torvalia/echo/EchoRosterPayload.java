/*
 * Sends the server's view of a player's echo party to the client. The payload holds an open flag,
 * a summoner flag, one row per entry, the group modes, the gates and a viewing string. encode
 * writes the fields in that order and decode reads them back in the same order. Each list is
 * prefixed by its size as a var-int. A row's personal value and a gate's distance are sent with a
 * +1 bias, so -1 takes one byte and reads back as -1.
 */
package dev.torvalia.echo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S2C: the party roster and the gates (labels and distances, no coordinates). */
public record EchoRosterPayload(boolean open, boolean summoner, List<EchoRosterPayload.Row> rows,
                                List<Integer> groupModes, List<EchoRosterPayload.GateRow> gates,
                                String viewing) implements CustomPacketPayload {
    /**
     * personal is the only biased field in a row and may be -1; group is sent as a plain var-int.
     */
    public record Row(String name, String type, int group, boolean active, boolean unlocked, boolean selected,
                      int personal) {}
    /**
     * distance may be -1, which the bias carries.
     */
    public record GateRow(String label, String by, int distance, boolean selected) {}
    public static final Type<EchoRosterPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_roster"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoRosterPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoRosterPayload decode(RegistryFriendlyByteBuf buf) {
                    boolean open = buf.readBoolean();
                    boolean summoner = buf.readBoolean();
                    // Counts come from the sender and presize the lists. Fields are read one by
                    // one in the order encode writes them, so changing only one side would
                    // misalign every later field.
                    int n = buf.readVarInt();
                    List<Row> rows = new ArrayList<>(n);
                    // personal travels +1-biased so -1 encodes as 0.
                    for (int i = 0; i < n; i++) rows.add(new Row(buf.readUtf(), buf.readUtf(),
                            buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                            buf.readVarInt() - 1));
                    // Group modes are read without bias, matching how encode writes them.
                    int m = buf.readVarInt();
                    List<Integer> modes = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) modes.add(buf.readVarInt());
                    int g = buf.readVarInt();
                    List<GateRow> gates = new ArrayList<>(g);
                    for (int i = 0; i < g; i++) gates.add(new GateRow(
                            buf.readUtf(), buf.readUtf(), buf.readVarInt() - 1, buf.readBoolean()));
                    // The viewing string is read last, after all gates, using readUtf's default
                    // maximum length.
                    String viewing = buf.readUtf();
                    return new EchoRosterPayload(open, summoner, rows, modes, gates, viewing);
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, EchoRosterPayload p) {
                    buf.writeBoolean(p.open);
                    buf.writeBoolean(p.summoner);
                    buf.writeVarInt(p.rows.size());
                    for (Row r : p.rows) {
                        buf.writeUtf(r.name);
                        buf.writeUtf(r.type);
                        buf.writeVarInt(r.group);
                        buf.writeBoolean(r.active);
                        buf.writeBoolean(r.unlocked);
                        buf.writeBoolean(r.selected);
                        // Worked example: personal -1 writes 0 and personal 2 writes 3; decode
                        // subtracts 1 again.
                        buf.writeVarInt(r.personal + 1);
                    }
                    buf.writeVarInt(p.groupModes.size());
                    // Modes are written without bias, so only non-negative values stay compact.
                    for (int m : p.groupModes) buf.writeVarInt(m);
                    buf.writeVarInt(p.gates.size());
                    for (GateRow g : p.gates) {
                        buf.writeUtf(g.label);
                        buf.writeUtf(g.by);
                        // Same bias as personal: distance 0 writes 1 and decode gives back 0.
                        buf.writeVarInt(g.distance + 1);   // -1 travels +1-biased
                        buf.writeBoolean(g.selected);
                    }
                    // Written last to match decode, which reads it after the gate list.
                    buf.writeUtf(p.viewing);
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
