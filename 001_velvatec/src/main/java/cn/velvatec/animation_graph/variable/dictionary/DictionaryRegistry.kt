/*
 * Keeps two maps keyed by id, one of dictionaries registered in code and one of static lists from
 * packs, and joins them on every get into a new StaticDictionary view. Every change fires an event
 * to the listeners at once, on the caller's thread. A listener that throws is logged and the rest
 * still run.
 */
package cn.velvatec.animation_graph.variable.dictionary

import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The dictionaries by id: those registered in code, and the static value lists packs declare.
 * Values packs give for a registered dictionary are added after its own entries.
 */
object DictionaryRegistry {
    private val logger = LoggerFactory.getLogger(DictionaryRegistry::class.java)
    private val dictionaries = ConcurrentHashMap<String, PropertyDictionary>()
    private val staticEntries = ConcurrentHashMap<String, List<String>>()
    private val listeners = CopyOnWriteArrayList<DictionaryChangeListener>()

    /**
     * A second dictionary with the same id replaces the first, yet DictionaryAdded is still fired
     * rather than DictionaryUpdated.
     */
    fun register(dictionary: PropertyDictionary) {
        dictionaries[dictionary.id] = dictionary
        fire(DictionaryChangeEvent.DictionaryAdded(dictionary.id))
    }

    fun unregister(dictionaryId: String) {
        if (dictionaries.remove(dictionaryId) != null) fire(DictionaryChangeEvent.DictionaryRemoved(dictionaryId))
    }

    /**
     * Null only when neither map has the id. For example, registered entries ["b","c"] with static
     * ["a","b"] read as ["b","c","a"].
     */
    fun get(dictionaryId: String): PropertyDictionary? {
        val registered = dictionaries[dictionaryId]
        val static = staticEntries[dictionaryId] ?: return registered
        return StaticDictionary(dictionaryId, registered, static)
    }

    /**
     * The ids of both maps are deduplicated and sorted, so each id yields one dictionary.
     */
    fun getAll(): List<PropertyDictionary> =
        (dictionaries.keys + staticEntries.keys).distinct().sorted().mapNotNull(::get)

    fun notifyUpdated(dictionaryId: String) = fire(DictionaryChangeEvent.DictionaryUpdated(dictionaryId))

    /** Adds [values] to the static entries of [dictionaryId], keeping the first of repeated values. */
    fun registerStaticEntries(dictionaryId: String, values: List<String>) {
        // Computed before the merge, so DictionaryAdded is fired only for an id that neither map
        // knew.
        val added = staticEntries[dictionaryId] == null && dictionaries[dictionaryId] == null
        // Merging old ["a","b"] with new ["b","c","c"] stores ["a","b","c"].
        staticEntries.merge(dictionaryId, values.distinct()) { old, new -> (old + new).distinct() }
        fire(if (added) DictionaryChangeEvent.DictionaryAdded(dictionaryId) else DictionaryChangeEvent.DictionaryUpdated(dictionaryId))
    }

    fun clearStaticEntries() {
        // The ids are copied before clearing so their events can still be fired. An id registered
        // in code stays available with fewer entries and gets Updated; the others get Removed.
        val ids = staticEntries.keys.toList()
        staticEntries.clear()
        ids.forEach { id ->
            fire(if (dictionaries.containsKey(id)) DictionaryChangeEvent.DictionaryUpdated(id) else DictionaryChangeEvent.DictionaryRemoved(id))
        }
    }

    fun addChangeListener(listener: DictionaryChangeListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeChangeListener(listener: DictionaryChangeListener) {
        listeners.remove(listener)
    }

    private fun fire(event: DictionaryChangeEvent) {
        // CopyOnWriteArrayList iterates a snapshot, so a listener added or removed during firing
        // does not change who receives this event.
        listeners.forEach { listener ->
            runCatching { listener.onDictionaryChanged(event) }
                .onFailure { logger.warn("Dictionary listener failed on {}", event, it) }
        }
    }

    private class StaticDictionary(
        override val id: String,
        private val registered: PropertyDictionary?,
        private val values: List<String>,
    ) : PropertyDictionary {
        /**
         * Recomputed on every read, so it reflects the registered dictionary's current entries.
         */
        override val entries: List<String>
            get() = ((registered?.entries ?: emptyList()) + values).distinct()

        /**
         * Only the registered part is refreshed; the static values change only when packs register
         * them again.
         */
        override fun refresh() {
            registered?.refresh()
        }
    }
}
