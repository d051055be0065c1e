/*
 * Carries a request to put a number of stat points into one stat, which is named by its string id.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to spend `points` stat points on the named stat. */
public record SpendStatPayload(String statId, int points) implements CustomPacketPayload {
    public static final Type<SpendStatPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "spend_stat"));
    /**
     * Writes statId as length-prefixed UTF-8, then points as a VAR_INT. The codec sets no bounds
     * on points, so zero or a negative value decodes unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpendStatPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SpendStatPayload::statId,
                    ByteBufCodecs.VAR_INT,     SpendStatPayload::points,
                    SpendStatPayload::new
            );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
