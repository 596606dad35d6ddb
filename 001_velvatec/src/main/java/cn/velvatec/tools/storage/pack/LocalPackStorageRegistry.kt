/*
 * Caches one LocalPackStorage per sanitized pack id, so raw ids that sanitize alike share one
 * instance. computeIfAbsent builds each entry once, even under concurrent calls.
 */
package cn.velvatec.tools.storage.pack

import java.util.concurrent.ConcurrentHashMap

object LocalPackStorageRegistry {
    private val storages = ConcurrentHashMap<String, LocalPackStorage>()

    fun storage(packId: String = "default"): LocalPackStorage {
        val safePackId = LocalPackRoots.safePackId(packId)
        return storages.computeIfAbsent(safePackId) { LocalPackStorage(it) }
    }

    fun defaultStorage(): LocalPackStorage = storage("default")

    fun clearForTests() {
        storages.clear()
    }
}
