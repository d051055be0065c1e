/*
 * Server-to-client parry timing for the local player, which TorvaliaNetwork hands to
 * ClientCombatData.update, the same store that receives posture sync.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: the local player's parry window and cooldown ticks. */
public record ParryStatePayload(int windowTicks, int cooldownTicks) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:parry_state", sent server to client.
     */
    public static final Type<ParryStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "parry_state"));
    /**
     * Both counts are game ticks sent as VarInts; at 20 ticks per second a 10-tick window lasts
     * half a second, and any count up to 127 takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParryStatePayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.VAR_INT, ParryStatePayload::windowTicks,
                    ByteBufCodecs.VAR_INT, ParryStatePayload::cooldownTicks, ParryStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
