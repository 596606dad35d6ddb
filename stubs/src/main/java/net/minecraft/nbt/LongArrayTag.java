// Stand-in for Minecraft (the host, not served here): an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    /**
     * Minecraft names this getAsLongArray; it too returns the backing array.
     */
    public long[] getAsArray() { return data; }

    public int size() { return data.length; }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public boolean equals(Object other) { return this == other || other instanceof LongArrayTag tag && Arrays.equals(data, tag.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            if (i != 0) builder.append(',');
            builder.append(data[i]).append("L");
        }
        return builder.append(']').toString();
    }
}
