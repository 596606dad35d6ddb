// Stand-in for Minecraft (the host, not served here): DynamicOps over NBT tags, so codecs read and
// write NBT. A list of mixed tag types is stored as compounds that each hold the item under "".
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Unlike Minecraft's NbtOps, this stub does not override getByteBuffer, createByteList,
 * getIntStream, createIntList, getLongStream or createLongList, so those take DynamicOps'
 * element-by-element defaults.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER_MARKER = "";

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        switch (input.getId()) {
            case Tag.TAG_END: return outOps.empty();
            case Tag.TAG_BYTE: return outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT: return outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT: return outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG: return outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT: return outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE: return outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING: return outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND: return convertMap(outOps, input);
            default: return convertList(outOps, input);
        }
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        List<Tag> items = itemsOf(list);
        if (items == null) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        items.add(value);
        return DataResult.success(createList(items.stream()));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        List<Tag> items = itemsOf(list);
        if (items == null) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        items.addAll(values);
        return DataResult.success(createList(items.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        result.put(key.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Stream<Pair<Tag, Tag>> values) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag result = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        StringBuilder missed = new StringBuilder();
        values.forEach(entry -> {
            if (entry.getFirst() instanceof StringTag key) {
                result.put(key.getAsString(), entry.getSecond());
            } else {
                missed.append(missed.length() > 0 ? ", " : "").append(entry.getFirst());
            }
        });
        if (missed.length() > 0) return DataResult.error(() -> "some keys are not strings: " + missed, result);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.getAllKeys().stream().map(key -> Pair.of(createString(key), compound.get(key))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override public Tag get(Tag key) { return compound.get(key.getAsString()); }
            @Override public Tag get(String key) { return compound.get(key); }
            @Override public Stream<Pair<Tag, Tag>> entries() {
                return compound.getAllKeys().stream().map(key -> Pair.of(createString(key), compound.get(key)));
            }
            @Override public String toString() { return "MapLike[" + compound + "]"; }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(entry -> result.put(entry.getFirst().getAsString(), entry.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        List<Tag> items = input.getId() == Tag.TAG_END ? null : itemsOf(input);
        if (items == null) return DataResult.error(() -> "Not a list");
        return DataResult.success(items.stream());
    }

    /** Bytes, ints and longs alone become arrays; one tag type becomes a list; mixed types are wrapped. */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> items = input.collect(Collectors.toList());
        if (items.isEmpty()) return new ListTag();
        byte type = items.get(0).getId();
        boolean sameType = items.stream().allMatch(tag -> tag.getId() == type);
        if (sameType && type == Tag.TAG_BYTE) {
            byte[] data = new byte[items.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) items.get(i)).getAsByte();
            return new ByteArrayTag(data);
        }
        if (sameType && type == Tag.TAG_INT) {
            int[] data = new int[items.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) items.get(i)).getAsInt();
            return new IntArrayTag(data);
        }
        if (sameType && type == Tag.TAG_LONG) {
            long[] data = new long[items.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) items.get(i)).getAsLong();
            return new LongArrayTag(data);
        }
        ListTag list = new ListTag();
        for (Tag item : items) {
            if (sameType && !(type == Tag.TAG_COMPOUND && isWrapper((CompoundTag) item))) {
                list.add(item);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_MARKER, item);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag result = compound.copy();
            result.remove(key);
            return result;
        }
        return input;
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains(WRAPPER_MARKER);
    }

    /** A mutable copy of the items of a list or array tag (unwrapping mixed-type items); null if not a list. */
    private static List<Tag> itemsOf(Tag input) {
        List<Tag> items = new ArrayList<>();
        if (input.getId() == Tag.TAG_END) return items;
        if (input instanceof ListTag list) {
            for (Tag item : list) items.add(item instanceof CompoundTag compound && isWrapper(compound) ? compound.get(WRAPPER_MARKER) : item);
        } else if (input instanceof ByteArrayTag array) {
            for (byte value : array.getAsArray()) items.add(ByteTag.valueOf(value));
        } else if (input instanceof IntArrayTag array) {
            for (int value : array.getAsArray()) items.add(IntTag.valueOf(value));
        } else if (input instanceof LongArrayTag array) {
            for (long value : array.getAsArray()) items.add(LongTag.valueOf(value));
        } else {
            return null;
        }
        return items;
    }

    @Override
    public String toString() { return "NBT"; }
}
