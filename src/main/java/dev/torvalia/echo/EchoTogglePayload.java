/*
 * Carries the echo toggle signal as a record with no fields; StreamCodec.unit writes no bytes and
 * always decodes to one shared instance, and type() reports the fixed identifier.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Empty payload for the echo toggle. */
public record EchoTogglePayload() implements CustomPacketPayload {
    /**
     * The torvalia:echo_toggle identifier that names this payload when it is sent and received.
     */
    public static final Type<EchoTogglePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoTogglePayload> CODEC =
            StreamCodec.unit(new EchoTogglePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
