/*
 * Builds one action-slot group's output from the per-instance samples. compose turns the
 * evaluation's global and per-bone weight lists into (sample, weight) pairs with resolveSources,
 * then blends the pose bone by bone in blendPerBone. It packs the pose and contribution weights
 * into a NodeOutput, along with a rewritten copy of the incoming state. Root motion comes only
 * from the sample stored under the incoming token, and only when that sample authorizes it.
 */
package cn.velvatec.action.graph.composition

import cn.velvatec.action.runtime.playback.ActionSlotGroupEvaluation
import cn.velvatec.action.runtime.playback.ActionSlotInstanceWeight
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData

object ActionSlotPoseComposer {
    fun compose(
        groupId: String,
        incoming: ActiveAnimationData,
        evaluation: ActionSlotGroupEvaluation,
        samples: Map<String, NodeOutput>
    ): NodeOutput {
        val globalSources = resolveSources(samples, evaluation.weights)
        val boneSources = evaluation.boneWeights.mapValues { (_, weights) -> resolveSources(samples, weights) }
        // The sum of the global weights is clamped to [0, 1], so weights of 0.7 and 0.6 report a
        // contribution of 1.0, not 1.3.
        val contributionWeight = globalSources.sumOf { it.second.toDouble() }.toFloat().coerceIn(0f, 1f)
        val pose = blendPerBone(globalSources, boneSources)
        val boneContributionWeights = boneSources.mapValues { (_, sources) ->
            sources.sumOf { it.second.toDouble() }.toFloat().coerceIn(0f, 1f)
        }
        // The slot output replaces the asset name and clears the source. The group id and
        // contribution weight identify it downstream.
        val outputState = incoming.copy(
            name = SLOT_SOURCE,
            weight = contributionWeight,
            actionSlotGroupId = groupId,
            source = ""
        )
        // pose is null only when no resolved source, global or per-bone, carries a pose. The
        // weights are still returned so downstream blending sees this group's share.
        if (pose == null) {
            return NodeOutput(
                pose = PoseData.empty(),
                rootMotion = RootMotionData.ZERO,
                contributionWeight = contributionWeight,
                boneContributionWeights = boneContributionWeights,
                anyValue = outputState.toMap()
            )
        }
        // Global source weights rescaled so they sum to one for head-look blending.
        val normalized = globalSources.map { (sample, weight) ->
            sample to weight / contributionWeight.coerceAtLeast(0.0001f)
        }.toTypedArray()
        // Root motion is looked up by the incoming token rather than by instance id, so it follows
        // the incoming animation and not the slot instances.
        val incomingSample = samples[incoming.token]
        val rootMotionConfig = incomingSample
            ?.takeIf { it.rootMotionAuthorized }
            ?.rootMotionConfig
        // Without an authorized config the root motion is forced to zero, even if the sample has
        // motion.
        val rootMotion = incomingSample?.rootMotion?.takeIf { rootMotionConfig != null } ?: RootMotionData.ZERO
        return NodeOutput(
            pose = pose,
            rootMotion = rootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(*normalized),
            contributionWeight = contributionWeight,
            boneContributionWeights = boneContributionWeights,
            anyValue = outputState.toMap()
        )
    }

    /**
     * Blends whole poses as a running weighted average. Each new pose is mixed in at weight /
     * (accumulated + weight). For weights 1 and 3, the second pose gets 3/4, which matches 1:3.
     * Samples without a pose are skipped and do not add to the total.
     */
    private fun blendPoseSources(sources: List<Pair<NodeOutput, Float>>): PoseData? {
        var blended: PoseData? = null
        var accumulated = 0f
        for ((sample, weight) in sources) {
            val pose = sample.pose ?: continue
            blended = if (blended == null) pose else blended.blend(pose, weight / (accumulated + weight))
            accumulated += weight
        }
        return blended
    }

    // Bones with their own source list use it; all other bones fall back to the global sources.
    private fun blendPerBone(
        globalSources: List<Pair<NodeOutput, Float>>,
        boneSources: Map<String, List<Pair<NodeOutput, Float>>>
    ): PoseData? {
        val allSources = globalSources + boneSources.values.flatten()
        // The first pose found fixes the output space. If no source has a pose, there is nothing
        // to blend and the result is null.
        val space = allSources.firstNotNullOfOrNull { it.first.pose?.space } ?: return null
        val bones = mutableSetOf<String>()
        allSources.forEach { (sample, _) ->
            sample.pose?.boneTransforms?.keys?.let(bones::addAll)
        }
        val output = bones.mapNotNull { bone ->
            val sources = boneSources[bone] ?: globalSources
            var blended: AnimationPlaybackKeyData? = null
            var accumulated = 0f
            sources.forEach { (sample, weight) ->
                val pose = sample.pose
                // Poses in a different space are skipped, so they never shift the running total.
                if (pose == null || pose.space != space) return@forEach
                val transform = pose.boneTransforms?.get(bone) ?: return@forEach
                // Uses the same running lerp as blendPoseSources. Weights 0.2 then 0.6 give t =
                // 0.6 / 0.8 = 0.75, which keeps the 1:3 ratio.
                blended = blended?.lerp(transform, (weight / (accumulated + weight)).toDouble()) ?: transform
                accumulated += weight
            }
            // A bone with no transform in its chosen source list is left out of the output.
            blended?.let { bone to it }
        }.toMap()
        return PoseData(space, output, emptyMap())
    }

    private fun resolveSources(
        samples: Map<String, NodeOutput>,
        weights: List<ActionSlotInstanceWeight>
    ): List<Pair<NodeOutput, Float>> {
        return weights.mapNotNull { weighted ->
            // Samples are keyed by the instance id's UUID text.
            val pose = samples[weighted.instanceId.value.toString()] ?: return@mapNotNull null
            val weight = weighted.weight.toFloat()
            // Drops NaN, infinite and near-zero weights, so no zero-weight source can start the
            // blend.
            if (!weight.isFinite() || weight <= WEIGHT_EPSILON) return@mapNotNull null
            pose to weight
        }
    }

    private const val SLOT_SOURCE = "action_slot"
    private const val WEIGHT_EPSILON = 0.0001f
}
