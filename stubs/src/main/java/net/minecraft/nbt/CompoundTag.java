// Stand-in for Minecraft (the host, not served here): an NBT compound, named tags by key. Getters give
// the type's default (0, "", an empty compound or list) when the key is missing or holds another type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag tag = entry.getValue();
            output.writeByte(tag.getId());
            if (tag.getId() != TAG_END) {
                output.writeUTF(entry.getKey());
                tag.write(output);
            }
        }
        output.writeByte(TAG_END);
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID getUUID(String key) {
        int[] parts = getIntArray(key);
        if (parts.length != 4) throw new IllegalArgumentException("Could not load UUID from tag " + key + ": expected 4 ints, got " + parts.length);
        return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.size() == 4;
    }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public byte getByte(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsByte() : 0; }
    public short getShort(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsShort() : 0; }
    public int getInt(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsInt() : 0; }
    public long getLong(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsLong() : 0L; }
    public float getFloat(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsFloat() : 0.0F; }
    public double getDouble(String key) { return tags.get(key) instanceof NumericTag tag ? tag.getAsDouble() : 0.0; }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsArray() : new byte[0]; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag tag ? tag.getAsArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag tag ? tag.getAsArray() : new long[0]; }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new HashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    /** Copies the other compound's tags in; compounds under the same key are merged in turn. */
    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag value = other.tags.get(key);
            if (value instanceof CompoundTag compound && tags.get(key) instanceof CompoundTag existing) {
                existing.merge(compound);
            } else {
                put(key, value.copy());
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (String key : tags.keySet().stream().sorted().toList()) {
            if (builder.length() != 1) builder.append(',');
            builder.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return builder.append('}').toString();
    }
}
