/*
 * Reports how many ticks remain on the cooldown of one skill, which is named by its string id.
 */
package dev.torvalia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The remaining cooldown, in ticks, for one skill.
 */
public record SkillCooldownPayload(String skillId, int ticks) implements CustomPacketPayload {
    public static final Type<SkillCooldownPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "skill_cooldown"));

    /**
     * The skill id is written as a VarInt byte length followed by its UTF-8 bytes, then ticks as a
     * VAR_INT. The receiver reads them back in the same order into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillCooldownPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SkillCooldownPayload::skillId,
                    ByteBufCodecs.VAR_INT, SkillCooldownPayload::ticks,
                    SkillCooldownPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
