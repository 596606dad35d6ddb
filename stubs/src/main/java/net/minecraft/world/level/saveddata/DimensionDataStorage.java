// Stand-in for Minecraft (the host, not served here): a level's saved data, by name (kept in memory).
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) { return (T) cache.get(name); }

    public void set(String name, SavedData data) { cache.put(name, data); }
}
