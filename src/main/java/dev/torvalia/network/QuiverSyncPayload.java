/*
 * Sends the players currently listed as quiver carriers as one list of UUIDs.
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

/**
 * UUIDs of the players currently carrying a quiver.
 */
public record QuiverSyncPayload(List<UUID> carriers) implements CustomPacketPayload {
    public static final Type<QuiverSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "quiver_sync"));

    /**
     * ByteBufCodecs.list() wraps the UUID codec, so the list is written as a VarInt count followed
     * by each UUID as 16 bytes. Three carriers take 1 + 48 = 49 bytes, and an empty list is just a
     * zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuiverSyncPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    QuiverSyncPayload::carriers,
                    QuiverSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
