/*
 * Server-to-client list of active grapple ropes, one Line per hooked player, which TorvaliaNetwork
 * hands to ClientGrappleData.update for drawing; all field encoding lives in Line.CODEC.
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

/** Live rope lines for the renderer: attachment point + current rope length, per hooked player. */
public record GrappleSyncPayload(List<Line> lines) implements CustomPacketPayload
{
    public record Line(UUID player, double x, double y, double z, double rope)
    {
        /**
         * Each Line encodes to a fixed 48 bytes: 16 for the UUID plus 8 for each of the four
         * doubles, written in the order the fields are listed here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Line::player,
                ByteBufCodecs.DOUBLE, Line::x,
                ByteBufCodecs.DOUBLE, Line::y,
                ByteBufCodecs.DOUBLE, Line::z,
                ByteBufCodecs.DOUBLE, Line::rope, Line::new);
    }

    /**
     * Channel id "torvalia:grapple_sync", sent server to client for the renderer.
     */
    public static final Type<GrappleSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "grapple_sync"));
    /**
     * The list gets a VarInt count first, so two ropes cost 1 + 2 × 48 = 97 bytes and an empty
     * list a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GrappleSyncPayload> CODEC = StreamCodec
            .composite(Line.CODEC.apply(ByteBufCodecs.list()), GrappleSyncPayload::lines,
                    GrappleSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
