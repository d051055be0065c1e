/*
 * Empty server-to-client signal that makes TorvaliaNetwork call ClientHooks.openElement through
 * EnvExecutor, so it only acts on the client; the player's reply comes back as
 * ChooseElementPayload.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: open the element picker. */
public record OpenElementPayload() implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:open_element", sent server to client.
     */
    public static final Type<OpenElementPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "open_element"));
    /**
     * No bytes are carried; the packet's whole meaning is its channel id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenElementPayload> CODEC =
            StreamCodec.unit(new OpenElementPayload());

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
