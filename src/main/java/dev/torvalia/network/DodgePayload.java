/*
 * Client-to-server dodge request holding two direction ints, which CombatNetwork hands unchanged
 * to PlayerCombat.dodge as forward and strafe.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DodgePayload(int forward, int strafe) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:dodge", registered client-to-server in CombatNetwork.
     */
    public static final Type<DodgePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "dodge"));
    /**
     * Both ints are VarInts: a value from 0 to 127 takes one byte, while a negative one such as -1
     * takes five, since VarInt does no sign folding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DodgePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DodgePayload::forward,
            ByteBufCodecs.VAR_INT, DodgePayload::strafe,
            DodgePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
