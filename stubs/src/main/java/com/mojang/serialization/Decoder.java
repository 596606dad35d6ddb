// Stand-in for Mojang's DataFixerUpper serialization (not served here): reads a value from data of some format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default <T> DataResult<Pair<A, T>> decode(Dynamic<T> input) {
        return decode(input.getOps(), input.getValue());
    }
}
