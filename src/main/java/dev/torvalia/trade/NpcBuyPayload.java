/*
 * Client-to-server request to buy one shop offer, carrying the NPC's entity id and the offer's
 * index, both as VarInts. NpcTrades registers this payload and hands both fields to its buy
 * method. That method re-checks the entity, distance, index bounds, daily stock and Gate Shard
 * cost before delivering anything.
 */
package dev.torvalia.trade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NpcBuyPayload(int entityId, int offerIndex) implements CustomPacketPayload {

    public static final Type<NpcBuyPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "npc_buy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcBuyPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcBuyPayload::entityId,
            ByteBufCodecs.VAR_INT, NpcBuyPayload::offerIndex,
            NpcBuyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
