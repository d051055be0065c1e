/*
 * Server-to-client message listing an NPC shop's offers: the NPC's entity id, whether it is the
 * broker, and one OfferView per offer. NpcTrades.view builds it, and it is sent when the shop
 * opens and after every buy attempt. On the client it is queued and passed to NpcClient.handle.
 */
package dev.torvalia.trade;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: the live offer list for the open NPC shop (with remaining daily stock). */
public record NpcOffersPayload(int entityId, boolean broker, List<OfferView> offers) implements CustomPacketPayload {

    public static final Type<NpcOffersPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "npc_offers"));

    /**
     * itemId and payId are full registry ids as namespace:path strings. stock is built as max
     * minus today's uses, clamped at zero, so it stays within 0..maxStock.
     */
    public record OfferView(String itemId, int count, String payId, int price, int stock, int maxStock) {
        public static final StreamCodec<RegistryFriendlyByteBuf, OfferView> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OfferView::itemId,
                ByteBufCodecs.VAR_INT, OfferView::count,
                ByteBufCodecs.STRING_UTF8, OfferView::payId,
                ByteBufCodecs.VAR_INT, OfferView::price,
                ByteBufCodecs.VAR_INT, OfferView::stock,
                ByteBufCodecs.VAR_INT, OfferView::maxStock,
                OfferView::new);
    }

    /**
     * Offers go as a length-prefixed list of OfferView entries. The composite field order is the
     * wire order, so both sides must decode with this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcOffersPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcOffersPayload::entityId,
            ByteBufCodecs.BOOL, NpcOffersPayload::broker,
            OfferView.CODEC.apply(ByteBufCodecs.list()), NpcOffersPayload::offers,
            NpcOffersPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
