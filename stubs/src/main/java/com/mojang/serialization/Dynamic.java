// Stand-in for Mojang's DataFixerUpper serialization (not served here): a value of some format together
// with the ops that read it.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (Objects.equals(ops, outOps)) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) { return convert(outOps).getValue(); }

    public <V> Dynamic<V> map(Function<? super T, ? extends V> function, DynamicOps<V> outOps) {
        return new Dynamic<>(outOps, function.apply(value));
    }

    public DataResult<String> asString() { return ops.getStringValue(value); }
    public String asString(String defaultValue) { return asString().result().orElse(defaultValue); }

    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }
    public Number asNumber(Number defaultValue) { return asNumber().result().orElse(defaultValue); }
    public int asInt(int defaultValue) { return asNumber(defaultValue).intValue(); }
    public long asLong(long defaultValue) { return asNumber(defaultValue).longValue(); }
    public float asFloat(float defaultValue) { return asNumber(defaultValue).floatValue(); }
    public double asDouble(double defaultValue) { return asNumber(defaultValue).doubleValue(); }
    public boolean asBoolean(boolean defaultValue) { return ops.getBooleanValue(value).result().orElse(defaultValue); }

    public DataResult<Stream<Dynamic<T>>> asStreamOpt() {
        return ops.getStream(value).map(stream -> stream.map(this::wrap));
    }

    public Stream<Dynamic<T>> asStream() { return asStreamOpt().result().orElseGet(Stream::empty); }

    public <U> List<U> asList(Function<Dynamic<T>, U> function) {
        List<U> items = new ArrayList<>();
        asStream().forEach(item -> items.add(function.apply(item)));
        return items;
    }

    public DataResult<Stream<Pair<Dynamic<T>, Dynamic<T>>>> asMapOpt() {
        return ops.getMapValues(value).map(entries -> entries.map(e -> Pair.of(wrap(e.getFirst()), wrap(e.getSecond()))));
    }

    /**
     * Returns a mutable LinkedHashMap in entry order, where a repeated key keeps its last value,
     * and an empty map when the value is not a map; DataFixerUpper builds an immutable map here
     * instead, which rejects duplicate keys.
     */
    public <K, V> Map<K, V> asMap(Function<Dynamic<T>, K> keyFunction, Function<Dynamic<T>, V> valueFunction) {
        Map<K, V> map = new LinkedHashMap<>();
        asMapOpt().result().ifPresent(entries -> entries.forEach(e ->
            map.put(keyFunction.apply(e.getFirst()), valueFunction.apply(e.getSecond()))));
        return map;
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(this::wrap));
    }

    public DataResult<T> getElement(String key) { return ops.get(value, key); }

    public Optional<Dynamic<T>> getOptional(String key) { return get(key).result(); }

    public Dynamic<T> set(String key, Dynamic<?> element) {
        return wrap(ops.set(value, key, element.cast(ops)));
    }

    public Dynamic<T> remove(String key) { return wrap(ops.remove(value, key)); }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return decoder.parse(ops, value).map(a -> (A) a);
    }

    public <A> DataResult<Pair<A, T>> decode(Decoder<? extends A> decoder) {
        return decoder.decode(ops, value).map(pair -> Pair.of((A) pair.getFirst(), pair.getSecond()));
    }

    public Dynamic<T> createString(String text) { return wrap(ops.createString(text)); }
    public Dynamic<T> createInt(int number) { return wrap(ops.createInt(number)); }
    public Dynamic<T> createDouble(double number) { return wrap(ops.createDouble(number)); }
    public Dynamic<T> createBoolean(boolean flag) { return wrap(ops.createBoolean(flag)); }
    public Dynamic<T> emptyMap() { return wrap(ops.emptyMap()); }
    public Dynamic<T> emptyList() { return wrap(ops.emptyList()); }

    private Dynamic<T> wrap(T other) { return new Dynamic<>(ops, other); }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dynamic<?> dynamic && Objects.equals(ops, dynamic.ops) && Objects.equals(value, dynamic.value);
    }

    @Override
    public int hashCode() { return ops.hashCode() * 31 + Objects.hashCode(value); }

    @Override
    public String toString() { return String.format("%s[%s]", ops, value); }
}
