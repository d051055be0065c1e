/*
 * Defines an empty pong payload that is identified by its TYPE alone.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Empty pong payload. */
public record PongPayload() implements CustomPacketPayload {
    public static final Type<PongPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "pong"));
    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance. The record has no
     * fields, so every PongPayload equals it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PongPayload> CODEC =
            StreamCodec.unit(new PongPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
