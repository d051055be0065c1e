/*
 * Carries a request to use the skill bound to one numbered slot.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to use the skill in the given slot. */
public record UseSkillPayload(int slot) implements CustomPacketPayload {
    public static final Type<UseSkillPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "use_skill"));
    /**
     * The slot is the only field and is sent as a VAR_INT, so slots 0 to 127 take one byte. The
     * codec does not check the slot against any range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UseSkillPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, UseSkillPayload::slot,
                    UseSkillPayload::new
            );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
