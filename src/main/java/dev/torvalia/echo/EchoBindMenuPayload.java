/*
 * Carries the bind popup's data from server to client: the corpse's entity id, its body name, the
 * free slot count, and each group's order mode and member count. The codec writes the id, the name
 * and the free count, then one length n followed by n interleaved mode and count pairs. Decode
 * reads them back in the same order, so encode and decode must change together.
 */
package dev.torvalia.echo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EchoBindMenuPayload(int entityId, String name, int free, List<Integer> modes, List<Integer> counts)
        implements CustomPacketPayload {
    public static final Type<EchoBindMenuPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_bind_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoBindMenuPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoBindMenuPayload decode(RegistryFriendlyByteBuf buf) {
                    int id = buf.readVarInt();
                    String name = buf.readUtf();
                    int free = buf.readVarInt();
                    // A single length prefix covers both lists, so encode expects counts to hold
                    // at least as many items as modes.
                    int n = buf.readVarInt();
                    List<Integer> modes = new ArrayList<>(n);
                    List<Integer> counts = new ArrayList<>(n);
                    // With n of 4, as the corpse menu sends, the stream holds mode0, count0,
                    // mode1, count1 and so on, and is split back into the two lists here.
                    for (int i = 0; i < n; i++) {
                        modes.add(buf.readVarInt());
                        counts.add(buf.readVarInt());
                    }
                    return new EchoBindMenuPayload(id, name, free, modes, counts);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, EchoBindMenuPayload p) {
                    buf.writeVarInt(p.entityId);
                    buf.writeUtf(p.name);
                    buf.writeVarInt(p.free);
                    buf.writeVarInt(p.modes.size());
                    for (int i = 0; i < p.modes.size(); i++) {
                        buf.writeVarInt(p.modes.get(i));
                        buf.writeVarInt(p.counts.get(i));
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
