/*
 * Describes a selection wheel sent from server to client: the target entity id, a mode flag, a
 * title, the entry labels and the index of the current entry. The codec writes the fields in
 * declaration order, with the label list prefixed by its count, and reads them back in the same
 * order.
 */
package dev.torvalia.echo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server→client: open the echo selection wheel. {@code body} distinguishes picking an
 * echo group to bind into from picking an order for an echo.
 */
public record EchoWheelPayload(
        int entityId, boolean body, String title, List<String> labels, int current)
        implements CustomPacketPayload {
    public static final Type<EchoWheelPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_wheel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoWheelPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoWheelPayload decode(RegistryFriendlyByteBuf buf) {
                    // The stream has no field tags, so this read order must match encode exactly,
                    // or every later field is misread.
                    int id = buf.readVarInt();
                    boolean body = buf.readBoolean();
                    String title = buf.readUtf();
                    int n = buf.readVarInt();
                    // The list is sized from the count the sender wrote; a count of 0 yields an
                    // empty list and no label reads.
                    var labels = new ArrayList<String>(n);
                    for (int i = 0; i < n; i++) labels.add(buf.readUtf());
                    // current is sent shifted by one, so -1, which matches no label index, travels
                    // as 0 and comes back as -1.
                    return new EchoWheelPayload(id, body, title, labels, buf.readVarInt() - 1);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, EchoWheelPayload payload) {
                    buf.writeVarInt(payload.entityId);
                    buf.writeBoolean(payload.body);
                    buf.writeUtf(payload.title);
                    buf.writeVarInt(payload.labels.size());
                    for (String label : payload.labels) buf.writeUtf(label);
                    buf.writeVarInt(payload.current + 1);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
