/*
 * Carries one player's stamina, posture, stagger flag and dodge cooldown in a single custom packet
 * payload. TYPE names it on the channel, and CODEC writes and reads its six fields in declaration
 * order, so both sides must use this same codec.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A player's stamina, posture, stagger state and dodge cooldown.
 */
public record PlayerStatusPayload(
        int stamina, int maxStamina, int posture, int maxPosture,
        boolean staggered, int dodgeCooldownTicks
) implements CustomPacketPayload {
    public static final Type<PlayerStatusPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "player_status"));

    /**
     * Fields are written in the order listed and read back into the canonical constructor in that
     * same order. VAR_INT takes one byte for values 0 to 127, so a stamina of 100 costs one byte,
     * but a negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerStatusPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlayerStatusPayload::stamina,
                    ByteBufCodecs.VAR_INT, PlayerStatusPayload::maxStamina,
                    ByteBufCodecs.VAR_INT, PlayerStatusPayload::posture,
                    ByteBufCodecs.VAR_INT, PlayerStatusPayload::maxPosture,
                    ByteBufCodecs.BOOL, PlayerStatusPayload::staggered,
                    ByteBufCodecs.VAR_INT, PlayerStatusPayload::dodgeCooldownTicks,
                    PlayerStatusPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
