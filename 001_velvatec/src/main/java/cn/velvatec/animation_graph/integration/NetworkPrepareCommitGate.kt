/*
 * Decides whether a prepared network change may commit. The token must be unused and carry a
 * sequence above the last committed one. It must match the current graph, definition, entity and
 * level by reference, the graph id by equality, and the current tick exactly. Only then is its
 * sequence recorded.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation

internal class NetworkPrepareCommitGate {
    private var lastCommittedSequence = 0L

    fun accept(
        token: NetworkPrepareLifecycleToken,
        currentGraphIdentity: Any?,
        currentGraphDefinitionIdentity: Any?,
        currentGraphId: ResourceLocation?,
        currentEntityIdentity: Any?,
        currentLevelIdentity: Any?,
        currentGameTick: Long?,
    ): Boolean {
        // The token is consumed first, so it is spent even when a later check rejects it.
        if (!token.consumeOnce()) return false
        if (token.sequence <= lastCommittedSequence) return false
        if (currentGraphIdentity !== token.graphIdentity) return false
        if (currentGraphDefinitionIdentity !== token.graphDefinitionIdentity) return false
        if (currentGraphId != token.graphId) return false
        if (currentEntityIdentity !== token.entityIdentity) return false
        if (currentLevelIdentity !== token.levelIdentity) return false
        val currentPreparedGameTick = token.preparedGameTick
        if (currentGameTick == null || currentGameTick != currentPreparedGameTick) return false
        lastCommittedSequence = token.sequence
        return true
    }
}
