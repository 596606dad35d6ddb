// Stand-in for Mojang's DataFixerUpper serialization (not served here): encodes a value as some fields of a
// map (a record's fields, one named field, a dispatched type), and reads it back from them.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /**
     * This always gives a plain map builder, whatever ops.compressMaps() says. In DFU a map codec
     * builds a compressed, list-shaped record when the ops compress maps, as JsonOps.COMPRESSED
     * does.
     */
    public <T> RecordBuilder<T> compressedBuilder(DynamicOps<T> ops) { return ops.mapBuilder(); }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // Decoding here always goes through a map, and encoding always builds one, even
                // for ops whose compressMaps() is true; DFU's map codec reads and writes the
                // compressed list form in that case.
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, ops.mapBuilder()).build(prefix);
            }

            @Override public String toString() { return self.toString(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override public String toString() { return self + "[xmapped]"; }
        };
    }

    @SuppressWarnings("unchecked")
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(value -> (DataResult<S>) to.apply(value));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<A> converted = (DataResult<A>) from.apply(input);
                if (converted.result().isEmpty()) return prefix.withErrorsFrom(converted);
                return self.encode(converted.result().get(), ops, prefix);
            }

            @Override public String toString() { return self + "[flatXmapped]"; }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    public MapCodec<A> orElse(A value) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<A> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return self.encode(input, ops, prefix);
            }
        };
    }

    /**
     * stable() and deprecated(since) return this codec unchanged and record no lifecycle, whereas
     * DFU attaches Lifecycle.stable() or Lifecycle.deprecated(since) to the codec's results.
     */
    public MapCodec<A> stable() { return this; }

    public MapCodec<A> deprecated(int since) { return this; }

    // ---- building map codecs ----

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            @Override public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
            @Override public String toString() { return "UnitCodec[" + value.get() + "]"; }
        };
    }

    /** A codec used as a map codec: it must encode to a map, whose fields are merged into the record. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.entries().forEach(entry -> builder.add(entry.getFirst(), entry.getSecond()));
                return builder.build(ops.empty()).flatMap(map -> codec.parse(ops, map));
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> encoded = codec.encodeStart(ops, input);
                DataResult<MapLike<T>> map = encoded.flatMap(ops::getMap);
                if (map.result().isEmpty()) return prefix.withErrorsFrom(map);
                map.result().get().entries().forEach(entry -> prefix.add(entry.getFirst(), entry.getSecond()));
                return prefix;
            }

            @Override public String toString() { return codec + "[mapResult]"; }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            @Override public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = codec.parse(ops, value);
                if (parsed.isError() && lenient) return DataResult.success(Optional.empty());
                return parsed.map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
            }

            @Override public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }

    /** Reads the type under typeKey, then lets that type's map codec read the rest of the same map. */
    @SuppressWarnings("unchecked")
    static <K, V> MapCodec<V> keyDispatch(String typeKey, Codec<K> keyCodec, Function<? super V, ? extends K> type,
                                         Function<? super K, ? extends MapCodec<? extends V>> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return keyCodec.parse(ops, typeValue).flatMap(key -> {
                    MapCodec<? extends V> valueCodec = codec.apply(key);
                    if (valueCodec == null) return DataResult.error(() -> "No codec for type " + key);
                    return ((MapCodec<V>) valueCodec).decode(ops, input);
                });
            }

            @Override
            public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                K key = type.apply(input);
                MapCodec<V> valueCodec = (MapCodec<V>) codec.apply(key);
                if (valueCodec == null) return prefix.withErrorsFrom(DataResult.error(() -> "No codec for type " + key));
                prefix.add(typeKey, keyCodec.encodeStart(ops, key));
                return valueCodec.encode(input, ops, prefix);
            }

            @Override public String toString() { return "KeyDispatchCodec[" + keyCodec + "]"; }
        };
    }
}
