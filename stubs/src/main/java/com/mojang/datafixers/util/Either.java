// Stand-in for Mojang's DataFixerUpper (not served here): a value that is either a left or a right one.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}

    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }

    public abstract <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight);
    public abstract Optional<L> left();
    public abstract Optional<R> right();

    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> onLeft, Function<? super R, ? extends D> onRight) {
        return map(l -> Either.<C, D>left(onLeft.apply(l)), r -> Either.<C, D>right(onRight.apply(r)));
    }

    public <T> Either<T, R> mapLeft(Function<? super L, ? extends T> function) {
        return map(l -> Either.<T, R>left(function.apply(l)), Either::right);
    }

    public <T> Either<L, T> mapRight(Function<? super R, ? extends T> function) {
        return map(Either::left, r -> Either.<L, T>right(function.apply(r)));
    }

    /**
     * In this stub flatMap maps the right value and passes a left through; DataFixerUpper's
     * Either.flatMap maps the left value and passes a right through.
     */
    public <R2> Either<L, R2> flatMap(Function<R, Either<L, R2>> function) {
        return map(Either::left, function);
    }

    public Either<R, L> swap() { return map(Either::right, Either::left); }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left().ifPresent(consumer);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        right().ifPresent(consumer);
        return this;
    }

    public L orThrow() {
        return map(l -> l, r -> {
            if (r instanceof Throwable t) throw new RuntimeException(t);
            throw new RuntimeException(String.valueOf(r));
        });
    }

    @SuppressWarnings("unchecked")
    public static <U> U unwrap(Either<? extends U, ? extends U> either) {
        return ((Either<U, U>) either).map(Function.identity(), Function.identity());
    }

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;
        Left(L value) { this.value = value; }
        @Override public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) { return onLeft.apply(value); }
        @Override public Optional<L> left() { return Optional.ofNullable(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> other && Objects.equals(value, other.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;
        Right(R value) { this.value = value; }
        @Override public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) { return onRight.apply(value); }
        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.ofNullable(value); }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> other && Objects.equals(value, other.value); }
        @Override public int hashCode() { return Objects.hashCode(value) * 31; }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
