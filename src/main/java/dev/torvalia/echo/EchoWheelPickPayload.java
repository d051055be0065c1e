/*
 * Carries the client's answer to the wheel back to the server: the entity id the wheel was opened
 * for and the index of the chosen label. Both are plain VarInts with no offset.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C→S: picked entry {@code choice} from the wheel. */
public record EchoWheelPickPayload(int entityId, int choice) implements CustomPacketPayload {
    public static final Type<EchoWheelPickPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_wheel_pick"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoWheelPickPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoWheelPickPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates arguments left to right, so the first VarInt becomes entityId
                    // and the second becomes choice, matching the order encode writes them.
                    return new EchoWheelPickPayload(buf.readVarInt(), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, EchoWheelPickPayload payload) {
                    buf.writeVarInt(payload.entityId);
                    buf.writeVarInt(payload.choice);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
