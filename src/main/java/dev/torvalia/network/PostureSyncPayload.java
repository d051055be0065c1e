/*
 * Syncs one entity's posture value, maximum and stagger flag. The entity is addressed by its
 * numeric entity id, so the payload can describe any entity the receiver knows, not only the
 * player.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Posture value, maximum and stagger state of the entity with the given id.
 */
public record PostureSyncPayload(int entityId, int value, int max, boolean staggered)
        implements CustomPacketPayload {
    public static final Type<PostureSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "posture_sync"));

    /**
     * Writes entityId, value and max as VAR_INTs and staggered as one boolean byte, in record
     * order. For example, (42, 30, 100, true) takes 1 + 1 + 1 + 1 = 4 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PostureSyncPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PostureSyncPayload::entityId,
                    ByteBufCodecs.VAR_INT, PostureSyncPayload::value,
                    ByteBufCodecs.VAR_INT, PostureSyncPayload::max,
                    ByteBufCodecs.BOOL, PostureSyncPayload::staggered,
                    PostureSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
