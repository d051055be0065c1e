/*
 * Carries a single entity id from client to server as a custom payload, using a hand-written codec
 * that shifts the id by one on the wire.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C->S: asks to view this echo. */
public record EchoViewPayload(int entityId) implements CustomPacketPayload {
    public static final Type<EchoViewPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_view"));

    /**
     * The id is written as id + 1 and read back minus one, so -1 travels as 0; a negative VarInt
     * would otherwise take five bytes. For example, id 41 is sent as 42.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoViewPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoViewPayload decode(RegistryFriendlyByteBuf buf) {
                    return new EchoViewPayload(buf.readVarInt() - 1);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, EchoViewPayload payload) {
                    buf.writeVarInt(payload.entityId + 1);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
