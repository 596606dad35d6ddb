// Stand-in for Minecraft (the host, not served here): a 64-bit long written in 1 to 10 bytes, seven bits a
// byte, low bits first, the high bit of each byte telling that another byte follows.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {}

    public static int getByteSize(long value) {
        for (int size = 1; size < MAX_VARLONG_SIZE; size++) {
            if ((value & -1L << size * 7) == 0L) return size;
        }
        return MAX_VARLONG_SIZE;
    }

    public static long read(ByteBuf buffer) {
        long value = 0L;
        int size = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (long) (current & 0x7F) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) throw new RuntimeException("VarLong too big");
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0L) {
            buffer.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }
}
