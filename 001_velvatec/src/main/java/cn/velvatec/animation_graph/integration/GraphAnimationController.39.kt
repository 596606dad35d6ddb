package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

open class GraphAnimationController {
    /** 底层动画控制器（排除同步组时钟） */
    internal val animController: AnimationPlaybackController = AnimationPlaybackController(excludeSyncGroupClock = true)

    private val isServer: Boolean
    private val logger: Logger
    private var stepTargetAlignWasActive = false
    private var stepTargetAlignLastReason: String = ""

    @Volatile
    private var stairResidualPlanarLockActive = false

    private val footPlantDetector = FootPlantDetector()

    /** 脚着地标签 */
    private val footPlantedTag = Tag("event.foot.planted")
    /** 左脚着地标签 */
    private val footPlantedLeftTag = Tag("event.foot.planted.left")
    /** 右脚着地标签 */
    private val footPlantedRightTag = Tag("event.foot.planted.right")

    /** 图参数 */
    internal var graphParameters: MutableMap<String, Any> = mutableMapOf()

    // ========== 多图管理 (Per-Instance State) ==========
    /** 当前活动的图实例 */
    internal var graphInstance: ParallelGraphInstance? = null

    /** Rig Pass 专用独立图实例 */
    internal var rigPassGraphInstance: ParallelGraphInstance? = null


    // ========== 任务执行器 ==========

    /** 任务执行器 */
    private val taskExecutor = GraphTaskExecutor()

    // ========== 根骨骼运动 (RootMotion) ==========

    /** 图根骨骼桥接器 */
    internal var rootMotionBridge: RootMotionBridge? = null

    private fun applyStepTargetStrideDecision(
        decision: TargetStrideAlignDecision,
        frontIsLeft: Boolean,
        debugDetails: String? = null
    ) {
        // A null inactive reason means the decision is active, and this reason is also written as
        // the gate parameter.
        val reason = decision.inactiveReason ?: "active"
        setGraphParameter("step_target_stride_scale_mode", decision.strideScaleMode)
        setGraphParameter("step_target_manual_stride_scale", decision.manualStrideScale)
        // Boolean flags are published as 1.0/0.0 floats for graph consumption.
        setGraphParameter("step_target_active", if (decision.active) 1.0f else 0.0f)
        setGraphParameter("step_target_remaining_distance", decision.remainingDistance)
        setGraphParameter("step_target_next_step_distance", decision.nextStepDistance)
        setGraphParameter("step_target_detection_window", decision.detectionWindow)
        setGraphParameter("step_target_front_foot_in_window", if (decision.frontFootInWindow) 1.0f else 0.0f)
        setGraphParameter("step_target_front_is_left", if (frontIsLeft) 1.0f else 0.0f)
        setGraphParameter("step_target_gate_reason", reason)

        // Traces only on a change of active state or gate reason, so a steady state does not log
        // every frame. The previous state is updated below whether or not tracing is enabled.
        val shouldTrace = decision.active != stepTargetAlignWasActive || reason != stepTargetAlignLastReason
        if (shouldTrace && DbeRuntimeDiagnostics.stepTargetTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StepTargetAlign] side={} active={} reason={} mode={} scale={} remaining={} nextStep={} frontInWindow={} front={} details={}",
                if (isServer) "SERVER" else "CLIENT",
                decision.active,
                reason,
                decision.strideScaleMode,
                "%.3f".format(java.util.Locale.ROOT, decision.manualStrideScale),
                "%.3f".format(java.util.Locale.ROOT, decision.remainingDistance),
                "%.3f".format(java.util.Locale.ROOT, decision.nextStepDistance),
                decision.frontFootInWindow,
                if (frontIsLeft) "L" else "R",
                debugDetails ?: "n/a"
            )
        }

        // Stored after the comparison above so that the next call compares against this decision.
        stepTargetAlignWasActive = decision.active
        stepTargetAlignLastReason = reason
    }

    private fun resolveNextMarkerTime(
        markers: List<AnimationSyncMarker>,
        markerName: String,
        currentTimeSec: Float,
        loopMode: AnimationLoop
    ): Float? {
        // Marker names match case-insensitively, and times are sorted so that the first match
        // after the current time is the nearest upcoming one.
        val candidateTimes = markers
            .asSequence()
            .filter { it.markerName.equals(markerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
            .toList()
        if (candidateTimes.isEmpty()) {
            return null
        }
        // Takes the first marker strictly after the current time; the 1e-6 margin keeps a marker
        // sitting exactly at the current time from counting as next. With no later marker, a
        // looping clip wraps to its earliest marker, while a non-looping clip holds on its last
        // marker.
        return candidateTimes.firstOrNull { it > currentTimeSec + 1e-6f }
            ?: if (loopMode == AnimationLoop.TRUE) candidateTimes.first() else candidateTimes.last()
    }

    private fun resolveMarkerNextStepTimesFromPhase(
        phase: AnimationPlaybackController.SyncGroupPhase
    ): MarkerNextStepTimes? {
        val markerPosition = phase.markerPosition ?: return null
        val previousMarkerName = markerPosition.previousMarkerName ?: return null
        val nextMarkerName = markerPosition.nextMarkerName ?: return null
        // A blank marker name cannot be matched against clip markers, so it is treated as no
        // marker position.
        if (previousMarkerName.isBlank() || nextMarkerName.isBlank()) {
            return null
        }
        val leaderClip = phase.leader?.origin
        // Uses the leader's own clip markers first, then looks the clip up by animation index
        // name; either path failing or yielding no markers gives no result.
        val markers = leaderClip?.syncMarkers ?: run {
            val clipIndex = phase.leader?.animIndex?.name ?: return null
            animController.getOriginAnimations().getAnimation(clipIndex)?.syncMarkers
        } ?: return null
        if (markers.isEmpty()) {
            return null
        }

        // Clamped because the phase position may sit slightly outside 0..1.
        val positionBetweenMarkers = markerPosition.positionBetweenMarkers.coerceIn(0.0f, 1.0f)
        // Falls back to the latest marker time when the leader length is missing, non-finite or
        // effectively zero; with no length at all the phase cannot be turned into a time.
        val clipDurationSec = phase.leader?.maxLength
            ?.takeIf { it.isFinite() && it > 1e-6f }
            ?: markers.maxOfOrNull { it.time }
            ?: return null
        // Without a leader, the phase is treated as looping.
        val loopMode = phase.leader?.effectiveLoop ?: AnimationLoop.TRUE
        // When the phase gives no valid-marker set, every marker name in the clip counts as valid.
        val validMarkers = phase.validMarkers
            ?: markers.asSequence().map { it.markerName }.toSet()
        val currentTimeSec = AnimationSyncMarkerMath.computeTimeFromMarkerPosition(
            markers = markers,
            validMarkers = validMarkers,
            markerPosition = AnimationSyncMarkerPosition(
                previousMarkerName = previousMarkerName,
                nextMarkerName = nextMarkerName,
                positionBetweenMarkers = positionBetweenMarkers
            ),
            maxLength = clipDurationSec,
            loopMode = loopMode
        ) ?: return null

        // 当前时间到目标时间的时长；循环播放时跨越片段末尾
        fun deltaTo(nextTime: Float): Float =
            if (loopMode == AnimationLoop.TRUE && nextTime <= currentTimeSec) {
                // Wraps across the clip end. Example: clip 1.0s, current time 0.8s, next marker at
                // 0.2s gives 0.2 + 1.0 - 0.8 = 0.4s.
                nextTime + clipDurationSec - currentTimeSec
            } else {
                nextTime - currentTimeSec
            }

        val nextLeftStepTime = resolveNextMarkerTime(markers, "LeftFootDown", currentTimeSec, loopMode)
            ?: return null
        val nextRightStepTime = resolveNextMarkerTime(markers, "RightFootDown", currentTimeSec, loopMode)
            ?: return null
        // Clamped at zero so that a non-looping clip whose last marker is already behind the
        // current time yields 0 rather than a negative delay.
        val leftUntilLeftStepSec = deltaTo(nextLeftStepTime)
            .coerceAtLeast(0.0f)
        val rightUntilRightStepSec = deltaTo(nextRightStepTime)
            .coerceAtLeast(0.0f)
        // A non-finite clip length or marker time would spread NaN or infinity into the step
        // targets, so the whole result is dropped instead.
        if (!leftUntilLeftStepSec.isFinite() || !rightUntilRightStepSec.isFinite()) {
            return null
        }

        return MarkerNextStepTimes(
            leftUntilLeftStepSec,
            rightUntilRightStepSec,
            clipDurationSec.coerceAtLeast(0.0f),
            previousMarkerName,
            nextMarkerName
        )
    }

    private fun resolveMarkerNextStepTimesFromSync(graph: ParallelGraphInstance): MarkerNextStepTimes? {
        val syncGroup = graph.readGraphString(
            "locomotion",
            "step_target_sync_group",
            "spark.step_target_sync_group"
        )
        val phase = animController.getSyncGroupPhase(syncGroup) ?: return null
        return resolveMarkerNextStepTimesFromPhase(phase)
    }

    private fun resolveMarkerNextStepTimesFromGraphParameters(
        graphParametersSnapshot: Map<String, Any>
    ): MarkerNextStepTimes? {
        // The predict IK group name is tried first, then the step target names; the first
        // non-blank value wins, and "locomotion" is the default.
        val syncGroup = readGraphParameterString(
            graphParametersSnapshot,
            "locomotion",
            "predict_ik_sync_group",
            "step_target_sync_group",
            "spark.step_target_sync_group"
        )
        val phase = animController.getSyncGroupPhase(syncGroup) ?: return null
        return resolveMarkerNextStepTimesFromPhase(phase)
    }

    private fun synthesizeFootPlantedCurvesFromSync(
        graphParametersSnapshot: Map<String, Any>
    ): MarkerFootPlantedCurves? {
        // Left and right curves are derived only from the time until each foot's next down marker.
        val markerTimes = resolveMarkerNextStepTimesFromGraphParameters(graphParametersSnapshot) ?: return null
        val (leftByMarker, rightByMarker) = synthesizePredictIkFootPlantedCurves(
            markerTimes.left,
            markerTimes.right
        )
        return MarkerFootPlantedCurves(
            leftByMarker,
            rightByMarker
        )
    }

    /**
     * Non-string values are turned into text so that numeric or boolean parameters can still name
     * a group; a blank string is skipped so a later name or the fallback applies.
     */
    private fun readGraphParameterString(
        graphParametersSnapshot: Map<String, Any>,
        fallback: String,
        vararg names: String
    ): String = names.asSequence()
        .mapNotNull { name ->
            when (val value = graphParametersSnapshot[name]) {
                is String -> value.takeIf { it.isNotBlank() }
                is Double -> value.toString()
                is Float -> value.toString()
                is Int -> value.toString()
                is Long -> value.toString()
                is Boolean -> if (value) "1" else "0"
                else -> null
            }
        }
        .firstOrNull() ?: fallback

    /**
     * IK 运行后发射脚着地事件
     *
     * 当 IK 检测到脚着地时，向 GAS 发送事件。
     */
    private fun emitFootPlantedEvents(context: GraphContext) {
        // Events go out only when the animated entity is a LivingEntity that is also an
        // AbilityHost.
        val animatableWithHost = getAnimatable().animatable as? LivingEntity ?: return
        val host = animatableWithHost as? AbilityHost ?: return

        // 获取 IK 快照（优先从 context，回退到 controller）
        val ikSnapshot = context.ikEnv ?: animController.getIkEnvironmentSnapshot() ?: return
        // An invalid snapshot carries no usable foot hits, so no events are sent.
        if (!ikSnapshot.isValid) return

        emitFootPlantedEventsCore(
            animatableWithHost,
            host,
            ikSnapshot,
            context.curves,
            footPlantDetector,
            footPlantedTag,
            footPlantedLeftTag,
            footPlantedRightTag,
            { curves, isLeft, hitInfo ->
                resolveFootLockAlpha(curves, isLeft, hitInfo)
            }
        )
    }

    /**
     * 解析足锁对齐权重
     *
     * @param curves 动画曲线数据
     * @param isLeft true=左脚，false=右脚
     * @param hitInfo IK 碰撞命中结果
     * @return 锁权重
     */
    private fun resolveFootLockAlpha(
        curves: Map<String, Float>,
        isLeft: Boolean,
        hitInfo: IkFootHitInfo
    ): Float = resolveFootLockAlphaCore(
        curves,
        isLeft,
        hitInfo,
        animController.getLeftFootBoneNameForIk(),
        animController.getRightFootBoneNameForIk(),
        animController.getIkLockSignalsSnapshot()
    )

    /**
     * 执行 Rig Pass
     *
     * @return IK 环境快照
     */
    private fun executeRigPass(
        definition: ParallelGraphDefinition,
        isTeleporting: Boolean,
        prePose: PoseData,
        baseGraphContext: GraphContext?
    ): IkEnvironmentSnapshot? = executeRigPassCore(
        definition,
        isTeleporting,
        prePose,
        taskExecutor,
        graphParameters,
        rigPassGraphInstance,
        { graph -> rigPassGraphInstance = graph },
        animController,
        logger,
        getAnimatable().animatable as? Entity,
        { def, teleporting -> createRigPassGraphContext(def, teleporting) },
        { def, parameters -> createRigPassParameterResolver(def, parameters) },
        baseGraphContext,
        { createGraphWorldQueryService() },
        { curves -> refreshCurvesSnapshot(curves) }
    )

    // ========== 图驱动的移动执行 ==========

    /**
     * 将图 RootMotion 输出应用到实体
     *
     * @param poseData 含旋转的姿态输出
     * @param rootMotion 图输出的根骨骼运动
     * @param forcePredictIkTakeover 为 true 时由 Predict IK 接管，只提交零位移
     */
    private fun handleGraphRootMotion(
        poseData: PoseData,
        rootMotion: RootMotionData?,
        forcePredictIkTakeover: Boolean = false
    ) {
        // 阶梯残差平面锁启用时只保留竖直位移
        val correctedRootMotion =
            if (stairResidualPlanarLockActive && rootMotion != null) {
                // Horizontal translation is zeroed while the stair residual lock is on, and only Y
                // is kept. Example: (0.3, 0.1, -0.2) becomes (0, 0.1, 0).
                rootMotion.copy(
                    translation = Vec3(0.0, rootMotion.translation.y, 0.0)
                )
            } else {
                rootMotion
            }
        // The trace records both the raw graph translation and the clamped one so that the lock's
        // effect can be seen.
        tracePredictIkRelease(
            stage = "controller_graph_root_motion",
            details = "forceTakeover=$forcePredictIkTakeover graphTranslation=${formatDebugVec3(rootMotion?.translation)} " +
                "clampedTranslation=${formatDebugVec3(correctedRootMotion?.translation)} " +
                "stairResidualPlanarLock=$stairResidualPlanarLockActive graphBlendWeight=${formatDebugScalar(rootMotion?.blendWeight?.toDouble())} " +
                "poseBones=${poseData.boneTransforms.size}"
        )
        logRootMotionGraphOutput(rootMotion, correctedRootMotion, forcePredictIkTakeover)
        if (forcePredictIkTakeover) {
            // While takeover is on, a zero delta is still submitted instead of skipping
            // submission, so the controller still receives this frame's root motion input. The
            // graph motion is discarded.
            animController.handleRootMotionDeltaFromGraph(
                RootMotionData.ZERO,
                "PREDICT_IK_PATH_TAKEOVER",
                null
            )
            return
        }
        handleGraphRootMotionCore(
            poseData,
            correctedRootMotion,
            animController,
            rootMotionBridge,
            graphInstance
        )
    }

}
