/*
 * Carries one roster order from client to server as three var-ints: the action kind and two
 * integer arguments.
 */
package dev.torvalia.echo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C2S: a single roster order; kind selects the action, a and b are its arguments. */
public record EchoOrderPayload(int kind, int a, int b) implements CustomPacketPayload {
    public static final Type<EchoOrderPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("torvalia", "echo_order"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EchoOrderPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public EchoOrderPayload decode(RegistryFriendlyByteBuf buf) {
                    // `a` travels +1-biased so -1 encodes as 0.
                    return new EchoOrderPayload(buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt());
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, EchoOrderPayload p) {
                    buf.writeVarInt(p.kind);
                    // Worked example: a = -1 writes 0 and decode reads 0 - 1 = -1, while a = 2
                    // writes 3. Kind and b are sent unbiased, so a negative value in either would
                    // take five bytes as a var-int.
                    buf.writeVarInt(p.a + 1);
                    buf.writeVarInt(p.b);
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
