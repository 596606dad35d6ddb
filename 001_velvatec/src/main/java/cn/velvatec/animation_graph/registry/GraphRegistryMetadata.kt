package cn.velvatec.animation_graph.registry

import net.minecraft.resources.ResourceLocation

/**
 * Where each registered graph definition came from, and which source a pack graph replaced when
 * it took over an id that another source had already registered.
 */
object GraphRegistryMetadata {
    /**
     * A pack source records both the pack and the module whose files the graph came from.
     */
    sealed interface GraphSource {
        /** Loaded from [packId]'s files of the pack module [moduleId]. */
        data class Pack(val packId: String, val moduleId: String) : GraphSource

        /** Registered by the mod itself. */
        data object Vanilla : GraphSource
    }

    data class Snapshot(
        val sources: Map<ResourceLocation, GraphSource>,
        val overrides: Map<ResourceLocation, GraphSource>,
    )

    /**
     * Readers take the snapshot without a lock. Writers replace the whole snapshot under the
     * object's lock, so a reader sees either all of the old sources and overrides or all of the
     * new ones.
     */
    @Volatile
    private var currentSnapshot = Snapshot(emptyMap(), emptyMap())

    fun snapshot(): Snapshot = currentSnapshot

    /** Sources that pack graphs replaced, by graph id. */
    val overrides: Map<ResourceLocation, GraphSource>
        get() = currentSnapshot.overrides

    fun getSource(id: ResourceLocation): GraphSource? = currentSnapshot.sources[id]

    fun isOverridden(id: ResourceLocation): Boolean = id in currentSnapshot.overrides

    fun getPackGraphIds(): Set<ResourceLocation> =
        currentSnapshot.sources.filterValues { it is GraphSource.Pack }.keys.toSet()

    /**
     * Replaces every pack source with [packSources]; sources of other kinds stay, and one that a
     * pack graph now shadows is recorded as overridden.
     */
    @Synchronized
    fun replacePackSnapshot(packSources: Map<ResourceLocation, GraphSource.Pack>) {
        // Overrides are worked out against non-pack sources only. A pack graph that takes an id
        // from another pack is never recorded as an override, and overrides from the previous
        // snapshot are dropped.
        val others = currentSnapshot.sources.filterValues { it !is GraphSource.Pack }
        val sources = LinkedHashMap<ResourceLocation, GraphSource>(others)
        // A pack source replaces a non-pack source under the same id. Iteration order is the
        // non-pack ids first, then the pack ids in the order given.
        sources.putAll(packSources)
        val overrides = packSources.keys.mapNotNull { id -> others[id]?.let { id to it } }.toMap()
        currentSnapshot = Snapshot(sources, overrides)
    }
}
