// Stand-in for Mojang's DataFixerUpper serialization (not served here): the outcome of an encode or decode,
// either a value or an error message (an error may still carry a partial value).
package com.mojang.serialization;


import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> resultOrPartial();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> setPartial(Supplier<R> partial);

    DataResult<R> promotePartial(Consumer<String> onError);

    <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E;

    <E extends Throwable> R getPartialOrThrow(Function<String, E> exceptionSupplier) throws E;

    default DataResult<R> setPartial(R partial) {
        return setPartial(() -> partial);
    }

    default boolean isSuccess() { return this instanceof Success; }

    default boolean isError() { return this instanceof Error; }

    default boolean hasResultOrPartial() { return resultOrPartial().isPresent(); }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> error) onError.accept(error.message());
        return resultOrPartial();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default R orElse(R other) { return result().orElse(other); }

    default R orElseGet(Supplier<? extends R> other) { return result().isPresent() ? result().get() : other.get(); }

    default R orElseGet(Consumer<String> onError, R other) {
        if (this instanceof Error<R> error) onError.accept(error.message());
        return orElse(other);
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        result().ifPresent(consumer);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    default <T> T mapOrElse(Function<? super R, ? extends T> onSuccess, Function<? super Error<R>, ? extends T> onError) {
        return this instanceof Error<R> error ? onError.apply(error) : onSuccess.apply(result().orElse(null));
    }

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        if (this instanceof Success<R> a && second instanceof Success<R2> b) {
            return success(function.apply(a.value(), b.value()));
        }
        Supplier<String> message = () -> {
            StringBuilder text = new StringBuilder();
            if (this instanceof Error<R> e) text.append(e.message());
            if (second instanceof Error<R2> e) text.append(text.length() > 0 ? "; " : "").append(e.message());
            return text.toString();
        };
        Optional<R> first = resultOrPartial();
        Optional<R2> other = second.resultOrPartial();
        if (first.isPresent() && other.isPresent()) {
            return error(message, function.apply(first.get(), other.get()));
        }
        return error(message);
    }

    /**
     * The same as apply2 here; in DataFixerUpper this variant also marks the combined result's
     * lifecycle as stable, which this stub cannot do since it keeps no lifecycle.
     */
    default <R2, S> DataResult<S> apply2stable(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return apply2(function, second);
    }

    static <K, V> Function<K, DataResult<V>> partialGet(Function<K, V> getter, Supplier<String> errorPrefix) {
        return key -> {
            V value = getter.apply(key);
            return value != null ? success(value) : error(() -> errorPrefix.get() + key);
        };
    }

    /**
     * Holds only the value; in DataFixerUpper a success also carries a Lifecycle, which this stub
     * drops, so no result here reports or combines lifecycles.
     */
    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.ofNullable(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Success<>(function.apply(value)); }
        @Override public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return function.apply(value); }
        @Override public DataResult<R> mapError(UnaryOperator<String> function) { return this; }
        @Override public DataResult<R> setPartial(Supplier<R> partial) { return this; }
        @Override public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) { return value; }
        @Override public <E extends Throwable> R getPartialOrThrow(Function<String, E> exceptionSupplier) { return value; }
        @Override public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    /**
     * Holds only the lazy message and the optional partial value, without the Lifecycle component
     * that DataFixerUpper's error record has; message() runs the supplier again on each call.
     */
    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }

        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public Optional<R> resultOrPartial() { return partialValue; }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = function.apply(partialValue.get());
            if (next instanceof Error<T> nextError) {
                return new Error<>(() -> message() + "; " + nextError.message(), nextError.partialValue());
            }
            return new Error<>(messageSupplier, next.result());
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(Supplier<R> partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial.get()));
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
            throw exceptionSupplier.apply(message());
        }

        @Override
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exceptionSupplier) throws E {
            if (partialValue.isPresent()) return partialValue.get();
            throw exceptionSupplier.apply(message());
        }

        @Override public String toString() { return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]"; }
    }
}
