package cn.velvatec.animation_graph.data

import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import net.minecraft.world.phys.Vec3

/**
 * What one node hands to the nodes connected to its outputs: a pose with its root motion, or a
 * plain value in one of the typed value fields or in [anyValue]. Pose sources also carry their
 * playback state as an [ActiveAnimationData] map in [anyValue].
 */
data class NodeOutput(
    val pose: PoseData? = null,
    val rootMotion: RootMotionData? = null,
    /** True when the root motion config below may drive the entity. */
    val rootMotionAuthorized: Boolean = false,
    val rootMotionConfig: RootMotionConfig? = null,
    val headLookControl: HeadLookControlData? = null,
    val anyValue: Any? = null,
    /** Weight of this output as one entry of a layer mixer. */
    val weight: Float = 1.0f,
    /** Per-bone weights of this output as one entry of a layer mixer. */
    val boneBlendWeights: Map<String, Float> = emptyMap(),
    /** Share of the final pose an action slot contributed; null when no slot composed this output. */
    val contributionWeight: Float? = null,
    val boneContributionWeights: Map<String, Float> = emptyMap(),
    val floatValue: Float? = null,
    val booleanValue: Boolean? = null,
    val intValue: Int? = null,
    val vector3Value: Vec3? = null,
    val ikEnv: IkEnvironmentSnapshot? = null
) {
    /** Takes over the playback state of [source], keeping this output's own when [source] has none. */
    fun withPlaybackFrom(source: NodeOutput?): NodeOutput {
        // With no playback state in the source, this output keeps its own anyValue.
        val payload = playbackPayloadOf(source) ?: return this
        return copy(anyValue = payload)
    }

    /** Takes over the playback state of the heaviest source that has one. */
    fun withPlaybackFrom(vararg sources: Pair<NodeOutput?, Float>): NodeOutput {
        // Sources at or below the weight epsilon are never chosen.
        val payload = selectPlaybackPayload(*sources) ?: return this
        return copy(anyValue = payload)
    }

    companion object {
        /**
         * Weights at or below this count as absent in every blend below.
         */
        private const val WEIGHT_EPSILON = 0.0001f

        @JvmStatic
        fun empty(): NodeOutput = NodeOutput()

        @JvmStatic
        fun fromAny(value: Any?): NodeOutput = NodeOutput(anyValue = value)

        @JvmStatic
        fun fromFloat(value: Float): NodeOutput = NodeOutput(floatValue = value)

        @JvmStatic
        fun fromInt(value: Int): NodeOutput = NodeOutput(intValue = value)

        @JvmStatic
        fun fromBoolean(value: Boolean): NodeOutput = NodeOutput(booleanValue = value)

        @JvmStatic
        fun fromVector3(value: Vec3): NodeOutput = NodeOutput(vector3Value = value)

        @JvmStatic
        fun fromIkEnv(snapshot: IkEnvironmentSnapshot): NodeOutput = NodeOutput(ikEnv = snapshot)

        /**
         * Authorization without a config is stored as false, so an authorized output always has a
         * config.
         */
        @JvmStatic
        fun fromPose(
            pose: PoseData,
            rootMotion: RootMotionData? = null,
            rootMotionAuthorized: Boolean = false,
            rootMotionConfig: RootMotionConfig? = null,
            headLookControl: HeadLookControlData? = null
        ): NodeOutput = NodeOutput(
            pose = pose,
            rootMotion = rootMotion,
            rootMotionAuthorized = rootMotionAuthorized && rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = headLookControl
        )

        /**
         * A new pose whose root motion still answers to [source]: its authorization, config,
         * head look and playback state pass through unchanged.
         */
        @JvmStatic
        fun fromPoseWithRootMotionSource(
            pose: PoseData,
            rootMotion: RootMotionData?,
            source: NodeOutput?,
            headLookControl: HeadLookControlData? = source?.headLookControl
        ): NodeOutput = NodeOutput(
            pose = pose,
            rootMotion = rootMotion,
            rootMotionAuthorized = source?.rootMotionAuthorized == true,
            rootMotionConfig = source?.rootMotionConfig,
            headLookControl = headLookControl,
            anyValue = playbackPayloadOf(source)
        )

        /** The root motion config of [output] when it is authorized to drive the entity, else null. */
        @JvmStatic
        fun authorizedRootMotionConfigOf(output: NodeOutput?): RootMotionConfig? =
            output?.takeIf { it.rootMotionAuthorized }?.rootMotionConfig

        /** The playback state of [output] as a map, or null when it carries none. */
        @JvmStatic
        fun playbackPayloadOf(output: NodeOutput?): Map<String, Any?>? =
            ActiveAnimationData.fromAny(output?.anyValue)?.toMap()

        /** The playback state of the heaviest source that carries one. */
        @JvmStatic
        fun selectPlaybackPayload(vararg sources: Pair<NodeOutput?, Float>): Map<String, Any?>? =
            sources
                .filter { (output, weight) -> weight > WEIGHT_EPSILON && playbackPayloadOf(output) != null }
                .maxByOrNull { it.second }
                ?.let { playbackPayloadOf(it.first) }

        /**
         * Blends the root motion of the authorized sources by their weights; unauthorized sources
         * add nothing. Null when no source is authorized.
         */
        @JvmStatic
        fun blendAuthorizedRootMotion(vararg sources: Pair<NodeOutput?, Float>): RootMotionData? {
            // A source counts only if it has weight, is authorized and carries root motion.
            val authorized = sources.filter { (output, weight) ->
                weight > WEIGHT_EPSILON && output?.rootMotionAuthorized == true && output.rootMotion != null
            }
            if (authorized.isEmpty()) return null
            // Accumulates from identity with the weights as given; they are not normalized to sum
            // to 1.
            var result = RootMotionData.IDENTITY
            for ((output, weight) in authorized) {
                // The non-null assertions hold because the filter above checked both.
                result = result.accumulateWithBlend(output!!.rootMotion!!, weight)
            }
            return result
        }

        /**
         * The config of the heaviest authorized source, its blend weight scaled by the summed weight
         * of all authorized sources (at most 1). Null when no source is authorized.
         */
        @JvmStatic
        fun blendAuthorizedRootMotionConfig(vararg sources: Pair<NodeOutput?, Float>): RootMotionConfig? {
            // The config is present only for authorized sources.
            val authorized = sources.mapNotNull { (output, weight) ->
                val config = authorizedRootMotionConfigOf(output) ?: return@mapNotNull null
                if (weight > WEIGHT_EPSILON) config to weight else null
            }
            if (authorized.isEmpty()) return null
            // The sum is capped at 1. Weights 0.3 and 0.2 give 0.5, so a dominant blendWeight of
            // 1.0 becomes 0.5. Weights 0.6 and 0.7 give 1.0, leaving it unchanged.
            val totalWeight = authorized.sumOf { it.second.toDouble() }.coerceAtMost(1.0)
            // On equal weights the first such source wins.
            val dominant = authorized.maxBy { it.second }.first
            return dominant.copy(blendWeight = dominant.blendWeight * totalWeight)
        }

        /**
         * Weighted mean of the head-look animation weights of the sources that carry one; null when
         * none does.
         */
        @JvmStatic
        fun blendHeadLook(vararg sources: Pair<NodeOutput?, Float>): HeadLookControlData? {
            // The weights need not sum to 1. Weights 0.25 (animationWeight 1.0) and 0.75
            // (animationWeight 0.0) give 0.25.
            var weighted = 0.0f
            var total = 0.0f
            for ((output, weight) in sources) {
                val control = output?.headLookControl ?: continue
                // Sources with no weight leave the mean unchanged.
                if (weight <= WEIGHT_EPSILON) continue
                weighted += control.animationWeight * weight
                total += weight
            }
            // No weighted source gives null rather than dividing by a near-zero total.
            if (total <= WEIGHT_EPSILON) return null
            return HeadLookControlData((weighted / total).coerceIn(0.0f, 1.0f))
        }
    }
}
