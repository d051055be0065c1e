/*
 * Server-to-client list of spell ids to offer; TorvaliaNetwork passes options to
 * ClientHooks.openSpellPick on the client, and the player's pick returns as ChooseSpellPayload.
 */
package dev.torvalia.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: open the spell picker listing the available spells. */
public record OpenSpellPickPayload(List<String> options) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:open_spell_pick", sent server to client.
     */
    public static final Type<OpenSpellPickPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "open_spell_pick"));
    /**
     * Encoded as a VarInt count followed by each id as a length-prefixed UTF-8 string; an empty
     * list still sends and arrives as an empty list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSpellPickPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                    OpenSpellPickPayload::options, OpenSpellPickPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
