/*
 * Empty client-to-server signal; TorvaliaNetwork queues CombatHandler.pressParry for the sender
 * when it is a ServerPlayer.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: the player pressed Parry. */
public record ParryPayload() implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:parry", sent client to server.
     */
    public static final Type<ParryPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "parry"));
    /**
     * No bytes are written, so the press carries no timing or target and the server acts on the
     * press alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParryPayload> CODEC =
            StreamCodec.unit(new ParryPayload());

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
