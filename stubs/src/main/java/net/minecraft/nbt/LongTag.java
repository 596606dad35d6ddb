// Stand-in for Minecraft (the host, not served here): an NBT long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) { this.data = data; }

    /**
     * Builds a new tag on each call, unlike Minecraft, which returns cached tags for values from
     * -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeLong(data); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }

    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }

    @Override public boolean equals(Object other) { return this == other || other instanceof LongTag tag && data == tag.data; }
    @Override public int hashCode() { return Long.hashCode(data); }
    @Override public String toString() { return data + "L"; }
}
