// Stand-in for Mojang's DataFixerUpper serialization (not served here): encodes and decodes one type of
// value to and from any format that has DynamicOps, with the primitive codecs and combinators callers use.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {

    // ---- primitives ----

    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Byte> BYTE = primitive("Byte", (ops, in) -> ops.getNumberValue(in).map(Number::byteValue), DynamicOps::createByte);
    Codec<Short> SHORT = primitive("Short", (ops, in) -> ops.getNumberValue(in).map(Number::shortValue), DynamicOps::createShort);
    Codec<Integer> INT = primitive("Int", (ops, in) -> ops.getNumberValue(in).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive("Long", (ops, in) -> ops.getNumberValue(in).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("Float", (ops, in) -> ops.getNumberValue(in).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("Double", (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<String> STRING = primitive("String", DynamicOps::getStringValue, DynamicOps::createString);

    /** Keeps the data as it is, in whatever format it came. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            if (input.getValue().equals(input.getOps().empty())) return DataResult.success(prefix);
            T value = input.convert(ops).getValue();
            if (prefix.equals(ops.empty())) return DataResult.success(value);
            return ops.getMap(value).flatMap(map -> ops.mergeToMap(prefix, map));
        }

        @Override public String toString() { return "passthrough"; }
    };

    private static <A> Codec<A> primitive(String name, PrimitiveReaderFn<A> reader, PrimitiveWriterFn<A> writer) {
        return new Codec<>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<A> read = (DataResult<A>) reader.read((DynamicOps) ops, input);
                return read.map(value -> Pair.of(value, ops.empty()));
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, (T) writer.write((DynamicOps) ops, input));
            }

            @Override public String toString() { return name; }
        };
    }

    @FunctionalInterface
    interface PrimitiveReaderFn<A> { DataResult<A> read(DynamicOps<Object> ops, Object input); }

    @FunctionalInterface
    interface PrimitiveWriterFn<A> { Object write(DynamicOps<Object> ops, A value); }

    // ---- building codecs ----

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return of(encoder, decoder, "Codec[" + encoder + " " + decoder + "]");
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            @Override public String toString() { return name; }
        };
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            // The supplier's codec is cached in a plain field with no locking, so threads racing
            // on first use may each call the supplier. DataFixerUpper memoizes it through a
            // thread-safe supplier instead.
            private Codec<A> codec;
            private Codec<A> codec() {
                if (codec == null) codec = supplier.get();
                return codec;
            }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return codec().decode(ops, input); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return codec().encode(input, ops, prefix); }
        };
    }

    /**
     * Only the placeholder passed to wrapped reports name from toString, and the returned codec
     * does not. In DataFixerUpper, the recursive codec itself prints as name.
     */
    static <A> Codec<A> recursive(String name, Function<Codec<A>, Codec<A>> wrapped) {
        Codec<A>[] self = new Codec[1];
        self[0] = lazyInitialized(() -> wrapped.apply(new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return self[0].decode(ops, input); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self[0].encode(input, ops, prefix); }
            @Override public String toString() { return name; }
        }));
        return self[0];
    }

    static <A> Codec<List<A>> list(Codec<A> elementCodec) {
        return list(elementCodec, 0, Integer.MAX_VALUE);
    }

    static <A> Codec<List<A>> list(Codec<A> elementCodec, int minSize, int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> items = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> {
                        DataResult<A> decoded = elementCodec.parse(ops, item);
                        decoded.resultOrPartial().ifPresent(items::add);
                        decoded.error().ifPresent(error -> errors.add(error.message()));
                    });
                    List<A> result = Collections.unmodifiableList(items);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors), Pair.of(result, ops.empty()));
                    }
                    if (result.size() < minSize || result.size() > maxSize) {
                        return DataResult.error(() -> "List size " + result.size() + " is outside [" + minSize + ", " + maxSize + "]: " + result);
                    }
                    return DataResult.success(Pair.of(result, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < minSize || input.size() > maxSize) {
                    return DataResult.error(() -> "List size " + input.size() + " is outside [" + minSize + ", " + maxSize + "]: " + input);
                }
                List<T> encoded = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A item : input) {
                    DataResult<T> result = elementCodec.encodeStart(ops, item);
                    result.resultOrPartial().ifPresent(encoded::add);
                    result.error().ifPresent(error -> errors.add(error.message()));
                }
                DataResult<T> merged = ops.mergeToList(prefix, encoded);
                if (errors.isEmpty()) return merged;
                return DataResult.error(() -> String.join("; ", errors), merged.resultOrPartial().orElse(null));
            }

            @Override public String toString() { return "ListCodec[" + elementCodec + "]"; }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> map = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(entry -> {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        key.error().ifPresent(error -> errors.add(error.message()));
                        value.error().ifPresent(error -> errors.add(error.message()));
                        if (key.result().isPresent() && value.resultOrPartial().isPresent()) {
                            if (map.containsKey(key.result().get())) {
                                errors.add("Duplicate entry for key: '" + key.result().get() + "'");
                            } else {
                                map.put(key.result().get(), value.resultOrPartial().get());
                            }
                        }
                    });
                    Map<K, V> result = Collections.unmodifiableMap(map);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors), Pair.of(result, input));
                    }
                    return DataResult.success(Pair.of(result, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((key, value) -> builder.add(keyCodec.encodeStart(ops, key), elementCodec.encodeStart(ops, value)));
                return builder.build(prefix);
            }

            @Override public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]"; }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) return left.map(pair -> pair.mapFirst(Either::left));
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) return right.map(pair -> pair.mapFirst(Either::right));
                if (left.hasResultOrPartial()) return left.map(pair -> pair.mapFirst(Either::left));
                if (right.hasResultOrPartial()) return right.map(pair -> pair.mapFirst(Either::right));
                return DataResult.error(() -> "Failed to parse either. First: " + left.error().get().message()
                    + "; Second: " + right.error().get().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(value -> first.encode(value, ops, prefix), value -> second.encode(value, ops, prefix));
            }

            @Override public String toString() { return "EitherCodec[" + first + ", " + second + "]"; }
        };
    }

    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return either(primary, alternative).xmap(either -> Either.unwrap(either), Either::left);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max
            ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(value -> value >= min && value <= max
            ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(value -> value >= min && value <= max
            ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value));
    }

    // ---- combinators ----

    default Codec<List<A>> listOf() { return list(this); }

    default Codec<List<A>> listOf(int minSize, int maxSize) { return list(this, minSize, maxSize); }

    default Codec<List<A>> sizeLimitedListOf(int maxSize) { return list(this, 0, maxSize); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(pair -> Pair.of(to.apply(pair.getFirst()), pair.getSecond()));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override public String toString() { return self + "[xmapped]"; }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair ->
                    ((DataResult<S>) to.apply(pair.getFirst())).map(value -> Pair.of(value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(value -> self.encode(value, ops, prefix));
            }

            @Override public String toString() { return self + "[flatXmapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, false).xmap(
            value -> value.orElse(defaultValue),
            value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, true);
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, true).xmap(
            value -> value.orElse(defaultValue),
            value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<A> orElse(A value) {
        return orElseGet(() -> value);
    }

    default Codec<A> orElse(Consumer<String> onError, A value) {
        return orElseGet(onError, () -> value);
    }

    default Codec<A> orElseGet(Supplier<? extends A> value) {
        return orElseGet(message -> {}, value);
    }

    default Codec<A> orElseGet(Consumer<String> onError, Supplier<? extends A> value) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                if (result instanceof DataResult.Error<Pair<A, T>> error) {
                    onError.accept(error.message());
                    return DataResult.success(Pair.of(value.get(), input));
                }
                return result;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                DataResult<T> result = self.encode(input, ops, prefix);
                if (result instanceof DataResult.Error<T> error) {
                    onError.accept(error.message());
                    return DataResult.success(prefix);
                }
                return result;
            }
        };
    }

    default Codec<A> promotePartial(Consumer<String> onError) {
        Codec<A> self = this;
        return of(self, new Decoder<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).promotePartial(onError);
            }
        }, self + "[promotePartial]");
    }

    /**
     * In this stub, stable returns this unchanged. DataFixerUpper's stable returns a codec whose
     * results carry a stable lifecycle.
     */
    default Codec<A> stable() { return this; }

    /**
     * The since argument is ignored here and this is returned. The library's version marks results
     * with a deprecated lifecycle for that version.
     */
    default Codec<A> deprecated(int since) { return this; }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    /**
     * This stub does the same as plain dispatch and sets no lifecycle. DataFixerUpper marks the
     * type lookup and codec selection as stable.
     */
    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch(type, codec);
    }

    default <E> MapCodec<E> dispatchMap(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap("type", type, codec);
    }

    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.keyDispatch(typeKey, this, type, codec);
    }
}
