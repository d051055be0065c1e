package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Player picked a class on the selection screen. */
public record ChooseClassPayload(String classId) implements CustomPacketPayload
{
    /**
     * The channel id is namespace "torvalia", path "choose_class"; client and server must
     * register the same id or the packet is not routed.
     */
    public static final Type<ChooseClassPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "choose_class"));
    /**
     * One UTF-8 string on the wire; the id is not checked here, so any text a client sends reaches
     * the handler.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseClassPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8, ChooseClassPayload::classId, ChooseClassPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
