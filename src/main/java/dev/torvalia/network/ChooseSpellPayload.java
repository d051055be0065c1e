package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Player picked a spell to take. */
public record ChooseSpellPayload(String skillId) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:choose_spell"; the client sends this after the spell picker opened by
     * OpenSpellPickPayload.
     */
    public static final Type<ChooseSpellPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "choose_spell"));
    /**
     * Single UTF-8 string; the server gets whatever id the client wrote, not only one from the
     * offered options.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseSpellPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8, ChooseSpellPayload::skillId, ChooseSpellPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
