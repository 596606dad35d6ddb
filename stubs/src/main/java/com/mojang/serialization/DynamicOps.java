// Stand-in for Mojang's DataFixerUpper serialization (not served here): how to build and read values
// of one data format (JSON, NBT, ...), which codecs use to stay format-neutral.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    T remove(T input, String key);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToMap(T map, T key, T value);

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> MapLike.forEntries(entries, this));
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(stream -> {
            // Collects the stream eagerly so the returned consumer can be run more than once;
            // DataFixerUpper hands back the stream's forEach, which works only once.
            List<T> items = stream.collect(Collectors.toList());
            return consumer -> items.forEach(consumer);
        });
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        // DataFixerUpper has no such shortcut and folds every value through the single-value
        // mergeToList, starting from the given list; here an empty() list is built with createList
        // at once, so that per-item merge is never called.
        if (list.equals(empty())) return DataResult.success(createList(values.stream()));
        DataResult<T> result = DataResult.success(list);
        for (T value : values) result = result.flatMap(current -> mergeToList(current, value));
        return result;
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        return mergeToMap(map, values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        return mergeToMap(map, values.entries());
    }

    default DataResult<T> mergeToMap(T map, Stream<Pair<T, T>> values) {
        // Starts from emptyMap() when the target equals empty(); DataFixerUpper starts the fold
        // from the given map as it is.
        DataResult<T> result = DataResult.success(map.equals(empty()) ? emptyMap() : map);
        for (Pair<T, T> entry : (Iterable<Pair<T, T>>) values::iterator) {
            result = result.flatMap(current -> mergeToMap(current, entry.getFirst(), entry.getSecond()));
        }
        return result;
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!prefix.equals(empty())) {
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.<T>error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default T update(T input, String key, Function<T, T> function) {
        return get(input, key).map(value -> set(input, key, function.apply(value))).result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }

    default boolean compressMaps() { return false; }

    /** Converts a map of this format into another format, key by key. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        Map<U, U> converted = new LinkedHashMap<>();
        getMapValues(input).result().ifPresent(entries -> entries.forEach(e ->
            converted.put(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
        return outOps.createMap(converted);
    }

    /** Converts a list of this format into another format, item by item. */
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        List<U> converted = new ArrayList<>();
        getStream(input).result().ifPresent(items -> items.forEach(item -> converted.add(convertTo(outOps, item))));
        return outOps.createList(converted.stream());
    }
}
