// Stand-in for Mojang's DataFixerUpper serialization (not served here): collects the fields of a record
// being encoded and builds them into one map value of the format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    /** Keeps the fields in the order they were added, and the first error met. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<Supplier<String>> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        @Override public DynamicOps<T> ops() { return ops; }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            if (value instanceof DataResult.Error<T> error) errors.add(error.messageSupplier());
            value.resultOrPartial().ifPresent(v -> entries.add(Pair.of(key, v)));
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            if (key instanceof DataResult.Error<T> error) {
                errors.add(error.messageSupplier());
                return this;
            }
            return add(key.result().orElseThrow(), value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result instanceof DataResult.Error<?> error) errors.add(error.messageSupplier());
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // In this stub, build leaves the collected entries and errors in place, so a second
            // build repeats them; DFU's map builder starts empty again after each build.
            DataResult<T> merged = ops.mergeToMap(prefix, entries.stream());
            if (errors.isEmpty()) return merged;
            Supplier<String> message = () -> {
                StringBuilder text = new StringBuilder();
                for (Supplier<String> error : errors) text.append(text.length() > 0 ? "; " : "").append(error.get());
                return text.toString();
            };
            return DataResult.error(message, merged.resultOrPartial().orElse(null));
        }
    }
}
