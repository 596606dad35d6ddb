// Stand-in for Minecraft (the host, not served here): an NBT int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) { this.data = data; }

    /**
     * Builds a new tag on each call, unlike Minecraft, which returns cached tags for values from
     * -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeInt(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }

    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }

    @Override public boolean equals(Object other) { return this == other || other instanceof IntTag tag && data == tag.data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
    @Override public String toString() { return data + ""; }
}
