package cn.velvatec.tools.storage.animation_graph

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation

/**
 * Graphs a player created or copied while editing an owner graph, kept as temporary until the
 * owner is saved. Saving the owner confirms them; rolling the owner back hands them out for
 * deletion. Entries are grouped by player and by owner graph.
 */
object AnimationGraphTemporaryFiles {
    private val staged = ConcurrentHashMap<UUID, MutableMap<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>>()

    fun stage(player: UUID, sources: List<AnimationGraphFileStore.AnimationGraphSource>) {
        if (sources.isEmpty()) return
        // The player's map is created atomically; after that, its own lock guards every change.
        val entries = staged.computeIfAbsent(player) { linkedMapOf() }
        synchronized(entries) { sources.forEach { entries[it.graphId] = it } }
    }

    /** The owner was saved: its graphs stop being temporary for this player. */
    fun confirmOwner(player: UUID, ownerGraphId: ResourceLocation) {
        // Removes the entries the same way as rollback but drops the returned graphs, so their
        // files stay.
        take(player, ownerGraphId)
    }

    /** The owner's edit was abandoned: returns the graphs to delete and forgets them. */
    fun rollbackOwner(player: UUID, ownerGraphId: ResourceLocation): List<AnimationGraphFileStore.AnimationGraphSource> =
        take(player, ownerGraphId)

    private fun take(player: UUID, ownerGraphId: ResourceLocation): List<AnimationGraphFileStore.AnimationGraphSource> {
        val entries = staged[player] ?: return emptyList()
        // The given id goes through ownerGraphId like every staged entry, so both sides are
        // compared as owners.
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        return synchronized(entries) {
            val owned = entries.values.filter { AnimationGraphFileStore.ownerGraphId(it.graphId) == owner }
            owned.forEach { entries.remove(it.graphId) }
            // The two-argument remove drops the player only while the player still maps to this
            // map.
            if (entries.isEmpty()) staged.remove(player, entries)
            owned
        }
    }
}
