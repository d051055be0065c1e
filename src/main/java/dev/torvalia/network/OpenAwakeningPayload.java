/*
 * Empty server-to-client signal; TorvaliaNetwork reacts by calling ClientHooks.openAwakening, and
 * only when running in the client environment.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: open the awakening screen. */
public record OpenAwakeningPayload() implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:open_awakening"; the packet carries no fields.
     */
    public static final Type<OpenAwakeningPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "open_awakening"));
    /**
     * A unit codec writes no bytes and decodes to this one shared instance; because a field-less
     * record equals every other instance, any new OpenAwakeningPayload can be sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAwakeningPayload> CODEC =
            StreamCodec.unit(new OpenAwakeningPayload());

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
