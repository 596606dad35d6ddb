// Stand-in for Minecraft (the host, not served here): an NBT array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    /**
     * Minecraft names this getAsIntArray; it too returns the backing array.
     */
    public int[] getAsArray() { return data; }

    public int size() { return data.length; }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) output.writeInt(value);
    }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public boolean equals(Object other) { return this == other || other instanceof IntArrayTag tag && Arrays.equals(data, tag.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i != 0) builder.append(',');
            builder.append(data[i]).append("");
        }
        return builder.append(']').toString();
    }
}
