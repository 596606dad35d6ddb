package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.integration.AnimationParallelValidationDiagnostics
import cn.velvatec.animation_graph.integration.AnimationValidationRoute
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.ServerGraphAnimationController
import cn.velvatec.animation_graph.scheduling.AnimationBatchStage
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageDiagnostics
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageOrder
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageTiming
import cn.velvatec.animation_graph.scheduling.npcGraphCadenceStableHash
import cn.velvatec.animation_graph.scheduling.resolveNpcGraphCatchUpCadenceTicks
import cn.velvatec.animation_graph.scheduling.shouldEvaluateNpcGraphAtGameTick
import cn.velvatec.animation_graph.scheduling.supportsNpcGraphCadence
import cn.velvatec.animation_graph.scheduling.supportsSerialAnimationBatch
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import kotlinx.coroutines.runBlocking
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>,
    private var rootMotionConfig: RootMotionConfig,
) {
    /** 是否启用 IK 环境快照采样 */
    var enableIkSnapshot: Boolean = false

    @Volatile
    private var physicsSubstepIndexForDiagnostics: Int = 0

    @Volatile
    private var physicsSubstepCountForDiagnostics: Int = 0

    /** IK 环境快照：在 physTick() 末尾采样 */
    @Volatile
    var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
        internal set

    /** 当前 physTick 的 IK 采样语义。 */
    private var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE

    /** 上一个 physTick 的 IK 采样语义。 */
    private var ikSamplingSourceLastTick: IkSamplingSource = IkSamplingSource.NONE

    private var ikSamplingDebugFrameIndex: Long = 0L
    private var ikSamplingDebugLegacySkippedByGraphRigPass: Long = 0L
    private var ikSamplingDebugLastGameTime: Long? = null

    var lastIkSnapshot: IkEnvironmentSnapshot? = null
        private set

    /** 是否有待处理的传送重置 */
    private var pendingTeleportReset: Boolean = false

    private var speedChangeTime: Int = 0
    private var overallSpeed: Float = 0f
    private var lastAnimationPhysicsTickCount: Int? = null
    private var lastPlayerGraphExecutionGameTick: Long = Long.MIN_VALUE
    private var lastNpcGraphCadenceExecutionGameTick: Long = Long.MIN_VALUE
    private var lastNpcGraphCadenceTicks: Int = 1

    @Volatile
    private var mainThreadNpcGraphCadenceTicks: Int = 1

    private var lastPlayerGraphSkipLogGameTick: Long = Long.MIN_VALUE
    var graphAnimationController: GraphAnimationController? = null
        private set

    enum class IkSamplingSource {
        NONE,
        LEGACY,
        GRAPH_RIGPASS,
    }

    /**
     * Runs the graph's capture, update, finish-update, evaluate and commit stages strictly in that
     * order, each consuming the previous stage's result. When diagnostics are on, the order is
     * checked through AnimationBatchStageOrder and per-stage timings are recorded; otherwise no
     * clock reads occur.
     */
    private fun runFiveStageSerial(
        controller: GraphAnimationController,
        graphDeltaTimeSeconds: Float,
        animationDeltaTimeSeconds: Float,
    ) {
        val diagnosticsEnabled = AnimationBatchStageDiagnostics.isEnabled()
        val oracle = if (diagnosticsEnabled) AnimationBatchStageOrder() else null

        var stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        oracle?.enter(AnimationBatchStage.CAPTURE)
        val prepared = controller.prepareFiveStageUpdate(graphDeltaTimeSeconds, animationDeltaTimeSeconds)
        val captureNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.UPDATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        val updated = controller.updateFiveStage(prepared)
        val updateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.FINISH_UPDATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        val ready = controller.finishFiveStageUpdate(updated)
        val finishUpdateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.EVALUATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        // The evaluate stage suspends, so it blocks the calling thread until the evaluation
        // finishes.
        val evaluated = runBlocking { controller.evaluateFiveStage(ready) }
        val evaluateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.COMMIT)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        controller.commitFiveStage(evaluated)
        val commitNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        if (diagnosticsEnabled) {
            oracle?.complete()
            AnimationBatchStageDiagnostics.record(
                AnimationBatchStageTiming(
                    captureNanos = captureNanos,
                    updateNanos = updateNanos,
                    finishUpdateNanos = finishUpdateNanos,
                    evaluateNanos = evaluateNanos,
                    commitNanos = commitNanos,
                ),
            )
        }
    }

    fun physTick() {
        val diagStart = System.nanoTime()
        var deltaNanos = 0L
        var preGraphNanos = 0L
        var graphNanos = 0L
        var broadcastNanos = 0L
        var ikSampleNanos = 0L
        var ikFrameSetupNanos = 0L
        var teleportNanos = 0L
        var meshCompNanos = 0L
        var lockFreezeNanos = 0L
        val entityForDiag = animatable.animatable as? Player
        val entity = animatable.animatable as? Entity
        // Without an entity or level, the game tick is Long.MIN_VALUE, the same value used as the
        // "never executed" marker.
        val gameTick = entity?.level()?.gameTime ?: Long.MIN_VALUE
        val controller = graphAnimationController
        logNpcGraphCadenceConfigOnce()
        val requestedNpcGraphCadenceTicks =
            if (NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED) {
                mainThreadNpcGraphCadenceTicks
            } else {
                NPC_GRAPH_CADENCE_GAME_TICKS
            }
        val supportsNpcGraphStaggering =
            entity != null &&
                controller != null &&
                supportsNpcGraphCadence(
                    isPlayer = entity is Player,
                    hasGraphController = controller.graphInstance != null,
                    ikEnabled = enableIkSnapshot,
                    rigPassEnabled = controller.graphInstance?.definition?.rigPassEnabled == true,
                    r63RootIntegrated = rootMotionConfig.runtimePolicy.appliesRootMotion,
                    pendingTeleportReset = pendingTeleportReset,
                )
        // When staggering is not supported, the cadence falls back to 1, meaning every tick. The
        // previous cadence is still passed to the catch-up resolver before being overwritten, so a
        // change of cadence can widen the catch-up window for this tick.
        val npcGraphCadenceTicks =
            if (supportsNpcGraphStaggering) requestedNpcGraphCadenceTicks else 1
        val catchUpCadenceTicks =
            resolveNpcGraphCatchUpCadenceTicks(lastNpcGraphCadenceTicks, npcGraphCadenceTicks)
        lastNpcGraphCadenceTicks = npcGraphCadenceTicks
        val canStaggerNpcGraph = npcGraphCadenceTicks > 1
        // With a cadence above 1, an NPC graph runs only on the game ticks chosen from its stable
        // UUID hash and its last execution tick. On other ticks the whole physTick returns early,
        // skipping IK frame setup, teleport detection, mesh compensation and the speed countdown.
        if (
            canStaggerNpcGraph &&
            !shouldEvaluateNpcGraphAtGameTick(
                gameTime = gameTick,
                cadenceTicks = npcGraphCadenceTicks,
                entityHash = npcGraphCadenceStableHash(checkNotNull(entity).uuid),
                hasPreviousTimeline = lastAnimationPhysicsTickCount != null,
                lastExecutionGameTick = lastNpcGraphCadenceExecutionGameTick,
            )
        ) {
            return
        }
        // A player's graph runs at most once per game tick when IK snapshots are off. Later
        // physics substeps in the same game tick return early, relying on
        // lastPlayerGraphExecutionGameTick, which is written only after the graph actually ran.
        val canCoalescePlayerGraph = entityForDiag != null && controller != null && !enableIkSnapshot
        if (
            entityForDiag != null &&
            canCoalescePlayerGraph &&
            gameTick == lastPlayerGraphExecutionGameTick
        ) {
            logPlayerGraphPhysicsCoalesced(entityForDiag, gameTick)
            return
        }

        val deltaStart = System.nanoTime()
        val animationDelta = resolveAnimationDeltaTimeSeconds(
            maxElapsedSteps =
                when {
                    // The cap on catch-up steps depends on how often the graph may legitimately be
                    // skipped. A staggered NPC graph on a cadence of N game ticks may absorb up to
                    // N*3 physics steps, a coalesced player graph up to 3, and everything else
                    // only 1.
                    supportsNpcGraphStaggering && catchUpCadenceTicks > 1 -> catchUpCadenceTicks * 3
                    canCoalescePlayerGraph -> 3
                    else -> 1
                },
        )
        val graphDeltaTimeSeconds = animationDelta.deltaTimeSeconds
        val meshDeltaTimeSeconds = graphDeltaTimeSeconds.toDouble()
        deltaNanos = System.nanoTime() - deltaStart
        val preGraphStart = System.nanoTime()
        // IK frame setup for this tick
        val ikFrameSetupStart = System.nanoTime()
        // The previous tick's IK sampling source is kept before being reset. During the graph run
        // this tick's source may become GRAPH_RIGPASS, which decides below whether legacy sampling
        // is skipped.
        ikSamplingSourceLastTick = ikSamplingSourceThisTick
        ikSamplingSourceThisTick = IkSamplingSource.NONE
        ikSamplingDebugFrameIndex += 1L
        ikSamplingDebugLastGameTime = (animatable.animatable as? Entity)?.level()?.gameTime
        beginIkLockSignalsThisTick()
        ikFrameSetupNanos = System.nanoTime() - ikFrameSetupStart

        val teleportStart = System.nanoTime()
        autoDetectTeleport()
        teleportNanos = System.nanoTime() - teleportStart

        val shouldSampleIk = this.enableIkSnapshot
        // When IK is disabled, both snapshots are cleared so consumers never read a stale one.
        if (!shouldSampleIk) {
            this.ikEnvironmentSnapshot = null
            this.lastIkSnapshot = null
        }

        val meshCompStart = System.nanoTime()
        maybeLogMeshCompPhase("before_pre_graph_advance")
        advanceMeshCompensation(meshDeltaTimeSeconds)
        maybeLogMeshCompPhase("after_pre_graph_advance")
        maybeLogMeshCompPhase("before_graph")
        meshCompNanos = System.nanoTime() - meshCompStart
        preGraphNanos = System.nanoTime() - preGraphStart

        // 动画图执行（如果存在）
        controller?.also {
            val graphStart = System.nanoTime()
            val graphSafeForFiveStage =
                FIVE_STAGE_SERIAL_ENABLED && controller.supportsFiveStageSerial()
            val useSerialBatchStages =
                supportsSerialAnimationBatch(
                    enableFiveStageSerial = FIVE_STAGE_SERIAL_ENABLED,
                    isPlayer = entity is Player,
                    hasGraphController = controller.graphInstance != null,
                    ikEnabled = enableIkSnapshot,
                    rigPassEnabled = controller.graphInstance?.definition?.rigPassEnabled == true,
                    r63RootIntegrated = rootMotionConfig.runtimePolicy.appliesRootMotion,
                    pendingTeleportReset = pendingTeleportReset,
                    graphSafeForBatchPath = graphSafeForFiveStage,
                )
            // The five-stage batch path is used only when enabled, the graph supports it, and the
            // entity's IK, rig pass, root motion and teleport state allow it. Otherwise the
            // controller's single physTick performs the same update.
            if (useSerialBatchStages) {
                runFiveStageSerial(
                    controller = controller,
                    graphDeltaTimeSeconds = graphDeltaTimeSeconds,
                    animationDeltaTimeSeconds = animationDelta.timelineDeltaTimeSeconds,
                )
            } else {
                it.physTick(graphDeltaTimeSeconds, animationDelta.timelineDeltaTimeSeconds)
            }
            graphNanos = System.nanoTime() - graphStart
            if (AnimationParallelValidationDiagnostics.enabled()) {
                AnimationParallelValidationDiagnostics.recordDuration(
                    route = AnimationValidationRoute.SERIAL,
                    entity = entity,
                    graphId = controller.graphInstance?.definition?.id?.toString(),
                    durationNanos = graphNanos,
                )
                controller.recordLastValidationSemantic(AnimationValidationRoute.SERIAL)
            }
            if (canCoalescePlayerGraph) {
                lastPlayerGraphExecutionGameTick = gameTick
            }
            if (canStaggerNpcGraph) {
                lastNpcGraphCadenceExecutionGameTick = gameTick
            }
            recordRootMotionProducerFrame()

            // 服务端发包：将动画状态同步给客户端
            val level = animatable.animLevel
            if (level != null && !level.isClientSide) {
                val broadcastStart = System.nanoTime()
                (it as? ServerGraphAnimationController)?.broadcastAnimationState()
                broadcastNanos = System.nanoTime() - broadcastStart
            }
        }
        maybeLogMeshCompPhase("after_graph")

        // IK 环境快照采样：在 physTick 末尾采集
        if (shouldSampleIk) {
            val ikStart = System.nanoTime()
            val graph = graphAnimationController?.graphInstance?.definition
            val rigPassActive = graph?.rigPassEnabled == true
            // Legacy IK sampling is skipped only when the graph has a rig pass and that pass
            // already produced this tick's samples; otherwise it runs so a snapshot is still
            // taken.
            if (!(rigPassActive && ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS)) {
                sampleIkEnvironment()
            } else {
                ikSamplingDebugLegacySkippedByGraphRigPass += 1L
            }
            ikSampleNanos = System.nanoTime() - ikStart
        }

        // Count down the speed change, then reset overall speed
        if (speedChangeTime > 0) {
            speedChangeTime--
        } else {
            overallSpeed = 1f
        }

        val lockFreezeStart = System.nanoTime()
        // The IK lock signals opened in beginIkLockSignalsThisTick are frozen last, after graph
        // evaluation and IK sampling.
        freezeIkLockSignalsSnapshotThisTick()
        lockFreezeNanos = System.nanoTime() - lockFreezeStart

        val totalNanos = System.nanoTime() - diagStart
        // The breakdown is logged only for players, with tracing on, when the tick took at least
        // 50 ms.
        if (
            entityForDiag != null &&
            DbeRuntimeDiagnostics.performanceTraceEnabled() &&
            totalNanos >= 50_000_000L
        ) {
            DbeCore.LOGGER.info(
                "[PlayerAnimationControllerDiag] side={} entity={} substep={}/{} total={}ms delta={}ms preGraph={}ms ikFrameSetup={}ms teleport={}ms meshComp={}ms graph={}ms broadcast={}ms ikSample={}ms lockFreeze={}ms shouldSampleIk={} graphPresent={} gameTick={} frame={} timelineReason={} catchUpFrames={}",
                if (entityForDiag.level().isClientSide) "CLIENT" else "SERVER",
                "${entityForDiag.type.descriptionId}#${entityForDiag.id}",
                physicsSubstepIndexForDiagnostics + 1,
                physicsSubstepCountForDiagnostics,
                totalNanos / 1_000_000L,
                deltaNanos / 1_000_000L,
                preGraphNanos / 1_000_000L,
                ikFrameSetupNanos / 1_000_000L,
                teleportNanos / 1_000_000L,
                meshCompNanos / 1_000_000L,
                graphNanos / 1_000_000L,
                broadcastNanos / 1_000_000L,
                ikSampleNanos / 1_000_000L,
                lockFreezeNanos / 1_000_000L,
                shouldSampleIk,
                controller != null,
                entityForDiag.level().gameTime,
                ikSamplingDebugFrameIndex,
                animationDelta.timelineReason,
                animationDelta.timelineCatchUpFrames,
            )
        }
    }

    fun markPhysicsSubstepForDiagnostics(index: Int, count: Int) {
        // The index is stored as at least 0 and the count as at least 1, so the "substep
        // index+1/count" log line never shows a zero count.
        physicsSubstepIndexForDiagnostics = index.coerceAtLeast(0)
        physicsSubstepCountForDiagnostics = count.coerceAtLeast(1)
    }

    private fun logPlayerGraphPhysicsCoalesced(player: Player, gameTick: Long) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        // Coalescing messages are rate-limited to one per 20 game ticks per controller.
        if (gameTick - lastPlayerGraphSkipLogGameTick < 20L) return
        lastPlayerGraphSkipLogGameTick = gameTick
        if (!DbeCore.LOGGER.isInfoEnabled) return
        DbeCore.LOGGER.info(
            "[PlayerAnimPhysicsCoalesce] side={} entity={} gameTick={} frame={} reason=same_game_tick_graph_already_executed ikSnapshot={} rootMotionApplies={} graphPresent={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            gameTick,
            ikSamplingDebugFrameIndex,
            enableIkSnapshot,
            rootMotionConfig.runtimePolicy.appliesRootMotion,
            graphAnimationController != null,
        )
    }

    private fun resolveAnimationDeltaTimeSeconds(
        maxElapsedSteps: Int,
    ): AnimationDeltaSample {
        val level = animatable.animLevel ?: run {
            return buildAnimationDeltaSample(
                1.0f / 60.0f,
                null,
                null,
                null,
                null,
                "missing_physics_level",
            )
        }
        val physicsLevel = level.physicsLevel ?: run {
            return buildAnimationDeltaSample(
                1.0f / 60.0f,
                null,
                null,
                null,
                null,
                "missing_physics_level",
            )
        }
        val currentTick = physicsLevel.tickCount
        val previousTick = lastAnimationPhysicsTickCount
        lastAnimationPhysicsTickCount = currentTick
        // A missing previous tick (first call) or a physics tick count that did not advance or
        // went backwards falls back to one nominal 1/60 s step instead of a zero or negative
        // delta. The new tick count is stored before this check, so the next call measures from
        // here.
        if (previousTick == null || currentTick <= previousTick) {
            return buildAnimationDeltaSample(
                deltaTimeSeconds = 1.0f / 60.0f,
                currentPhysicsTick = currentTick,
                previousPhysicsTick = previousTick,
                rawElapsedSteps = previousTick?.let { currentTick - it },
                elapsedSteps = null,
                reason = if (previousTick == null) "first_sample" else "non_advancing_physics_tick",
            )
        }
        val rawElapsedSteps = currentTick - previousTick
        // Elapsed physics steps are clamped to 1..maxElapsedSteps, and a non-positive cap is
        // treated as 1. For example, with the tick count going from 100 to 107 and a cap of 3,
        // elapsedSteps is 3 and the delta is 3/60 = 0.05 s, reported as
        // "clamped_physics_tick_delta".
        val elapsedSteps = rawElapsedSteps.coerceIn(1, maxElapsedSteps.coerceAtLeast(1))
        return buildAnimationDeltaSample(
            deltaTimeSeconds = elapsedSteps / 60.0f,
            currentPhysicsTick = currentTick,
            previousPhysicsTick = previousTick,
            rawElapsedSteps = rawElapsedSteps,
            elapsedSteps = elapsedSteps,
            reason =
                when {
                    rawElapsedSteps == elapsedSteps -> "physics_tick_delta"
                    else -> "clamped_physics_tick_delta"
                },
        )
    }

    companion object {
        /**
         * With adaptive cadence off and a fixed cadence of 1, NPC staggering never triggers.
         */
        private val NPC_GRAPH_CADENCE_GAME_TICKS: Int = 1

        private val NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED: Boolean = false

        private val FIVE_STAGE_SERIAL_ENABLED: Boolean = true
    }
}
