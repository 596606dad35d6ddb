package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionSlotConfiguration

/** The weight one playback instance contributes to its slot group's pose. */
data class ActionSlotInstanceWeight(
    val instanceId: PlaybackInstanceId,
    val weight: Double,
)

/**
 * Weights of a slot group for one evaluation: [weights] for the whole pose, [boneWeights] for the
 * bones that carry their own weight, and the outgoing instances whose fade has ended.
 */
data class ActionSlotGroupEvaluation(
    val weights: List<ActionSlotInstanceWeight>,
    val boneWeights: Map<String, List<ActionSlotInstanceWeight>>,
    val retiredInstanceIds: Set<PlaybackInstanceId>,
)

/**
 * Outcome of putting an instance into a slot: the instance it displaced, now fading out, and
 * instances that are dropped at once. A completed or already displaced instance is not accepted.
 */
data class ActionSlotReplacement(
    val accepted: Boolean,
    val outgoingInstanceIds: Set<PlaybackInstanceId>,
    val retiredInstanceIds: Set<PlaybackInstanceId>,
)

/** Outcome of completing an instance: the outgoing instances that were fading out under it. */
data class ActionSlotCompletion(
    val instanceId: PlaybackInstanceId,
    val retiredOutgoingInstanceIds: Set<PlaybackInstanceId>,
)

/**
 * Tracks, per slot group of [configuration], the instance playing in it and the instances it
 * displaced, which keep fading out underneath until the incoming one covers them.
 */
class ActionSlotRuntime(val configuration: ActionSlotConfiguration) {
    private class Outgoing(val instanceId: PlaybackInstanceId, val weight: Double)

    private class GroupState {
        var incoming: PlaybackInstanceId? = null
        var incomingWeight: Double = 0.0
        // Newest first.
        val outgoing = ArrayList<Outgoing>()
    }

    private val groups = LinkedHashMap<String, GroupState>()
    private val completed = LinkedHashSet<PlaybackInstanceId>()

    fun replace(slotId: String, instanceId: PlaybackInstanceId): ActionSlotReplacement {
        val groupId = configuration.runtimeGroupForSlot(slotId)?.id
            ?: return ActionSlotReplacement(false, emptySet(), emptySet())
        val state = groups.getOrPut(groupId, ::GroupState)
        if (state.incoming == instanceId) {
            return ActionSlotReplacement(true, emptySet(), emptySet())
        }
        if (instanceId in completed || groups.values.any { group -> group.outgoing.any { it.instanceId == instanceId } }) {
            return ActionSlotReplacement(false, emptySet(), emptySet())
        }
        val retired = LinkedHashSet<PlaybackInstanceId>()
        val previous = state.incoming
        val outgoing = LinkedHashSet<PlaybackInstanceId>()
        if (previous != null) {
            if (state.incomingWeight > WEIGHT_EPSILON) {
                state.outgoing.add(0, Outgoing(previous, state.incomingWeight))
                outgoing += previous
            } else {
                // Displaced before it gained any weight: there is nothing to fade out.
                retired += previous
            }
        }
        state.incoming = instanceId
        state.incomingWeight = 0.0
        return ActionSlotReplacement(true, outgoing, retired)
    }

    /**
     * Ends the instance. When it was the one playing in its group, the instances fading out under
     * it are retired with it; null when the runtime does not know the instance.
     */
    fun complete(instanceId: PlaybackInstanceId): ActionSlotCompletion? {
        for (state in groups.values) {
            if (state.incoming == instanceId) {
                val retired = state.outgoing.mapTo(LinkedHashSet()) { it.instanceId }
                state.outgoing.clear()
                state.incoming = null
                state.incomingWeight = 0.0
                completed += instanceId
                return ActionSlotCompletion(instanceId, retired)
            }
            if (state.outgoing.removeIf { it.instanceId == instanceId }) {
                completed += instanceId
                return ActionSlotCompletion(instanceId, emptySet())
            }
        }
        return null
    }

    /**
     * The incoming instance takes [globalWeight] (per bone, [boneWeights]); each outgoing instance,
     * newest first, takes what is left up to the weight it had when it was displaced. An outgoing
     * instance left with no weight has finished fading out and is retired.
     */
    fun evaluate(
        groupId: String,
        globalWeight: Double,
        boneWeights: Map<String, Double>,
    ): ActionSlotGroupEvaluation {
        val state = groups[groupId]
            ?: return ActionSlotGroupEvaluation(emptyList(), emptyMap(), emptySet())
        val incomingWeight = globalWeight.takeIf(Double::isFinite)?.coerceIn(0.0, 1.0) ?: 0.0
        state.incomingWeight = incomingWeight
        val weights = distribute(state, incomingWeight)
        val retired = state.outgoing
            .filter { outgoing -> weights.none { it.instanceId == outgoing.instanceId && it.weight > WEIGHT_EPSILON } }
            .mapTo(LinkedHashSet()) { it.instanceId }
        state.outgoing.removeIf { it.instanceId in retired }
        val boneEvaluation = boneWeights.mapValues { (_, weight) ->
            distribute(state, weight.takeIf(Double::isFinite)?.coerceIn(0.0, 1.0) ?: 0.0)
        }
        return ActionSlotGroupEvaluation(
            weights = weights.filter { it.instanceId !in retired },
            boneWeights = boneEvaluation,
            retiredInstanceIds = retired,
        )
    }

    private fun distribute(state: GroupState, incomingWeight: Double): List<ActionSlotInstanceWeight> {
        val result = ArrayList<ActionSlotInstanceWeight>()
        state.incoming?.let { result += ActionSlotInstanceWeight(it, incomingWeight) }
        var remaining = 1.0 - incomingWeight
        state.outgoing.forEach { outgoing ->
            val weight = minOf(outgoing.weight, remaining).coerceAtLeast(0.0)
            result += ActionSlotInstanceWeight(outgoing.instanceId, weight)
            remaining -= weight
        }
        return result
    }

    private companion object {
        const val WEIGHT_EPSILON = 0.0001
    }
}
