// Stand-in for Minecraft (the host, not served here): id to value lookups for enums.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public class ByIdMap {
    @SuppressWarnings("unchecked")
    public static <T> IntFunction<T> continuous(ToIntFunction<T> keyExtractor, T[] values, OutOfBoundsStrategy strategy) {
        Object[] byId = new Object[values.length];
        // No gap check, unlike the game: an unused id yields null.
        for (T value : values) byId[keyExtractor.applyAsInt(value)] = value;
        return id -> switch (strategy) {
            case ZERO -> (T) byId[id >= 0 && id < byId.length ? id : 0];
            case WRAP -> (T) byId[Math.floorMod(id, byId.length)];
            case CLAMP -> (T) byId[Math.max(0, Math.min(id, byId.length - 1))];
        };
    }

    public enum OutOfBoundsStrategy { ZERO, WRAP, CLAMP }
}
