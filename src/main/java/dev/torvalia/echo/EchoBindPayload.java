/*
 * Sends the client's group choice for a corpse back to the server as two var-ints: the corpse's
 * entity id, then the group index.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client picks the group for the echo being bound. */
public record EchoBindPayload(int entityId, int group) implements CustomPacketPayload {
    public static final Type<EchoBindPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_bind"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoBindPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoBindPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates arguments left to right, so the first var-int read becomes
                    // entityId and the second becomes group, matching the order in encode.
                    return new EchoBindPayload(buf.readVarInt(), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, EchoBindPayload p) {
                    buf.writeVarInt(p.entityId);
                    buf.writeVarInt(p.group);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
