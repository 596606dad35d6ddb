// Stand-in for Minecraft (the host, not served here): an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    /**
     * Minecraft names this getAsByteArray; there it likewise returns the backing array, not a
     * copy.
     */
    public byte[] getAsArray() { return data; }

    public int size() { return data.length; }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte value : data) output.writeByte(value);
    }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public boolean equals(Object other) { return this == other || other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i != 0) builder.append(',');
            builder.append(data[i]).append("b");
        }
        return builder.append(']').toString();
    }
}
