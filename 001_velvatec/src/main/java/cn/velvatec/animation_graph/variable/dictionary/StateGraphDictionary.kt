/*
 * Caches the registered graph ids as sorted strings. markUpdated clears the cache and notifies.
 * The next read of entries rebuilds the list through refresh, which notifies again.
 */
package cn.velvatec.animation_graph.variable.dictionary

import cn.velvatec.animation_graph.registry.GraphRegistry

/** The ids of the registered graphs, rebuilt after [markUpdated]. */
object StateGraphDictionary : PropertyDictionary {
    override val id = "StateGraphDictionary"

    @Volatile
    private var cachedEntries: List<String>? = null

    override val entries: List<String>
        get() = cachedEntries ?: run {
            refresh()
            cachedEntries.orEmpty()
        }

    override fun refresh() {
        // The ids are sorted as strings, character by character, not as ResourceLocations.
        cachedEntries = GraphRegistry.getAllGraphIds().map { it.toString() }.sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    fun markUpdated() {
        cachedEntries = null
        DictionaryRegistry.notifyUpdated(id)
    }
}
