/*
 * Carries the element id the player chose in the picker from client to server, where
 * TorvaliaNetwork queues it onto the game thread and passes it to Progression.chooseElement for
 * the sending ServerPlayer.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Player picked an element. */
public record ChooseElementPayload(String elementId) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:choose_element" must match on both sides for the picker reply to
     * arrive.
     */
    public static final Type<ChooseElementPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "choose_element"));
    /**
     * The id travels as a length-prefixed UTF-8 string, and decoding rebuilds the record by
     * passing that single string to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseElementPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8, ChooseElementPayload::elementId, ChooseElementPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
