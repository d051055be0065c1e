/*
 * Server-to-client snapshot pairing player UUIDs with element ids, which TorvaliaNetwork passes
 * whole to ClientFormData.update on the game thread.
 */
package dev.torvalia.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells clients which players have which elemental form. */
public record FormSyncPayload(List<UUID> players, List<String> elements) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:form_sync", sent server to client.
     */
    public static final Type<FormSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "form_sync"));
    /**
     * Each list is written as its own VarInt count followed by its entries; the codec does not
     * link the two lists, so the player at index i matches the element at index i only if the
     * sender keeps them in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FormSyncPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()), FormSyncPayload::players,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), FormSyncPayload::elements,
            FormSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
