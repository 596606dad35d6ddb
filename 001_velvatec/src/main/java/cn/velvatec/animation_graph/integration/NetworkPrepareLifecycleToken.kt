/*
 * Records the graph, definition, id, entity, level, tick and sequence at preparation time for the
 * commit gate to compare. consumeOnce returns true only for its first caller, even across threads.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation
import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkPrepareLifecycleToken(
    val graphIdentity: Any,
    val graphDefinitionIdentity: Any,
    val graphId: ResourceLocation,
    val entityIdentity: Any,
    val levelIdentity: Any,
    val preparedGameTick: Long,
    val sequence: Long,
) {
    private val consumed = AtomicBoolean(false)

    fun consumeOnce(): Boolean = consumed.compareAndSet(false, true)
}
