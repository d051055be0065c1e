/*
 * An empty network payload identified as "torvalia:echo_menu". It carries no fields, so its unit
 * codec writes no bytes and always decodes to the single instance passed to it.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EchoMenuPayload() implements CustomPacketPayload {

    public static final Type<EchoMenuPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("torvalia", "echo_menu")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoMenuPayload> CODEC =
            StreamCodec.unit(new EchoMenuPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
