package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: a trivial proof-of-life message. Carries a single UTF-8 string. */
public record PingPayload(String message) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:ping"; the client answers with a PongPayload.
     */
    public static final Type<PingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "ping"));
    /**
     * One UTF-8 string, shown in chat by the client.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PingPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8, PingPayload::message, PingPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
