// Stand-in for Minecraft (the host, not served here): an NBT short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) { this.data = data; }

    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeShort(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }

    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }

    @Override public boolean equals(Object other) { return this == other || other instanceof ShortTag tag && data == tag.data; }
    @Override public int hashCode() { return Short.hashCode(data); }
    @Override public String toString() { return data + "s"; }
}
