// Stand-in for Minecraft's ByteBufCodecs: the basic codecs the payloads are built from.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };

    StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override
        public Double decode(ByteBuf buf) {
            return buf.readDouble();
        }

        @Override
        public void encode(ByteBuf buf, Double value) {
            buf.writeDouble(value);
        }
    };

    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            return friendly(buf).readVarInt();
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            friendly(buf).writeVarInt(value);
        }
    };

    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buf) {
            return friendly(buf).readUtf();
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            friendly(buf).writeUtf(value);
        }
    };

    /** A VarInt count, then each element with the element codec. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buf) {
                int count = friendly(buf).readVarInt();
                // The check against the bytes left and the IllegalStateException belong to this
                // stub only; Minecraft's list() with no size argument caps the count at
                // Integer.MAX_VALUE and reports a larger count with a DecoderException.
                if (count < 0 || count > buf.readableBytes()) throw new IllegalStateException("Bad list size " + count);
                List<V> out = new ArrayList<>(count);
                for (int i = 0; i < count; i++) out.add(element.decode(buf));
                return out;
            }

            @Override
            public void encode(B buf, List<V> value) {
                friendly(buf).writeVarInt(value.size());
                for (V v : value) element.encode(buf, v);
            }
        };
    }

    /** The VarInt and string encodings live on RegistryFriendlyByteBuf. */
    private static RegistryFriendlyByteBuf friendly(ByteBuf buf) {
        return buf instanceof RegistryFriendlyByteBuf f ? f : new RegistryFriendlyByteBuf(buf);
    }
}
