/*
 * Caches the sorted, deduplicated parameter names of all graphs in GraphRegistry. markUpdated
 * drops the cache, and the next read of entries rebuilds it.
 */
package cn.velvatec.animation_graph.variable.dictionary

import cn.velvatec.animation_graph.registry.GraphRegistry

/** The parameter names declared by the registered graphs, rebuilt after [markUpdated]. */
object GraphParameterDictionary : PropertyDictionary {
    override val id = "GraphParameterDictionary"

    @Volatile
    private var cachedEntries: List<String>? = null

    override val entries: List<String>
        get() = cachedEntries ?: run {
            refresh()
            cachedEntries.orEmpty()
        }

    /**
     * Ids that no longer resolve are skipped by mapNotNull. A name shared by two graphs appears
     * once, and each rebuild fires a second DictionaryUpdated event.
     */
    override fun refresh() {
        cachedEntries = GraphRegistry.getAllGraphIds()
            .mapNotNull(GraphRegistry::get)
            .flatMap { it.parameters.keys }
            .distinct()
            .sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    fun markUpdated() {
        cachedEntries = null
        DictionaryRegistry.notifyUpdated(id)
    }
}
