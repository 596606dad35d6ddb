/*
 * Holds at most one sliced search per entity id and advances each search by a bounded number of
 * iterations per tick. Calling register again for the same entity replaces its earlier search.
 * tick drops searches that the caller rejects or that have completed, and steps the rest. Entries
 * are removed only after the pass over the map ends.
 */
package cn.velvatec.npc.ai.navigation.request

import cn.velvatec.npc.ai.navigation.planning.SlicedPathPlanner
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PathRequestScheduler(
    private val slicedPlanner: SlicedPathPlanner,
) {
    data class ActiveSearch(
        val requestId: UUID,
        val state: SlicedPathPlanner.SlicedSearchState,
        val maxIterationsPerTick: Int,
    )

    private val activeSearches = ConcurrentHashMap<UUID, ActiveSearch>()

    fun register(entityId: UUID, requestId: UUID, state: SlicedPathPlanner.SlicedSearchState, maxIterationsPerTick: Int) {
        activeSearches[entityId] = ActiveSearch(requestId, state, maxIterationsPerTick)
    }

    fun remove(entityId: UUID): ActiveSearch? {
        return activeSearches.remove(entityId)
    }

    fun get(entityId: UUID): ActiveSearch? {
        return activeSearches[entityId]
    }

    fun tick(shouldSkip: (UUID, UUID) -> Boolean) {
        val completed = mutableListOf<UUID>()
        activeSearches.forEach { (entityId, active) ->
            if (shouldSkip(entityId, active.requestId)) {
                completed.add(entityId)
                return@forEach
            }
            // A search that completes inside updateSliced is only removed on the following tick.
            if (active.state.isCompleted) {
                completed.add(entityId)
                return@forEach
            }
            slicedPlanner.updateSliced(active.state, active.maxIterationsPerTick)
        }
        completed.forEach { activeSearches.remove(it) }
    }
}
