// Stand-in for Minecraft's RegistryFriendlyByteBuf: a Netty ByteBuf with the VarInt and UTF-8 string
// encodings the payload codecs write and read.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    /** Host-facing: reads and writes go through to the given buffer. */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** 7 bits a byte, low bits first, high bit set while more follow (1 to 5 bytes). */
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** VarInt byte count, then the UTF-8 bytes. */
    public void writeUtf(String text) {
        if (text.length() > MAX_STRING_LENGTH) {
            throw new IllegalStateException("String too long (" + text.length() + " > " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING_LENGTH * 3) {
            throw new IllegalStateException("Bad string length " + length);
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("String length " + length + " beyond the " + readableBytes() + " bytes left");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > MAX_STRING_LENGTH) throw new IllegalStateException("String too long (" + text.length() + ")");
        return text;
    }
}
