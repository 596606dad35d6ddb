package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.player.PlayerAnimationWarmupDiagnostics
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * 剪辑节点
 * 播放指定动画剪辑，并向图参数写入播放状态
 */
open class ClipNode : NodeInstance() {
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)

        /** 单个阶段耗时达到该阈值（纳秒）时记录卡顿诊断 */
        private const val SLOW_STAGE_NANOS = 50_000_000L
    }

    /** 动画播放实例 */
    private var animInstance: AnimationPlaybackInstance? = null
    /** 上一次播放时间（物理轴） */
    private var prevAnimTime: Float = 0f
    /** 是否已经拿到过首个真实 tick 时间 */
    private var hasInitializedTime: Boolean = false

    /** 当前动画名 */
    private var animationName: String = ""
    /** 播放速度 */
    private var playSpeed: Float = 1.0f
    /** 是否循环 */
    private var loopEnabled: Boolean = true
    /** 播放模式 */
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    /** 剪辑标签 */
    private var clipTag: String? = null
    /** 是否启用显式帧采样 */
    private var fixedSampleActive: Boolean = false
    /** 显式帧采样是否直接跳转到显式帧时间 */
    private var teleportToExplicitTime: Boolean = true

    /** 显式帧采样重新初始化行为 */
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME
    /** 显式帧采样自定义起始位置 */
    private var fixedSampleStartPosition: Float = 0f
    /** 显式帧采样本 tick 是否会推进时间 */
    private var fixedSampleAdvancesTime: Boolean = false

    /** 最近一次已经处理的请求 token */
    private var lastHandledAnimationRequestToken: String? = null
    /** 单次播放是否已完成 */
    private var completedOneShotPlayback: Boolean = false
    /** 播放已累计时间 */
    private var playbackElapsed: Float = 0f
    /** 播放是否被打断 */
    private var playbackInterrupted: Boolean = false

    /**
     * 宿主下发 playbackRelease 时，ClipNode 只消费该事实关闭当前播放实例。
     */

    override fun onUpdate(context: UpdateContext) {
        val superUpdateStartedAt = System.nanoTime()
        super.onUpdate(context)
        val superUpdateDurationNanos = System.nanoTime() - superUpdateStartedAt
        val diagnosticsGraphContext = context.graphContext
        val graphId = getGraphInstance().definition.id
        if (superUpdateDurationNanos >= SLOW_STAGE_NANOS) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                graphContext = diagnosticsGraphContext,
                graphId = graphId,
                stage = "clip.superUpdate",
                durationNanos = superUpdateDurationNanos,
                detail = clipUpdateTraceDetail(context = context, stage = "super")
            )
        }
        val graphContext = context.graphContext
        // Listen-only means a forced update with effectively zero context weight, and no restart
        // or release. The node keeps its instance and publishes status but does not play.
        val listenOnly = context.forceUpdate && context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease

        // A blank animation name publishes an idle status and clears the current-clip parameters
        // only when they still point at this node.
        if (animationName.isBlank()) {
            val idleInstance = animInstance
            publishClipStatus(
                instance = idleInstance,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            idleInstance?.setGraphPlaybackWeight(0f)
            if (graphContext != null) {
                clearCurrentClipParametersIfMatches(graphContext)
            }
            return
        }

        // During warmup preload no instance is created. An idle status is published so readers see
        // an inactive clip.
        if (context.warmupPreload && animInstance == null) {
            publishClipStatus(
                instance = null,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            return
        }

        // Listen-only ticks with zero node weight return before the instance is created or
        // started.
        if (listenOnly && weight <= 0.0001f) {
            val instance = animInstance
            val fallbackRemaining = instance?.maxLength?.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance?.setGraphPlaybackWeight(0f)
            return
        }

        // A node with zero weight stays paused with its time kept. Restart or release still go
        // through, because both must reach the instance even when the weight is zero.
        if (weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease) {
            // 未激活时暂停播放，保留 time 不写入参数
            val instance = animInstance
            val fallbackRemaining = instance?.maxLength?.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance?.setGraphPlaybackWeight(0f)
            if (graphContext != null && instance != null) {
                publishServerNotifySnapshot(
                    context = context,
                    graphContext = graphContext,
                    instance = instance,
                    notifyPlayRate = 0f,
                    stableForTransitions = false
                )
            }
            return
        }

        val ensureInstanceStartedAt = System.nanoTime()
        // Stage timing is recorded in finally, so a slow stage is still diagnosed when it throws.
        val instance = try {
            if (isActive) {
                graphContext?.let { ctx ->
                    ensureAnimationInstance(ctx)?.also { inst ->
                        refreshTransitionParameters(ctx, inst)
                        // Listen-only and release ticks never start an idle instance. Release only
                        // winds down what is already playing.
                        if (!listenOnly && !context.playbackRelease) {
                            val startIfIdleStartedAt = System.nanoTime()
                            try {
                                startIfIdle(inst)
                            } finally {
                                val startIfIdleDurationNanos = System.nanoTime() - startIfIdleStartedAt
                                if (startIfIdleDurationNanos >= SLOW_STAGE_NANOS) {
                                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                        graphContext = graphContext,
                                        graphId = graphId,
                                        stage = "clip.startIfIdle",
                                        durationNanos = startIfIdleDurationNanos,
                                        detail = clipUpdateTraceDetail(
                                            context = context,
                                            instance = inst,
                                            stage = "startIfIdle"
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                animInstance
            }
        } finally {
            val ensureInstanceDurationNanos = System.nanoTime() - ensureInstanceStartedAt
            if (ensureInstanceDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    graphContext = graphContext,
                    graphId = graphId,
                    stage = "clip.ensureInstance",
                    durationNanos = ensureInstanceDurationNanos,
                    detail = clipUpdateTraceDetail(context = context, stage = "ensureInstance")
                )
            }
        }

        if (instance == null) {
            publishClipStatus(
                instance = null,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            return
        }
        graphContext?.let { ctx ->
            val syncBindingStartedAt = System.nanoTime()
            try {
                refreshSyncMarkerNameRemap(ctx)
                refreshSyncGroupBinding(ctx, instance)
            } finally {
                val syncBindingDurationNanos = System.nanoTime() - syncBindingStartedAt
                if (syncBindingDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.refreshSyncBinding",
                        durationNanos = syncBindingDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, stage = "syncBinding")
                    )
                }
            }
        }
        if (listenOnly) {
            // A non-positive maxLength is published as a null remaining time rather than a
            // negative or zero one.
            val fallbackRemaining = instance.maxLength.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance.setGraphPlaybackWeight(0f)
            return
        }

        if (!isActive) {
            val fallbackRemaining = instance.maxLength.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance.setGraphPlaybackWeight(0f)
            if (graphContext != null) {
                publishServerNotifySnapshot(
                    context = context,
                    graphContext = graphContext,
                    instance = instance,
                    notifyPlayRate = 0f,
                    stableForTransitions = false
                )
            }
            return
        }

        // A missing controller means speed 1.
        val overallSpeed = graphContext?.animController?.overallSpeed ?: 1f
        graphContext?.let { ctx ->
            val refreshParamsStartedAt = System.nanoTime()
            try {
                refreshTransitionParameters(ctx, instance)
                handleAnimationRequest(ctx, instance)

                // 参数优先级：playSpeed 优先，无效时回退到 play_speed。
                val speedParam = getFloatParameter("playSpeed", Float.NaN, ctx)
                    .takeIf { it.isFinite() }
                val effectivePlaySpeedInput = speedParam
                    ?: getFloatParameter("play_speed", playSpeed, ctx)
                val effectivePlaySpeed = effectivePlaySpeedInput.takeIf { it.isFinite() && it >= 0f } ?: 1f
                // instance.speed is written only on a change, so any speed set on the instance
                // elsewhere is kept while the parameter stays the same.
                if (effectivePlaySpeed != playSpeed) {
                    playSpeed = effectivePlaySpeed
                    instance.speed = effectivePlaySpeed
                }

                val effectivePlaybackMode = resolvePlaybackMode(ctx, playbackMode)
                // Changing the playback mode resets the one-shot completion, the elapsed time and
                // the interrupted flag, so the new mode starts fresh.
                if (effectivePlaybackMode != playbackMode) {
                    playbackMode = effectivePlaybackMode
                    loopEnabled = playbackMode == ClipPlaybackMode.LOOP
                    instance.loopOverride = loopForPlaybackMode(playbackMode)
                    completedOneShotPlayback = false
                    playbackElapsed = 0f
                    playbackInterrupted = false
                }
                refreshExplicitFrameParameters(ctx)
                // Teleport stays on only when both parameter spellings allow it. Either one set to
                // false turns it off.
                teleportToExplicitTime =
                    getBoolParameter("teleportToExplicitTime", teleportToExplicitTime, ctx) &&
                        getBoolParameter("teleport_to_explicit_time", teleportToExplicitTime, ctx)
                fixedSampleReinitializationBehavior =
                    ctx.resolveFixedSampleReinitializationBehavior(fixedSampleReinitializationBehavior)
                fixedSampleStartPosition = ctx.resolveFixedSampleStartPosition(fixedSampleStartPosition)
                refreshSyncMarkerNameRemap(ctx)
            } finally {
                val refreshParamsDurationNanos = System.nanoTime() - refreshParamsStartedAt
                if (refreshParamsDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.refreshParams",
                        durationNanos = refreshParamsDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, stage = "refreshParams")
                    )
                }
            }
        }
        val fixedSampleStartedAt = System.nanoTime()
        val fixedSampleTime = graphContext?.let { resolveFixedSampleTime(instance, it) }
        fixedSampleActive = fixedSampleTime != null
        val fixedSampleDurationNanos = System.nanoTime() - fixedSampleStartedAt
        if (fixedSampleDurationNanos >= SLOW_STAGE_NANOS) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                graphContext = graphContext,
                graphId = graphId,
                stage = "clip.resolveFixedSample",
                durationNanos = fixedSampleDurationNanos,
                detail = clipUpdateTraceDetail(context = context, instance = instance, stage = "fixedSample")
            )
        }
        val fixedSampleParticipatesInSync =
            fixedSampleActive && shouldFixedSampleParticipateInSync(instance)
        // Fixed sampling advances time when it takes part in sync, or when it interpolates toward
        // the frame instead of teleporting.
        fixedSampleAdvancesTime =
            fixedSampleActive && (fixedSampleParticipatesInSync || !teleportToExplicitTime)
        if (context.playbackRelease) {
            requestGraphPlaybackRelease(instance = instance, context = context)
        }
        // The first matching case wins. A fixed sample outside sync, or a finished idle one-shot,
        // forces weight 0 even during release.
        val graphWeightReason = when {
            fixedSampleActive && !fixedSampleParticipatesInSync -> "fixed_sample_no_sync"
            isCompletedIdleOneShot(instance) -> "completed_idle_once"
            context.playbackRelease && instance.state != AnimationPlaybackState.IDLE -> "playback_release"
            else -> "node_weight"
        }
        // playback_release 取节点与实例权重的较大值，无效时回退为 1。
        val resolvedGraphPlaybackWeight = when (graphWeightReason) {
            "playback_release" -> (maxOf(weight, instance.weight)).takeIf { it.isFinite() && it > 0f }
                ?.coerceIn(0f, 1f) ?: 1f

            "fixed_sample_no_sync",
            "completed_idle_once" -> 0f

            else -> (weight.takeIf { it.isFinite() && it > 0f } ?: 0f).coerceIn(0f, 1f)
        }
        val beforeGraphWeight = instance.weight
        val beforeCurrentWeight = instance.currentWeight
        // 相机权重在此每帧同步刷新
        instance.cameraWeight = resolveCameraPlaybackWeight(graphContext)
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 1f
        instance.setGraphPlaybackWeight(resolvedGraphPlaybackWeight)
        traceClipWeightDecision(
            graphContext = graphContext,
            context = context,
            instance = instance,
            reason = graphWeightReason,
            resolvedGraphPlaybackWeight = resolvedGraphPlaybackWeight,
            beforeGraphWeight = beforeGraphWeight,
            beforeCurrentWeight = beforeCurrentWeight,
            fixedSampleParticipatesInSync = fixedSampleParticipatesInSync
        )

        val currentClipTag = clipTag
        var timeRemainingForCurrentClip: Float? = null
        if (currentClipTag != null) {
            val timeParamStartedAt = System.nanoTime()
            val timeValue = fixedSampleTime ?: instance.typedTime
            // The remaining time is clamped at zero. For example, maxLength 2 at time 2.5 gives 0.
            // A fixed sample reports from the explicit frame, not from the instance time.
            val remaining = (instance.maxLength - timeValue).coerceAtLeast(0f)
            timeRemainingForCurrentClip = remaining
            val timeParamKey = "clip.$currentClipTag.timeRemaining"
            try {
                // A failed parameter write is logged and skipped, so one bad key does not stop the
                // tick.
                getGraphInstance().setParameter(timeParamKey, remaining)
            } catch (e: Exception) {
                logger.warn("ClipNode ${getDefinition().id}: 写入图参数 $timeParamKey 失败", e)
            } finally {
                val timeParamDurationNanos = System.nanoTime() - timeParamStartedAt
                if (timeParamDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.writeTimingParam",
                        durationNanos = timeParamDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, stage = "timeRemaining")
                    )
                }
            }
        }

        val stateSpeed = resolveStateMachinePlayRate(context, graphContext)
        // 显式帧采样时冻结时间推进。
        val effectiveSpeed = if (fixedSampleActive) 0f else (overallSpeed * stateSpeed)

        val tagForPlayRate = clipTag
        var playRateForCurrentClip: Float? = null
        if (tagForPlayRate != null) {
            val playRateParamKey = "clip.$tagForPlayRate.playRate"
            // The published rate falls back to 1 when invalid, but the tempo rate below falls back
            // to 0. Elapsed time never grows from an invalid rate.
            val authoredPlayRate = (instance.speed * effectiveSpeed)
                .takeIf { it.isFinite() && it >= 0f }
                ?: 1f
            playRateForCurrentClip = authoredPlayRate
            try {
                getGraphInstance().setParameter(playRateParamKey, authoredPlayRate)
            } catch (e: Exception) {
                logger.debug("ClipNode ${getDefinition().id}: 写入图参数 $playRateParamKey 失败", e)
            }
        }

        val resolvedTempoRate = (instance.speed * effectiveSpeed)
            .takeIf { it.isFinite() && it >= 0f }
            ?: 0f
        if (!fixedSampleActive && resolvedTempoRate > 0f &&
            instance.state != AnimationPlaybackState.IDLE
        ) {
            // Elapsed time counts scaled playback only while running and not fixed. For example, a
            // delta of 0.05 at rate 2 adds 0.1.
            playbackElapsed += (context.animationDeltaTime * resolvedTempoRate).coerceAtLeast(0f)
        }
        publishClipStatus(
            instance = instance,
            active = isClipLifecycleActive(instance),
            remaining = timeRemainingForCurrentClip,
            playRate = playRateForCurrentClip
        )
        graphContext?.let {
            val currentClipParametersStartedAt = System.nanoTime()
            try {
                publishCurrentClipParameters(
                    graphContext = it,
                    instance = instance,
                    remaining = timeRemainingForCurrentClip,
                    playRate = playRateForCurrentClip
                )
            } finally {
                val currentClipParametersDurationNanos = System.nanoTime() - currentClipParametersStartedAt
                if (currentClipParametersDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.publishCurrentClip",
                        durationNanos = currentClipParametersDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            stage = "publishCurrentClip"
                        )
                    )
                }
            }
        }

        // 图驱动推进期间临时关闭实例自驱动，避免双重推进；推进结束后恢复。
        val originalSelfDriving = instance.selfDriving
        // Self-driving is turned off around the graph-driven advance so the instance is not
        // advanced twice in one tick. It is restored after the fixed-sample block. An exception
        // thrown by physTick leaves it false, because the restore is not in a finally.
        instance.selfDriving = false

        // A fixed-sample time is written before physTick so the tick starts from the explicit
        // frame. It is written again afterwards, so the sampled pose stays on that frame whatever
        // physTick did.
        if (fixedSampleTime != null) {
            // fixed mode: 时间始终重写为显式帧
            instance.time = fixedSampleTime
        }
        val preTime = instance.typedTime
        val preState = instance.state
        var postTime = preTime
        val physTickStartedAt = System.nanoTime()
        try {
            instance.physTick(effectiveSpeed, context.animationDeltaTime)
            postTime = instance.typedTime
        } finally {
            val physTickDurationNanos = System.nanoTime() - physTickStartedAt
            if (physTickDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    graphContext = graphContext,
                    graphId = graphId,
                    stage = "clip.physTick",
                    durationNanos = physTickDurationNanos,
                    detail = clipUpdateTraceDetail(
                        context = context,
                        instance = instance,
                        stage = "physTick",
                        preTime = preTime,
                        postTime = postTime,
                        statePlayRate = stateSpeed,
                        effectiveSpeed = effectiveSpeed
                    )
                )
            }
        }
        traceClipTimeSync(
            graphContext = graphContext,
            context = context,
            instance = instance,
            preState = preState,
            preTime = preTime,
            postTime = postTime,
            effectiveSpeed = effectiveSpeed
        )
        var fixedSampleMoved = false
        var fixedSampleNotifyPlayRate = 0f
        if (fixedSampleTime != null) {
            // 允许推进时间时，计算本 tick 从上一采样位置到目标采样时间的位移，
            // 并把 [tickStart, targetSampleTime] 记录为资产推进区间。
            val applyFixedSampleStartedAt = System.nanoTime()
            try {
                // This overwrites whatever time physTick produced. When fixed sampling is active,
                // the instance always ends the tick exactly on fixedSampleTime.
                instance.time = fixedSampleTime
                // When time does not advance, the tick range collapses to the target itself, so
                // the move delta is zero and no range is recorded.
                val fixedSampleTickStartTime = if (fixedSampleAdvancesTime) {
                    resolveFixedSamplePreviousTimeForTick(instance, fixedSampleTime)
                } else {
                    fixedSampleTime
                }
                val fixedSampleExplicitMove = if (fixedSampleAdvancesTime) {
                    // The move is measured from the previous sample position to the target. It
                    // uses the instance's duration and effective loop flag, so a looping clip can
                    // wrap across its end.
                    computeExplicitSampleMoveDelta(
                        previousTime = fixedSampleTickStartTime,
                        targetTime = fixedSampleTime,
                        duration = instance.maxLength,
                        loopEnabled = instance.effectiveLoop
                    )
                } else {
                    0f
                }
                if (fixedSampleAdvancesTime) {
                    // Moves of 0.0001 or less count as no movement. With no movement, no notify
                    // tick is dispatched and the snapshot is not marked stable.
                    fixedSampleMoved = abs(fixedSampleExplicitMove) > 0.0001f
                    fixedSampleNotifyPlayRate =
                        resolveFixedSampleNotifyPlayRate(fixedSampleExplicitMove, context.animationDeltaTime)
                    instance.recordAssetTickRange(
                        preTime = fixedSampleTickStartTime,
                        postTime = fixedSampleTime,
                        deltaTime = context.animationDeltaTime,
                        moveDelta = fixedSampleExplicitMove
                    )
                }
                // prevAnimTime is pinned to the target on every non-advancing tick, and on the
                // first tick ever. On later advancing ticks it is left for the previous-time
                // lookup to use.
                if (!fixedSampleAdvancesTime || !hasInitializedTime) {
                    prevAnimTime = fixedSampleTime
                    hasInitializedTime = true
                }
            } finally {
                val applyFixedSampleDurationNanos = System.nanoTime() - applyFixedSampleStartedAt
                if (applyFixedSampleDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.applyFixedSample",
                        durationNanos = applyFixedSampleDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            stage = "applyFixedSample"
                        )
                    )
                }
            }

        }
        instance.selfDriving = originalSelfDriving
        emitAnimationRequestCompletionIfNeeded(
            graphContext = graphContext,
            instance = instance,
            preState = preState,
            preTime = preTime,
            postTime = postTime
        )
        if (PlayerAnimationWarmupDiagnostics.enabled()) {
            PlayerAnimationWarmupDiagnostics.recordClipUpdate(
                graphContext = graphContext,
                graphId = getGraphInstance().definition.id.toString(),
                nodeId = getDefinition().id,
                animationName = animationName,
                physicsTick = context.physicsTick,
                updateMode = context.updateMode.toString(),
                forceUpdate = context.forceUpdate,
                contextWeight = context.weight,
                nodeWeight = weight,
                instanceWeight = instance.currentWeight,
                state = instance.state.toString(),
                preTime = preTime,
                postTime = postTime,
                maxLength = instance.maxLength,
                deltaTime = context.deltaTime,
                animationDeltaTime = context.animationDeltaTime,
                playSpeed = playSpeed,
                instanceSpeed = instance.speed,
                controllerSpeed = overallSpeed,
                statePlayRate = stateSpeed,
                effectiveSpeed = effectiveSpeed,
                fixedSampleActive = fixedSampleActive,
                stateMachineId = context.notifyContext?.stateMachineId,
                stateId = context.notifyContext?.stateId
            )
        }
        graphContext?.let {
            // notify 快照仅在以下条件同时满足时视为稳定：
            // 1. 活动态（ENTER/WORK）且确实有贡献权重（上下文或自身）
            // 2. fixed sample 若未推进图时间，则禁止产 notify
            val hasGraphContribution = context.weight > 0.0001f || weight > 0.0001f
            val notifyAllowedByFixedSample = !fixedSampleActive || fixedSampleMoved
            val snapshotNotifyPlayRate = if (fixedSampleActive) {
                fixedSampleNotifyPlayRate
            } else {
                (instance.speed * effectiveSpeed)
                    .takeIf { rate -> rate.isFinite() && rate >= 0f }
                    ?: 0f
            }
            val publishNotifySnapshotStartedAt = System.nanoTime()
            try {
                // A snapshot feeds transitions only when the clip contributes weight, fixed
                // sampling actually moved, and the state is ENTER or WORK.
                val stableForTransitions = hasGraphContribution &&
                    notifyAllowedByFixedSample &&
                    instance.state in listOf(AnimationPlaybackState.ENTER, AnimationPlaybackState.WORK)
                publishServerNotifySnapshot(
                    context = context,
                    graphContext = it,
                    instance = instance,
                    notifyPlayRate = snapshotNotifyPlayRate,
                    stableForTransitions = stableForTransitions
                )
            } finally {
                val notifySnapshotDurationNanos = System.nanoTime() - publishNotifySnapshotStartedAt
                if (notifySnapshotDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        graphContext = graphContext,
                        graphId = graphId,
                        stage = "clip.publishNotifySnapshot",
                        durationNanos = notifySnapshotDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            stage = "publishNotifySnapshot"
                        )
                    )
                }
            }
        }

        val notifyTickStartedAt = System.nanoTime()
        try {
            // A fixed sample that did not move dispatches no notify tick, so frames that are held
            // again do not fire notifies twice.
            if (!fixedSampleActive || fixedSampleMoved) {
                val dispatchTick: () -> Unit = {
                    instance.tick(
                        dispatchContext = context.notifyContext,
                        notifyDispatchContext = AnimationNotifyDispatchContext(
                            source = AnimationNotifyDispatchSource.QUEUED_CLIP,
                            transitionRequestToken = lastHandledAnimationRequestToken,
                            transitionWeight = instance.currentWeight,
                            sourceNodeId = getDefinition().id,
                            immediate = false
                        )
                    )
                }
                val animController = graphContext?.animController
                if (animController != null) {
                    // With a controller present, the notify tick is deferred to it rather than run
                    // inside the graph update. Without one it runs at once.
                    animController.deferGraphNotifyTick(dispatchTick)
                } else {
                    dispatchTick()
                }
            }
        } finally {
            val notifyTickDurationNanos = System.nanoTime() - notifyTickStartedAt
            if (notifyTickDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    graphContext = graphContext,
                    graphId = graphId,
                    stage = "clip.notifyTick",
                    durationNanos = notifyTickDurationNanos,
                    detail = clipUpdateTraceDetail(context = context, instance = instance, stage = "notifyTick")
                )
            }
        }
    }

}
