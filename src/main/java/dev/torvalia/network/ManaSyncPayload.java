/*
 * Server-to-client mana reading, current and maximum, that TorvaliaNetwork routes to
 * ClientSkillData.update, the same store that receives skill cooldowns.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Current and max mana → client HUD. */
public record ManaSyncPayload(int mana, int max) implements CustomPacketPayload
{
    /**
     * Channel id "torvalia:mana_sync", sent server to client.
     */
    public static final Type<ManaSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "mana_sync"));
    /**
     * Both values are VarInts, so mana up to 127 fits in one byte and 200 needs two; a negative
     * value would take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManaSyncPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.VAR_INT, ManaSyncPayload::mana,
                    ByteBufCodecs.VAR_INT, ManaSyncPayload::max, ManaSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
