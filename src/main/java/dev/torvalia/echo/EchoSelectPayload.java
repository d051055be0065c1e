/*
 * Empty client-to-server message with the id torvalia:echo_select, which carries no fields and
 * exists only to signal an event.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EchoSelectPayload() implements CustomPacketPayload {
    public static final Type<EchoSelectPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_select"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoSelectPayload> CODEC =
        StreamCodec.unit(new EchoSelectPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
