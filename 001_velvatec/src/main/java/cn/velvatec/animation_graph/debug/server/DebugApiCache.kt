/*
 * Memoizes built strings by key in a concurrent map; a freeze switch makes lookups rebuild without
 * storing, and invalidateAll empties the map.
 */
package cn.velvatec.animation_graph.debug.server

import java.util.concurrent.ConcurrentHashMap

class DebugApiCache {
    private val cache = ConcurrentHashMap<String, String>()
    /**
     * Volatile so a freeze set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var frozen = false

    fun getOrPut(key: String, builder: () -> String): String {
        // While frozen, results are built on every call and not stored
        if (frozen) {
            return builder()
        }
        // The lookup and the store are separate steps, so two concurrent misses on one key may
        // both run builder; the later store wins.
        return cache[key] ?: run {
            val value = builder()
            cache[key] = value
            value
        }
    }

    fun invalidateAll() {
        cache.clear()
    }

    fun freeze(enabled: Boolean) {
        frozen = enabled
    }
}
