package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.GameplayTagsData
import net.minecraft.world.entity.LivingEntity
import java.util.concurrent.ConcurrentHashMap

/**
 * The gameplay tag sources graphs read. The controller reads all of them once per frame into the
 * graph parameters ([withSnapshot]); nodes read that snapshot back ([readSnapshot]).
 */
object GameplayTagsDataSourceRegistry {
    /** Graph parameter holding the frame's merged snapshot. */
    const val SNAPSHOT_PARAMETER = "spark.gameplay_tags.snapshot"

    private val sources = ConcurrentHashMap<String, GameplayTagsDataSource>()

    fun register(sourceId: String, source: GameplayTagsDataSource) {
        // Registering an id again replaces the earlier source.
        sources[sourceId] = source
    }

    /** [parameters] with the merged tags of every source for [entity] added. */
    fun withSnapshot(parameters: Map<String, Any>, entity: LivingEntity?): Map<String, Any> {
        // A source that throws adds empty data instead of failing the frame. ConcurrentHashMap has
        // no fixed iteration order, so first-seen order across sources is not registration order.
        val merged = sources.values.fold(GameplayTagsData()) { acc, source ->
            mergeGameplayTagsData(acc, runCatching { source.read(entity) }.getOrDefault(GameplayTagsData()))
        }
        // Returns a new map, and any snapshot entry already in parameters is overwritten.
        return parameters + (SNAPSHOT_PARAMETER to merged)
    }

    /** The snapshot [withSnapshot] put into the context's parameters; empty when there is none. */
    fun readSnapshot(context: GraphContext): GameplayTagsData =
        context.graphParameters[SNAPSHOT_PARAMETER] as? GameplayTagsData ?: GameplayTagsData()
}

/** Tags and abilities of both, each once, in first-seen order. */
fun mergeGameplayTagsData(first: GameplayTagsData, second: GameplayTagsData): GameplayTagsData {
    // The count keeps the largest claim: first [a, b] with count 3 and second [b] with count 1
    // give [a, b] and count 3.
    val abilities = (first.activeAbilities + second.activeAbilities).distinct()
    return GameplayTagsData(
        tags = (first.tags + second.tags).distinct(),
        activeAbilities = abilities,
        activeAbilityCount = maxOf(abilities.size, first.activeAbilityCount, second.activeAbilityCount)
    )
}
