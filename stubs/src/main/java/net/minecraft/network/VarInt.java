// Stand-in for Minecraft (the host, not served here): a 32-bit int written in 1 to 5 bytes, seven bits a
// byte, low bits first, the high bit of each byte telling that another byte follows.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {}

    public static int getByteSize(int value) {
        for (int size = 1; size < MAX_VARINT_SIZE; size++) {
            if ((value & -1 << size * 7) == 0) return size;
        }
        return MAX_VARINT_SIZE;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int size = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 0x7F) << size++ * 7;
            if (size > MAX_VARINT_SIZE) throw new RuntimeException("VarInt too big");
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }
}
