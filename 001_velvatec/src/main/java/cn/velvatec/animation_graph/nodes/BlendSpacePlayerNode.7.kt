package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.controller.effectiveSyncMarkers
import cn.velvatec.animation.playback.controller.effectiveUniqueMarkerNames
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.util.BlendSpaceSampleTimeSync
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

class BlendSpacePlayerNode : NodeInstance() {

    private var smoothedWeights: FloatArray? = null
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null
    private val internalAnimationInstances: MutableMap<Int, AnimationPlaybackInstance> = mutableMapOf()
    private val internalSampleStates: MutableMap<Int, InternalSampleState> = mutableMapOf()
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    private var sourceModelOrigin: ModelOrigin? = null
    private var stripRootMotionPoseYaw: Boolean = false
    private var stripRootMotionPoseYawBone: String? = null

    private fun isSprintRelatedBlendSpace(definition: BlendSpaceDefinition): Boolean {
        val sampleNames = sampleByIndex.orEmpty()
        // The match is a case-insensitive substring check on either the definition id or any
        // sample's animation name. For example, an id of "RunSprint" matches.
        return definition.id.contains("sprint", ignoreCase = true) ||
            sampleNames.values.any { it.animation.contains("sprint", ignoreCase = true) }
    }

    private fun activeInternalSyncSamples(): List<BlendSpaceSampleTimeSync.Sample> {
        val weights = smoothedWeights ?: return emptyList()
        // With no weights, or an empty weights array, no samples are active and nothing takes part
        // in time sync.
        if (weights.isEmpty()) return emptyList()
        return selectActiveInternalSampleIndices(weights, internalAnimationInstances.keys)
            .mapNotNull { sampleIndex ->
                val instance = internalAnimationInstances[sampleIndex] ?: return@mapNotNull null
                BlendSpaceSampleTimeSync.Sample(
                    sampleIndex = sampleIndex,
                    weight = weights.getOrElse(sampleIndex) { 0f },
                    usesLoop = instance.effectiveLoop,
                    clipDurationSeconds = instance.maxLength,
                    normalizedTime = instance.typedTime,
                    syncMarkers = instance.effectiveSyncMarkers(),
                    uniqueMarkerNames = instance.effectiveUniqueMarkerNames()
                )
            }
    }

    private fun selectPrimaryWeightedSampleInstance(): WeightedSampleInstance? {
        val weights = smoothedWeights
        return internalAnimationInstances.mapNotNull { (sampleIndex, instance) ->
            val sampleWeight = (weights?.getOrNull(sampleIndex) ?: instance.currentWeight)
                .takeIf(Float::isFinite)
                ?: 0f
            // Weights at or below 0.001, and non-finite weights (treated as 0), are ignored so a
            // near-silent sample never becomes the primary one. Ties on weight go to the lower
            // sample index, so the choice is stable between frames.
            if (sampleWeight <= 0.001f) null else WeightedSampleInstance(sampleIndex, instance, sampleWeight)
        }.sortedWith(
            compareByDescending<WeightedSampleInstance> { it.weight }.thenBy { it.sampleIndex }
        ).firstOrNull()
    }

    private fun selectOutputSyncSampleInstance(): WeightedSampleInstance? {
        // The marker-sync leader is used only when the last sync ran in MARKER mode and found at
        // least one valid marker. Otherwise there is no meaningful leader, and the heaviest sample
        // is chosen instead.
        val markerLeaderId = lastInternalSampleSyncResult
            ?.takeIf { it.syncMode == BlendSpaceSampleTimeSync.SyncMode.MARKER && it.validMarkers.isNotEmpty() }
            ?.leaderId
        if (markerLeaderId != null) {
            val instance = internalAnimationInstances[markerLeaderId]
            val sampleWeight = (smoothedWeights?.getOrNull(markerLeaderId)
                ?: instance?.currentWeight ?: 0f)
                .takeIf(Float::isFinite) ?: 0f
            // The leader must still exist and carry more than 0.001 weight. A leader that has
            // faded out falls through to the weighted choice rather than driving output sync.
            if (instance != null && sampleWeight > 0.001f) {
                return WeightedSampleInstance(markerLeaderId, instance, sampleWeight)
            }
        }
        return selectPrimaryWeightedSampleInstance()
    }

    private fun formatBlendTraceFloat(value: Float?): String {
        return when {
            value == null -> "null"
            // NaN and infinite values print as "null", the same as a missing value, to keep trace
            // output parseable. Finite values use Locale.ROOT so the decimal separator is always a
            // dot, for example 0.5 gives "0.5000".
            !value.isFinite() -> "null"
            else -> String.format(Locale.ROOT, "%.4f", value)
        }
    }

    private fun evaluateInternalSample(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        context: GraphContext
    ): NodeOutput {
        // Per-sample state is created lazily on first evaluation and kept across frames, so
        // lastPose and lastRootMotion survive between calls.
        val state = internalSampleStates.getOrPut(sampleIndex) {
            InternalSampleState()
        }

        // An idle instance is not sampled. Its last good pose is replayed with zero root motion,
        // or an empty pose if it never produced one.
        if (instance.state == AnimationPlaybackState.IDLE) {
            val pose = state.lastPose ?: PoseData.empty()
            traceSprintSampleEvaluate(sampleIndex, instance, "idle_fallback", pose.boneTransforms.size)
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }

        return try {
            // Each stage is wrapped in its own try/finally, so the timing is closed even when that
            // stage throws into the outer catch.
            val pose = beginEvaluateStageTiming()
                .let { startNs ->
                    try {
                        samplePoseFromAnimationInstance(instance, context)
                    } finally {
                        endEvaluateStageTiming("samplePose", startNs)
                    }
                }
            // An origin set on this node overrides the live model's origin when resolving the
            // root-motion bone.
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val rootBoneName = context.animController.resolveRootMotionBoneName(
                rootMotionModelOrigin,
                instance
            )
            val rootMotion = beginEvaluateStageTiming().let { startNs ->
                try {
                    // Root motion is passed on only when the sampled pose actually contains the
                    // resolved root bone. Otherwise it is ZERO, so a clip without that bone adds
                    // no movement.
                    if (pose.boneTransforms.containsKey(rootBoneName)) {
                        state.lastRootMotion
                    } else {
                        RootMotionData.ZERO
                    }
                } finally {
                    endEvaluateStageTiming("rootMotion", startNs)
                }
            }
            // Stripping happens after root motion has been read and before the pose is cached.
            // This way lastPose always holds the stripped pose that the graph saw.
            val poseForGraph = beginEvaluateStageTiming().let { startNs ->
                try {
                    stripRootMotionPoseIfNeeded(pose, context, rootBoneName)
                } finally {
                    endEvaluateStageTiming("stripRootMotion", startNs)
                }
            }
            val rootMotionForGraph = beginEvaluateStageTiming().let { startNs ->
                try {
                    applyRootMotionPlanarScale(filterRootMotion(rootMotion, context), context)
                } finally {
                    endEvaluateStageTiming("filterRootMotion", startNs)
                }
            }
            state.lastPose = poseForGraph
            traceSprintSampleEvaluate(sampleIndex, instance, "sampled", poseForGraph.boneTransforms.size)
            NodeOutput.fromPose(poseForGraph, rootMotionForGraph)
        } catch (e: Exception) {
            logger.error("BlendSpacePlayerNode ${definition.id} 内部采样失败: sampleIndex=$sampleIndex", e)
            val pose = state.lastPose ?: PoseData.empty()
            NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }
    }

    private fun samplePoseFromAnimationInstance(
        instance: AnimationPlaybackInstance,
        context: GraphContext
    ): PoseData {
        val animation = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight
        val boneTransforms = HashMap<String, AnimationPlaybackKeyData>(animation.bones.size)

        animation.bones.forEach { (boneName, boneAnim) ->
            val pos = boneAnim.getAnimPosAt(time, instance)
            val rot = boneAnim.getAnimRotAt(time, instance)
            val scale = boneAnim.getAnimScaleAt(time, instance)
            boneTransforms[boneName] = AnimationPlaybackKeyData(
                Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
                Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
                Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
            )
        }

        // The animation name is found by identity (===) on the stored instance, not by equality.
        // If no sample maps to this instance, the name metadata is an empty string.
        val sourceAnimation = sampleByIndex.orEmpty().values
            .firstOrNull { sample ->
                sample.animation.isNotBlank() && internalAnimationInstances[sample.sampleIndex] === instance
            }
            ?.animation

        return PoseData(
            boneTransforms = boneTransforms,
            metadata = mapOf(
                "weight" to weight,
                "time" to time,
                "animationName" to sourceAnimation.orEmpty()
            )
        )
    }

    private fun stripRootMotionPoseIfNeeded(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String? = null
    ): PoseData {
        // With no explicit bone name, the root bone is resolved from the model's origin without
        // any instance. This can differ from the per-instance resolution used in
        // evaluateInternalSample.
        val resolvedRootBoneName = rootBoneName ?: context.animController.resolveRootMotionBoneName(
            context.modelController.model?.origin,
            null
        )
        // When full stripping is off, every translation axis is kept and only yaw follows
        // stripRootMotionPoseYaw. When it is on, the configured root-motion axis mask applies.
        val stripRootMotionPose = RootMotionPoseStripper.shouldStrip(context, false)
        val axisMask = if (stripRootMotionPose) {
            context.animController.rootMotionConfig.axisMask
        } else {
            RootMotionAxisMask(
                x = false,
                y = false,
                z = false,
                yaw = stripRootMotionPoseYaw
            )
        }
        return RootMotionPoseStripper.stripPoseForGraph(
            pose = pose,
            context = context,
            rootBoneName = resolvedRootBoneName,
            axisMask = axisMask,
            stripHorizontalTranslationOverride = stripRootMotionPose || stripRootMotionPoseYaw,
            stripYawOverride = stripRootMotionPoseYaw || stripRootMotionPose && axisMask.yaw,
            yawBoneName = stripRootMotionPoseYawBone
        )
    }

    private fun sampleRootBoneAt(
        instance: AnimationPlaybackInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: ModelOrigin?
    ): AnimationPlaybackKeyData {
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }
}
