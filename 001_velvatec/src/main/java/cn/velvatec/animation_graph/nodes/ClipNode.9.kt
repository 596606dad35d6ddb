package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.player.PlayerAnimationWarmupDiagnostics
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.LoggerFactory

open class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animInstance: AnimationPlaybackInstance? = null
    private var lastPose: PoseData? = null
    private var prevAnimTime = 0f
    private var hasInitializedTime = false
    private var animationName: String = ""
    private var sourceModelOrigin: ModelOrigin? = null
    private var stripRootMotionPoseYaw = false
    private var stripRootMotionPoseYawBone: String? = null
    private var fixedSampleActive: Boolean = false
    private var fixedSampleAdvancesTime: Boolean = false
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null

    private fun warnStartingUnsampledClip(context: GraphContext, instance: AnimationPlaybackInstance) {
        val data = clipLifecycleData(context, instance)
        PlayerAnimationWarmupDiagnostics.warnOnce(
            context = context,
            graphId = graphInstance.definition.id.toString(),
            nodeId = definition.id,
            key = "clip_would_start_unsampled",
            state = data.lifecycle,
            stallClass = data.stallClass,
            reason = "clip_start_would_mark_unsampled",
            animationName = animationName,
            speedScale = instance.speedScale,
            runtimeState = data.runtimeState,
            sampleEpoch = data.sampleEpoch
        )
    }

    private fun clipEvaluateTraceDetail(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        phase: String
    ): String {
        // Each lookup is wrapped so that building trace text can never throw inside evaluation.
        // The root bone falls back to the configured name when resolution fails.
        val data = runCatching { clipLifecycleData(context, instance) }.getOrNull()
        val sourceOrigin = sourceModelOrigin
            ?: runCatching { context.modelController.model?.origin }.getOrNull()
        val rootBoneName = runCatching {
            context.animController.resolveRootMotionBoneName(sourceOrigin, instance)
        }.getOrDefault(context.animController.rootMotionConfig.rootBoneName)
        return buildString {
            append("phase=").append(phase)
            append(" clipNode=").append(definition.id)
            append(" animation=").append(animationName)
            append(" graph=").append(graphInstance.definition.id)
            append(" rootBone=").append(rootBoneName)
            append(" graphStripRootMotionPose=").append(RootMotionPoseStripper.shouldStrip(context, false))
            append(" stripRootMotionPoseYaw=").append(stripRootMotionPoseYaw)
            append(" prevClipTime=").append(prevAnimTime)
            append(" clipName=").append(instance?.name ?: animationName)
            append(" clipState=").append(instance?.state ?: "null")
            append(" clipTime=").append(instance?.typedTime ?: Float.NaN)
            append(" clipSampleEpoch=").append(data?.sampleEpoch ?: instance?.sampleEpoch ?: 0)
            append(" clipStallClass=").append(data?.stallClass ?: "")
            append(" clipReason=").append(data?.reason ?: "")
            append(" playerPoseSample=").append(context.flags["minecraftPlayerPlaybackInstance"])
            append(" playerPoseSource=").append(context.flags["minecraftPlayerPoseSampleSource"])
            append(" playerRootName=").append(context.flags["minecraftPlayerPoseSampleRootName"])
        }
    }

    // Runs the step; with performance tracing on, a step taking 50 ms or more is reported to the stall diagnostics.
    private inline fun <T> slowStep(
        context: GraphContext,
        stage: String,
        detail: () -> String,
        block: () -> T
    ): T {
        // The graph id is read before the trace check so that both paths use the same value; the
        // timing branch costs nothing when tracing is off.
        val graphId: Any = graphInstance.definition.id
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return block()
        }
        val startNanos = System.nanoTime()
        try {
            return block()
        } finally {
            recordSlowStep(context, graphId, stage, startNanos, detail)
        }
    }

    // Reports a step begun at startNanos if it took 50 ms or more; the detail text is only built in that case.
    private inline fun recordSlowStep(
        context: GraphContext,
        graphId: Any,
        stage: String,
        startNanos: Long,
        detail: () -> String
    ) {
        val durationNanos = System.nanoTime() - startNanos
        if (durationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(context, graphId, stage, durationNanos, detail())
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A near-zero weight skips sampling entirely, so an inactive blend branch neither advances
        // state nor produces root motion.
        if (weight <= 0.0001f) {
            return inactiveClipOutput(context, animInstance, "zero_weight_evaluate")
        }

        // The instance is created lazily, and only while the node is active; an inactive node with
        // no instance falls through to the idle output.
        val instance = animInstance ?: if (isActive) {
            slowStep(
                context,
                "clip.evaluate.ensureInstance",
                { clipEvaluateTraceDetail(context, animInstance, "ensureInstance") }
            ) {
                ensureAnimationInstance(context)?.also { resolvedInstance ->
                    refreshTransitionParameters(context, resolvedInstance)
                    slowStep(
                        context,
                        "clip.evaluate.startIfIdle",
                        { clipEvaluateTraceDetail(context, resolvedInstance, "startIfIdle") }
                    ) { startIfIdle(resolvedInstance) }
                }
            }
        } else null

        // With no instance or an idle one, the last sampled pose is reused, or an empty pose if
        // nothing was ever sampled, and root motion is zero.
        if (instance == null || instance.state == AnimationPlaybackState.IDLE) {
            val pose = lastPose ?: PoseData.empty()
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(clipLifecycle = clipLifecycleData(context, instance).toMap())
                .also { traceClipOutput(context, instance, it, "idle_or_missing") }
        }

        return try {
            val rawPose = slowStep(
                context,
                "clip.evaluate.samplePose",
                { clipEvaluateTraceDetail(context, instance, "samplePose") }
            ) {
                measureEvaluateStage("samplePose") {
                    samplePoseFromAnimationInstance(instance, context)
                }
            }
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val config = context.animController.rootMotionConfig
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)
            val currentTime = instance.typedTime
            // These values are cached for diagnostics only; they are set before motion is
            // computed, so they reflect this frame even if sampling later throws.
            val previousRootMotionTime = resolveRootMotionPreviousTime(instance, currentTime)
            lastRootMotionBoneName = rootBoneName
            lastRootMotionPoseContainsRoot = rawPose.boneTransforms.containsKey(rootBoneName)
            lastRootMotionPreviousTime = previousRootMotionTime

            val rootMotionStartNs = beginEvaluateStageTiming()
            // Two timers run here: the stage timing for evaluation stats and a nanoTime start for
            // the 50 ms slow-step report. Both are closed in finally, so a throwing step is still
            // recorded.
            val rootMotionSlowStartNanos = System.nanoTime()
            val rootMotion = try {
                when {
                    // A held fixed sample produces no movement.
                    fixedSampleActive && !fixedSampleAdvancesTime -> RootMotionData.ZERO
                    // Root motion is extracted only when the sampled pose contains the resolved
                    // root bone; otherwise the clip moves nothing.
                    rawPose.boneTransforms.containsKey(rootBoneName) -> {
                // The first sampled frame still measures from the resolved previous time to now,
                // then marks time as initialized so later frames take the seam-aware branch.
                if (!hasInitializedTime) {
                    val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                    val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                    lastRootMotionStartPosition = startRootPose?.position
                    lastRootMotionEndPosition = endRootPose?.position

                    // Both end samples are required; a missing root sample yields zero motion
                    // rather than motion measured from an origin.
                    if (startRootPose != null && endRootPose != null) {
                        val deltaPos = endRootPose.position.subtract(startRootPose.position)
                        val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                        RootMotionData(deltaPos, deltaRot, 1f, 1f)
                    } else {
                        RootMotionData.ZERO
                    }.also {
                        // prevAnimTime is written only after motion is computed, so the next frame
                        // measures from this frame's time.
                        prevAnimTime = currentTime
                        hasInitializedTime = true
                    }
                } else {
                    // On a loop wrap the motion is split in two: previous time to clip end, then
                    // clip start to now. Summing both keeps a wrapped step from appearing as a
                    // large backward jump, e.g. previous 0.9, now 0.1, length 1.0 gives the motion
                    // over 0.9→1.0 plus 0→0.1.
                    if (isLoopSeam(previousRootMotionTime, currentTime)) {
                        // Wrapped past the end: motion from the previous time to the clip end, plus from the start to now.
                        val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, rootMotionModelOrigin)
                        val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, rootMotionModelOrigin)
                        val prevRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                        val currRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                        lastRootMotionStartPosition = prevRootPose?.position
                        lastRootMotionEndPosition = currRootPose?.position

                        // If any of the four root samples is missing, no partial motion is
                        // emitted; the frame yields zero motion instead.
                        if (startRootPose != null && endRootPose != null && prevRootPose != null && currRootPose != null) {
                            val deltaPos = endRootPose.position.subtract(prevRootPose.position)
                                .add(currRootPose.position.subtract(startRootPose.position))
                            val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                            val deltaPrevToCurr = computeDeltaRotation(prevRootPose.rotation, currRootPose.rotation)
                            // Rotation is composed as the whole-loop rotation (start to end)
                            // followed by the previous-to-current rotation; quaternion
                            // multiplication is not commutative, so swapping the operands changes
                            // the result.
                            val deltaRot = Quaternionf(loopDeltaRot).mul(deltaPrevToCurr)
                            RootMotionData(deltaPos, deltaRot, 1f, 1f)
                        } else {
                            RootMotionData.ZERO
                        }
                    } else {
                        val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                        val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                        lastRootMotionStartPosition = startRootPose?.position
                        lastRootMotionEndPosition = endRootPose?.position

                        if (startRootPose != null && endRootPose != null) {
                            val deltaPos = endRootPose.position.subtract(startRootPose.position)
                            val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                            RootMotionData(deltaPos, deltaRot, 1f, 1f)
                        } else {
                            RootMotionData.ZERO
                        }
                    }.also {
                        // Updating the previous time on every sampled frame, seam or not, keeps
                        // each delta covering exactly one evaluation step.
                        prevAnimTime = currentTime
                    }
                }
            }
                    else -> RootMotionData.ZERO
                }
            } finally {
                endEvaluateStageTiming("rootMotion", rootMotionStartNs)
                recordSlowStep(
                    context,
                    graphInstance.definition.id,
                    "clip.evaluate.rootMotion",
                    rootMotionSlowStartNanos
                ) { clipEvaluateTraceDetail(context, instance, "rootMotion") }
            }

            val stripGraphRootPose = RootMotionPoseStripper.shouldStrip(
                context = context,
                outputRootMotionEnabled = false
            )
            // When the graph strips root pose, the configured axis mask applies; otherwise only
            // yaw may be stripped, and only if this node asks for it.
            val poseStripMask = if (stripGraphRootPose) {
                config.axisMask
            } else {
                RootMotionAxisMask(
                    horizontal = false,
                    vertical = false,
                    roll = false,
                    yaw = stripRootMotionPoseYaw
                )
            }
            // The source is cleared from the emitted root motion; only translation and rotation
            // are passed downstream.
            val rootMotionOutput = rootMotion.copy(source = null)
            lastRootMotionDelta = rootMotionOutput.translation
            val pose = slowStep(
                context,
                "clip.evaluate.stripRootMotion",
                { clipEvaluateTraceDetail(context, instance, "stripRootMotion") }
            ) {
                measureEvaluateStage("stripRootMotion") {
                    RootMotionPoseStripper.stripPoseForGraph(
                        pose = rawPose,
                        context = context,
                        rootBoneName = rootBoneName,
                        axisMask = poseStripMask,
                        protectAnimationRootYaw = stripGraphRootPose || stripRootMotionPoseYaw,
                        alignInstanceRootYawToFacing = stripRootMotionPoseYaw || (stripGraphRootPose && poseStripMask.yaw),
                        stripRootMotionPoseYawBone = stripRootMotionPoseYawBone
                    )
                }
            }
            // lastPose holds the stripped pose, which is the one reused by the idle and fallback
            // paths.
            lastPose = pose
            if (PlayerAnimationWarmupDiagnostics.enabled()) {
                PlayerAnimationWarmupDiagnostics.recordClipEvaluate(
                    context = context,
                    graphId = graphInstance.definition.id.toString(),
                    nodeId = definition.id,
                    animationName = animationName,
                    state = instance.state.toString(),
                    time = instance.typedTime,
                    length = instance.maxLength,
                    pose = pose,
                    rootMotionDelta = rootMotionOutput.translation,
                    rootBoneName = rootBoneName,
                    fixedSample = fixedSampleActive
                )
            }

            return slowStep(
                context,
                "clip.evaluate.buildOutput",
                { clipEvaluateTraceDetail(context, instance, "buildOutput") }
            ) {
                NodeOutput.fromPose(pose, rootMotionOutput)
                    .copy(clipLifecycle = clipLifecycleData(context, instance).toMap())
            }.also { traceClipOutput(context, instance, it, "sampled") }
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 评估失败", e)
            val pose = lastPose ?: PoseData.empty()
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(clipLifecycle = clipLifecycleData(context, instance).toMap())
                .also { traceClipOutput(context, instance, it, "fallback") }
        }
    }

}
