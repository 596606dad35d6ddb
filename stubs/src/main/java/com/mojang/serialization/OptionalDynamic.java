// Stand-in for Mojang's DataFixerUpper serialization (not served here): a looked-up child of a Dynamic
// that may be missing.
package com.mojang.serialization;

import java.util.Optional;

public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final DataResult<Dynamic<T>> delegate;

    public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) {
        this.ops = ops;
        this.delegate = delegate;
    }

    public DataResult<Dynamic<T>> get() { return delegate; }
    public Optional<Dynamic<T>> result() { return delegate.result(); }
    public Dynamic<T> orElseEmptyMap() { return result().orElseGet(() -> new Dynamic<>(ops, ops.emptyMap())); }
    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, delegate.flatMap(dynamic -> dynamic.get(key).get()));
    }
    public DataResult<String> asString() { return delegate.flatMap(Dynamic::asString); }
    public String asString(String defaultValue) { return asString().result().orElse(defaultValue); }
    public DataResult<Number> asNumber() { return delegate.flatMap(Dynamic::asNumber); }
    public int asInt(int defaultValue) { return asNumber().result().map(Number::intValue).orElse(defaultValue); }
    public long asLong(long defaultValue) { return asNumber().result().map(Number::longValue).orElse(defaultValue); }
    public float asFloat(float defaultValue) { return asNumber().result().map(Number::floatValue).orElse(defaultValue); }
    public double asDouble(double defaultValue) { return asNumber().result().map(Number::doubleValue).orElse(defaultValue); }
    public boolean asBoolean(boolean defaultValue) { return result().map(d -> d.asBoolean(defaultValue)).orElse(defaultValue); }
    public <A> DataResult<A> read(Decoder<? extends A> decoder) { return delegate.flatMap(dynamic -> dynamic.read(decoder)); }
}
