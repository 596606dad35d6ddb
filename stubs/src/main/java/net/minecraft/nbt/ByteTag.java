// Stand-in for Minecraft (the host, not served here): an NBT byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    private final byte data;

    ByteTag(byte data) { this.data = data; }

    /**
     * Builds a new tag on each call, unlike Minecraft, which hands out one of 256 cached tags;
     * equals still holds, identity does not.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeByte(data); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }

    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }

    @Override public boolean equals(Object other) { return this == other || other instanceof ByteTag tag && data == tag.data; }
    @Override public int hashCode() { return Byte.hashCode(data); }
    @Override public String toString() { return data + "b"; }
}
