package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.HashMap
import java.util.Locale
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 动画片段节点 - 播放具体的动画剪辑并提取 Pose 数据
 * 基于 AnimationInstance 播放器系统
 */
open class ClipNode : NodeInstance() {
    private var animInstance: AnimationPlaybackInstance? = null
    private var prevAnimTime: Float = 0f
    private var hasInitializedTime: Boolean = false
    private var hasWarnedMissingRootBone: Boolean = false

    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var playSpeed: Float = 1f
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var clipTag: String? = null
    private var fixedSampleActive: Boolean = false
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame: Boolean = false
    private var explicitFrame: Int = 0
    private var explicitFrameRate: Float = 30f
    private var teleportToExplicitTime: Boolean = true
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition: Float = 0f
    private var fixedSampleAdvancesTime: Boolean = false
    private var transitionMode: AnimationPlaybackInstance.TransitionMode =
        AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimationPlaybackInstance.TransitionMode =
        AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var inertialInterruptEnabled: Boolean = false
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null
    private var lastClipPoseSampleTraceSignature: String = ""

    private fun resolveFixedSampleReinitializationBehavior(
        context: GraphContext,
        defaultValue: FixedSampleReinitializationBehavior
    ): FixedSampleReinitializationBehavior {
        val rawValue = firstNonBlankStringParameter(
            context,
            "reinitializationBehavior",
            "reinitialization_behavior",
            "fixedSampleReinitializationBehavior",
            "fixed_sample_reinitialization_behavior"
        ) ?: return defaultValue

        // Matching ignores case and surrounding spaces and treats '-' as '_', so "Explicit-Time"
        // and "explicit_time" resolve alike.
        return when (rawValue.trim().lowercase(Locale.ROOT).replace('-', '_')) {
            "explicit", "explicittime", "explicit_time" -> FixedSampleReinitializationBehavior.EXPLICIT_TIME
            "start", "start_position", "startposition" -> FixedSampleReinitializationBehavior.START_POSITION
            else -> {
                logger.warn(
                    "ClipNode ${definition.id}: unknown fixed sample reinitialization behavior '$rawValue', using $defaultValue"
                )
                defaultValue
            }
        }
    }

    private fun resolveFixedSampleStartPosition(context: GraphContext, defaultValue: Float): Float {
        // The camelCase key wins over the snake_case one. A NaN default marks a missing key, so an
        // explicit non-finite value also falls through to the next key or the default.
        return getFloatParameter("startPosition", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("start_position", Float.NaN, context)
                .takeIf { it.isFinite() }
            ?: defaultValue
    }

    private fun recordResolvedFixedSample(sampleTime: Float, maxLength: Float) {
        lastFixedSampleTime = sampleTime
        // Phase is time over length clamped to [0, 1]; e.g. 0.75 of 3.0 gives 0.25. It stays null
        // when the length is non-finite or at most 1e-6, so no division by near zero happens.
        lastFixedSamplePhase = maxLength
            .takeIf { it.isFinite() && it > 1.0E-6f }
            ?.let { (sampleTime / it).coerceIn(0f, 1f) }
    }

    private fun normalizeFixedSampleTime(time: Float, maxLength: Float): Float {
        // NaN or infinite time maps to 0 rather than propagating into the modulo.
        if (!time.isFinite()) return 0f
        // A zero, tiny or non-finite length would make the modulo meaningless or NaN, so sampling
        // pins to the clip start instead.
        if (!maxLength.isFinite() || maxLength <= 1.0E-6f) return 0f
        // Wraps any finite time into [0, maxLength]; e.g. time -0.5 with maxLength 2.0 gives -0.5
        // % 2.0 = -0.5, shifted to 1.5. Kotlin's % keeps the sign of the dividend, so negative
        // input needs the added length.
        val wrapped = time % maxLength
        return (if (wrapped < 0f) wrapped + maxLength else wrapped).coerceIn(0f, maxLength)
    }

    private fun sampleRootBoneAt(
        instance: AnimationPlaybackInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: ModelOrigin
    ): AnimationPlaybackKeyData? {
        val originAnim = instance.origin
        // Without the root bone in this clip, root motion yields null every call. The warning
        // fires once per node instance via the flag below.
        if (originAnim.bones[rootBoneName] == null) {
            if (!hasWarnedMissingRootBone) {
                logger.warn(
                    "ClipNode ${definition.id}: RootMotion 采样失败 - 动画 '{}' 中不存在 root 骨骼 '{}'，RootMotion 将静默失效",
                    animationName,
                    rootBoneName
                )
                hasWarnedMissingRootBone = true
            }
            return null
        }
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    private fun resolveRootMotionPreviousTime(instance: AnimationPlaybackInstance, currentTime: Float): Float {
        return resolveRootMotionPreviousTimeFromAssetRange(
            instance.assetTickRange,
            currentTime,
            instance.maxLength,
            instance.effectiveLoop,
            prevAnimTime
        )
    }

    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        // A backward step larger than 0.0001 counts as a wrap from clip end to start; smaller
        // backward jitter is treated as forward play.
        return currentTime - prevTime < -0.0001f
    }

    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        // Minecraft Vec3(x=pitch, y=yaw, z=roll) → JOML rotateZYX(angleZ=roll, angleY=yaw, angleX=pitch)
        val prevQuat = Quaternionf().rotateZYX(
            prevRot.z.toFloat(),  // angleZ (roll)
            prevRot.y.toFloat(),  // angleY (yaw)
            prevRot.x.toFloat(),  // angleX (pitch)
        )
        val currentQuat = Quaternionf().rotateZYX(
            currentRot.z.toFloat(),
            currentRot.y.toFloat(),
            currentRot.x.toFloat(),
        )
        // delta = current * prev^-1
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    override fun onDestroy() {
        // Detaches the refresh callback and sync-group registration before dropping the reference,
        // so the controller keeps no link to a destroyed node.
        animInstance?.let { instance ->
            instance.onRefresh = null
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
        }
        animInstance = null
    }

    /**
     * 从 AnimationInstance 采样动画 pose
     *
     * 将内部 Vec3 格式转换为统一的 AnimationPlaybackKeyData 格式。
     */
    private fun samplePoseFromAnimationInstance(instance: AnimationPlaybackInstance, context: GraphContext): PoseData {
        val originAnim = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight
        traceClipPoseSampleStart(context, instance, time, weight, originAnim.bones.size)

        // Presized to the bone count, since exactly one entry per animated bone is inserted.
        val boneTransforms = HashMap<String, AnimationPlaybackKeyData>(originAnim.bones.size)

        for ((boneName, boneAnim) in originAnim.bones) {
            // Channels with no keys fall back to zero position, zero rotation or the default
            // scale, so every bone in the clip appears in the pose.
            val pos = if (boneAnim.position.isNotEmpty()) {
                val v = boneAnim.getAnimPosAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else Vec3.ZERO

            val rot = if (boneAnim.rotation.isNotEmpty()) {
                val v = boneAnim.getAnimRotAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else Vec3.ZERO

            val scale = if (boneAnim.scale.isNotEmpty()) {
                val v = boneAnim.getAnimScaleAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else DEFAULT_SAMPLE_SCALE

            boneTransforms[boneName] = AnimationPlaybackKeyData(pos, rot, scale)
        }

        return PoseData(
            boneTransforms = boneTransforms,
            sourceInfo = mapOf(
                "weight" to weight,
                "time" to time,
                "animationName" to animationName
            )
        )
    }

    private fun traceClipPoseSampleStart(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        sampleTime: Float,
        sampleWeight: Float,
        boneCount: Int
    ) {
        // Tracing costs nothing unless both the diagnostics switch and info logging are on.
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return

        // Only clips whose name mentions sprint or run, or whose tag mentions sprint, are traced.
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            animationName.contains("run", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true
        if (!relevant) return

        // The signature includes formatted time and weight, so any visible change in either
        // produces a new trace line.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance.state.toString(),
            formatTraceFloat(sampleTime),
            formatTraceFloat(sampleWeight),
            syncGroupName ?: "-",
            instance.syncGroupName ?: "-",
            context.graphDefinition.id.toString()
        ).joinToString("|")
        // A line is logged only when the signature changes, so an unchanged sample each tick does
        // not flood the log.
        if (signature == lastClipPoseSampleTraceSignature) return
        lastClipPoseSampleTraceSignature = signature

        logger.info(
            "[ClipPoseSampleTrace] side={} entity={} tick={} node={} graph={} animation={} tag={} sampleTime={} max={} rawTime={} state={} weight={} currentWeight={} bones={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} fixedSample={} thread={}",
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            definition.id,
            context.graphDefinition.id,
            animationName,
            clipTag ?: "-",
            formatTraceFloat(sampleTime),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(instance.time),
            instance.state,
            formatTraceFloat(sampleWeight),
            formatTraceFloat(instance.currentWeight),
            boneCount,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            fixedSampleActive,
            Thread.currentThread().name
        )
    }

    override fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> {
        // Gives an empty list until the playback instance exists, so callers need no null check.
        return animInstance?.let { listOf(it) } ?: emptyList()
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        val instance = animInstance
        // Before the instance exists, only the configured values and a NOT_INITIALIZED marker are
        // reported.
        if (instance == null) {
            return mapOf(
                "animationName" to animationName,
                "sourceModelIndex" to sourceModelIndex?.toString(),
                "state" to "NOT_INITIALIZED"
            )
        }
        return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "currentTime" to instance.time,
            "maxLength" to instance.maxLength,
            "timeRemaining" to (instance.maxLength - instance.time).coerceAtLeast(0f),
            "playSpeed" to playSpeed,
            "transitionMode" to transitionMode.name,
            "requestTransitionMode" to requestTransitionMode.name,
            "inTransitionTime" to inTransitionTime,
            "outTransitionTime" to outTransitionTime,
            "inertialInterrupt" to inertialInterruptEnabled,
            "fixedSampleTime" to lastFixedSampleTime,
            "fixedSamplePhase" to lastFixedSamplePhase,
            "useExplicitFrame" to useExplicitFrame,
            "explicitFrame" to explicitFrame,
            "explicitFrameRate" to explicitFrameRate,
            "teleportToExplicitTime" to teleportToExplicitTime,
            "reinitializationBehavior" to fixedSampleReinitializationBehavior.name,
            "startPosition" to fixedSampleStartPosition,
            "fixedSampleActive" to fixedSampleActive,
            "fixedSampleAdvancesTime" to fixedSampleAdvancesTime,
            "rootMotionBoneName" to lastRootMotionBoneName,
            "rootMotionPoseContainsRoot" to lastRootMotionPoseContainsRoot,
            "rootMotionPreviousTime" to lastRootMotionPreviousTime,
            "rootMotionStartPosition" to lastRootMotionStartPosition,
            "rootMotionEndPosition" to lastRootMotionEndPosition,
            "rootMotionDelta" to lastRootMotionDelta,
            "state" to instance.state.name,
            "loop" to instance.effectiveLoop.name,
            "playbackMode" to playbackMode.name,
            "syncGroupName" to syncGroupName,
            "syncMethod" to syncMethod.name,
            "syncRole" to syncRole.name
        )
    }

    /**
     * 保存 ClipNode 的动画播放状态（时间等）
     */
    override fun saveDebugState(): Any? {
        // Nothing is saved until the playback instance exists.
        val instance = animInstance ?: return null
        return mapOf(
            "time" to instance.time,
            "state" to instance.state,
            "prevAnimTime" to prevAnimTime,
            "hasInitializedTime" to hasInitializedTime,
        )
    }

    /**
     * 恢复 ClipNode 的动画播放状态
     */
    override fun restoreDebugState(state: Any?) {
        // Restore ignores anything not shaped as a map, or when no instance exists yet. Each entry
        // is applied only if its type matches, so partial maps restore partially. The saved
        // "state" entry is never read back.
        val stateMap = state as? Map<*, *> ?: return
        val instance = animInstance ?: return

        (stateMap["time"] as? Number)?.let { instance.time = it.toFloat() }
        (stateMap["prevAnimTime"] as? Number)?.let { prevAnimTime = it.toFloat() }
        (stateMap["hasInitializedTime"] as? Boolean)?.let { hasInitializedTime = it }
    }

    /**
     * One logger is shared by every ClipNode instance.
     */
    private companion object {
        val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
}
