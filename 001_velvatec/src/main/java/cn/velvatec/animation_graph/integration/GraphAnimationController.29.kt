package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.NoopGraphCommandSink
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerParallelGraphParameters
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.Logger

open class GraphAnimationController protected constructor(
    animatable: AnimationAnimatable<*>,
) {

    private companion object {
        const val GRAPH_SWITCH_WARMUP_STAGE_PLAYER_PROVIDERS = 0
        const val GRAPH_SWITCH_WARMUP_STAGE_UPDATE_NODES = 1
        const val GRAPH_SWITCH_WARMUP_STAGE_EVALUATE = 2
        const val GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS = 3
        const val POST_WARMUP_TRACE_FRAMES = 5
    }

    private val animController: AnimationPlaybackController = animatable.animController
    private val isServer: Boolean
    private val logger: Logger
    private var graphSwitchWarmupState: GraphSwitchWarmupState? = null
    private var postWarmupTraceFramesRemaining: Int = 0
    private var postWarmupTraceFrameIndex: Int = 0
    private var postWarmupTraceReason: String = ""
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()

    private fun runGraphSwitchWarmupSlice(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
    ): Boolean {
        // Returns false when no warmup is pending, so callers fall through to normal graph
        // execution; true means this frame was spent on warmup work.
        val state = graphSwitchWarmupState ?: return false
        val nowNanos = System.nanoTime()
        // The first slice stamps the start time and logs "activate"; its elapsed time is therefore
        // 0, and later slices measure from this stamp.
        val startedNanos = state.startedNanos ?: run {
            state.startedNanos = nowNanos
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = state.stage,
                durationNanos = 0L,
                elapsedNanos = 0L,
                rigPassEnabled = rigPassEnabled,
                event = "activate",
                reason = state.reason,
            )
            nowNanos
        }
        val elapsedNanos = nowNanos - startedNanos
        // Hard cap of two seconds across all slices: a warmup still running after that is dropped
        // and the caller goes back to normal execution.
        if (elapsedNanos >= 2_000_000_000L) {
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = state.stage,
                durationNanos = 0L,
                elapsedNanos = elapsedNanos,
                rigPassEnabled = rigPassEnabled,
                event = "timeout",
                reason = state.reason,
            )
            graphSwitchWarmupState = null
            return false
        }

        val animatable = getAnimatable().animatable
        val gameTime = (animatable as? LivingEntity)
            ?.level()
            ?.gameTime
            ?: Long.MIN_VALUE
        val stage = state.stage
        // Each slice gets a 5 ms budget from the start of this call; the graph's sliced warmup
        // calls are expected to stop at this deadline and report partial progress.
        val deadlineNanos = nowNanos + 5_000_000L
        // Warmup update context: zero delta time with REUSE mode and isWarmup set, and commands go
        // to the no-op sink so warmup emits no gameplay commands.
        val warmupContext = UpdateContext(
            deltaTime = 0f,
            partialTicks = 0f,
            graphContext = createPrePoseGraphContext(
                definition = graph.definition,
                isTeleporting = false,
                rigPassEnabled = rigPassEnabled,
                executionPhase = GraphExecutionPhase.UPDATE,
            ),
            gameTime = gameTime,
            updateMode = GraphUpdateMode.REUSE,
            isWarmup = true,
            deadlineNanos = deadlineNanos,
            commandSink = NoopGraphCommandSink,
        )
        val stageStartedAt = System.nanoTime()
        var eventMessage = "stage"
        var advanceStage = true
        try {
            when (stage) {
                GRAPH_SWITCH_WARMUP_STAGE_PLAYER_PROVIDERS -> {
                    // Player parameter preload runs at most once per warmup, even if the provider
                    // stage needs several slices; a failed preload is logged and still marked
                    // done.
                    if (!state.playerParametersPreloaded) {
                        try {
                            (getAnimatable().animatable as? Player)?.let { player ->
                                PlayerParallelGraphParameters.preloadGraphParameters(player, this)
                            }
                        } catch (e: Exception) {
                            logger.debug(
                                "Player graph parameter preload failed; continuing graph warmup",
                                e,
                            )
                        }
                        state.playerParametersPreloaded = true
                    }
                    val result = graph.warmup(warmupContext)
                    // An incomplete warmup keeps the stage unchanged so the next slice resumes it.
                    if (!result.complete) {
                        eventMessage = "slice_update_${result.processedNodes}"
                        advanceStage = false
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_UPDATE_NODES -> {
                    if (!state.updatePassComplete) {
                        val updatePassResult = graph.executeUpdatePassWarmupSlice(
                            warmupContext,
                            state.updatePassLayerIndex,
                            state.updatePassNodeIndex,
                            5_000_000L,
                        )
                        // The layer and node cursor is stored in the state so the next slice
                        // continues the update pass where this one stopped.
                        state.updatePassLayerIndex = updatePassResult.nextLayerIndex
                        state.updatePassNodeIndex = updatePassResult.nextNodeIndex
                        state.updatePassComplete = updatePassResult.complete
                        if (!updatePassResult.complete) {
                            eventMessage = "slice_nodes_${updatePassResult.processedNodes}_more"
                            advanceStage = false
                        } else {
                            eventMessage = "slice_nodes_${updatePassResult.processedNodes}_done"
                        }
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_EVALUATE -> {
                    if (!state.evaluateComplete) {
                        val evaluateContext = createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = false,
                            rigPassEnabled = rigPassEnabled,
                            executionPhase = if (rigPassEnabled) {
                                GraphExecutionPhase.PRE_POSE
                            } else {
                                GraphExecutionPhase.POST_IK
                            },
                        )
                        // The evaluate cache is cleared first so this evaluation computes fresh
                        // results instead of returning stale ones.
                        graph.clearEvaluateCache()
                        // Evaluation is suspending; runBlocking keeps the whole evaluate on this
                        // thread within one slice.
                        runBlocking {
                            graph.evaluate(evaluateContext)
                        }
                        state.evaluateComplete = true
                        eventMessage = "evaluate"
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS -> {
                    eventMessage = runGraphSwitchWarmupSettleSlice(graph, state, gameTime, rigPassEnabled)
                    // Immediate warmups settle once; otherwise settle while inside the window, up to eight passes.
                    val remainingSettlePasses =
                        state.settlePassesCompleted < 8
                    val hasRemainingSettleSlice = if (state.immediate) {
                        state.settlePassesCompleted < 1
                    } else {
                        // Non-immediate example: 300 ms after the start with 3 settle passes done,
                        // settling continues; once 500 ms pass or 8 passes complete, the stage
                        // advances.
                        elapsedNanos < 500_000_000L && remainingSettlePasses
                    }
                    advanceStage = !hasRemainingSettleSlice
                }
                else -> {
                    graphSwitchWarmupState = null
                    val durationNanos = System.nanoTime() - stageStartedAt
                    logGraphSwitchWarmup(
                        graph = graph.definition.id.toString(),
                        stage = stage,
                        durationNanos = durationNanos,
                        elapsedNanos = System.nanoTime() - startedNanos,
                        rigPassEnabled = rigPassEnabled,
                        event = "complete",
                        reason = state.reason,
                    )
                    return true
                }
            }
        } catch (e: Exception) {
            graphSwitchWarmupState = null
            val durationNanos = System.nanoTime() - stageStartedAt
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = stage,
                durationNanos = durationNanos,
                elapsedNanos = System.nanoTime() - startedNanos,
                rigPassEnabled = rigPassEnabled,
                event = "failed",
                reason = state.reason,
            )
            logger.warn(
                "Graph switch warmup failed; falling back to normal execution: stage={} graph={}",
                stage,
                graph.definition.id,
                e,
            )
            return false
        }

        if (advanceStage) {
            state.stage = stage + 1
        }
        // Stage UPDATE_PASS is the last real stage, so stepping past it ends the warmup: the state
        // is dropped and the post-warmup trace is armed for the next frames.
        if (state.stage > GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS) {
            eventMessage = "complete"
            graphSwitchWarmupState = null
            armPostWarmupTrace(state.reason)
        }
        val durationNanos = System.nanoTime() - stageStartedAt
        logGraphSwitchWarmup(
            graph = graph.definition.id.toString(),
            stage = stage,
            durationNanos = durationNanos,
            elapsedNanos = System.nanoTime() - startedNanos,
            rigPassEnabled = rigPassEnabled,
            event = eventMessage,
            reason = state.reason,
        )
        return true
    }

    /**
     * Non-immediate warmups run one slice per call; immediate ones loop within a 12 ms budget.
     */
    private fun consumeGraphSwitchWarmup(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
    ): Boolean {
        val state = graphSwitchWarmupState ?: return false
        if (!state.immediate) {
            return runGraphSwitchWarmupSlice(graph, rigPassEnabled)
        }
        // Immediate warmups keep slicing until they finish, fail or use up the time budget.
        val deadlineNanos = System.nanoTime() + 12_000_000L
        do {
            if (!runGraphSwitchWarmupSlice(graph, rigPassEnabled)) {
                return false
            }
            // A slice that finished the warmup clears the state but still returns true; this check
            // stops the loop and returns false, so the caller goes on with normal execution.
            if (graphSwitchWarmupState == null) {
                return false
            }
        } while (System.nanoTime() < deadlineNanos)
        return true
    }

    /**
     * Runs one step of a settle pass and returns the event label for logging; progress lives in
     * state.settleStage and the settle cursors.
     */
    private fun runGraphSwitchWarmupSettleSlice(
        graph: ParallelGraphInstance,
        state: GraphSwitchWarmupState,
        gameTime: Long,
        rigPassEnabled: Boolean,
    ): String {
        val graphContext = createPrePoseGraphContext(
            definition = graph.definition,
            isTeleporting = false,
            rigPassEnabled = rigPassEnabled,
            executionPhase = GraphExecutionPhase.UPDATE,
        )
        val queryService = createGraphWorldQueryService()
        val deadlineNanos = System.nanoTime() + 5_000_000L
        // Unlike the warmup slices, settling advances the graph at a 60 Hz delta (1/60 s) with
        // isWarmup false and a world query service, so the settle passes behave like real frames.
        val settleContext = UpdateContext(
            deltaTime = 1f / 60f,
            partialTicks = 0f,
            graphContext = graphContext,
            gameTime = gameTime,
            updateMode = GraphUpdateMode.ADVANCE,
            isWarmup = false,
            deadlineNanos = deadlineNanos,
            queryService = queryService,
            commandSink = NoopGraphCommandSink,
        )
        // Each settle pass runs a full update, then a sliced update pass, then records completion.
        return when (state.settleStage) {
            0 -> {
                graph.update(settleContext)
                state.settleStage = 1
                "settle_update_${state.settlePassesCompleted + 1}"
            }
            1 -> {
                // The settle update pass is sliced too; an unfinished pass returns early and keeps
                // settleStage at 1 so the next slice resumes from the saved cursor.
                if (!state.settleUpdatePassComplete) {
                    val updatePassResult = graph.executeUpdatePassWarmupSlice(
                        settleContext,
                        state.settleUpdatePassLayerIndex,
                        state.settleUpdatePassNodeIndex,
                        5_000_000L,
                    )
                    state.settleUpdatePassLayerIndex = updatePassResult.nextLayerIndex
                    state.settleUpdatePassNodeIndex = updatePassResult.nextNodeIndex
                    state.settleUpdatePassComplete = updatePassResult.complete
                    if (!updatePassResult.complete) {
                        return "settle_update_pass_${state.settlePassesCompleted + 1}_" +
                            "${updatePassResult.processedNodes}_more"
                    }
                }
                state.settleStage = 2
                "settle_update_pass_${state.settlePassesCompleted + 1}_done"
            }
            else -> {
                // Finishing a pass resets the stage and cursor so the next settle pass starts from
                // a full update again.
                state.settlePassesCompleted += 1
                state.settleStage = 0
                state.settleUpdatePassLayerIndex = 0
                state.settleUpdatePassNodeIndex = 0
                state.settleUpdatePassComplete = false
                "settle_complete_${state.settlePassesCompleted}"
            }
        }
    }

    /**
     * With diagnostics off, the trace counters are zeroed so no post-warmup frames get traced.
     */
    private fun armPostWarmupTrace(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) {
            postWarmupTraceFramesRemaining = 0
            postWarmupTraceFrameIndex = 0
            postWarmupTraceReason = ""
            return
        }
        postWarmupTraceFramesRemaining = POST_WARMUP_TRACE_FRAMES
        postWarmupTraceFrameIndex = 0
        postWarmupTraceReason = reason
    }

    private fun logGraphSwitchWarmupProbe(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
        event: String,
    ) {
        if (!graphSwitchWarmupVerboseLogs()) return
        val player = getAnimatable().animatable as? Player ?: return
        val frameIndex = animController.ikSamplingDebugFrameIndex
        // After the first three debug frames, probes are logged only while a warmup is still
        // pending.
        if (frameIndex > 3L && graphSwitchWarmupState == null) return
        val state = graphSwitchWarmupState
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} graph={} event={} state={} stage={} frame={} gameTick={} rigPass={} screen={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph.definition.id,
            event,
            if (state == null) "missing" else "present",
            state?.stage ?: -1,
            frameIndex,
            player.level().gameTime,
            rigPassEnabled,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmupClear(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) return
        val state = graphSwitchWarmupState ?: return
        val player = getAnimatable().animatable as? Player
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} event=clear reason={} state=present stage={} elapsed={}ms frame={} gameTick={} screen={}",
            player?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" }
                ?: if (isServer) "SERVER" else "CLIENT",
            player?.let { "${it.type.descriptionId}#${it.id}" } ?: "unknown",
            reason,
            state.stage,
            state.startedNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: 0L,
            animController.ikSamplingDebugFrameIndex,
            player?.level()?.gameTime ?: -1L,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmupPreserve(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) return
        val state = graphSwitchWarmupState ?: return
        val player = getAnimatable().animatable as? Player
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} event=preserve reason={} state=present stage={} elapsed={}ms frame={} gameTick={} screen={}",
            player?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" }
                ?: if (isServer) "SERVER" else "CLIENT",
            player?.let { "${it.type.descriptionId}#${it.id}" } ?: "unknown",
            reason,
            state.stage,
            state.startedNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: 0L,
            animController.ikSamplingDebugFrameIndex,
            player?.level()?.gameTime ?: -1L,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmup(
        graph: String,
        stage: Int,
        durationNanos: Long,
        elapsedNanos: Long,
        rigPassEnabled: Boolean,
        event: String,
        reason: String,
    ) {
        if (!graphWarmupDiagnosticsEnabled()) return
        // Without verbose logging, the frequent "gate" and partial "_more" events are dropped;
        // other events are still logged whenever diagnostics are on.
        if (!graphSwitchWarmupVerboseLogs() && (event == "gate" || event.endsWith("_more"))) return
        // Arms the trace before the player check below, so a "complete" event arms it even for
        // non-player entities.
        if (event == "complete") {
            armPostWarmupTrace(reason)
        }
        // Only player entities are logged.
        val player = getAnimatable().animatable as? Player ?: return
        logger.info(
            "[GraphSwitchWarmupDiag] side={} entity={} graph={} event={} reason={} stage={} duration={}ms elapsed={}ms frame={} gameTick={} rigPass={} screen={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph,
            event,
            reason,
            stage,
            durationNanos / 1_000_000L,
            elapsedNanos / 1_000_000L,
            animController.ikSamplingDebugFrameIndex,
            player.level().gameTime,
            rigPassEnabled,
            currentClientScreenName(),
        )
    }

    /**
     * Read from a JVM system property on every call, so it can be toggled at runtime with
     * System.setProperty.
     */
    private fun graphSwitchWarmupVerboseLogs(): Boolean =
        java.lang.Boolean.getBoolean("dbe.graph_switch_warmup_verbose")

    private fun graphWarmupDiagnosticsEnabled(): Boolean =
        graphSwitchWarmupVerboseLogs() || DbeRuntimeDiagnostics.performanceTraceEnabled()

    private fun hasExternalRotationOwner(): Boolean {
        val entity = getAnimatable().animatable as? LivingEntity
        if (hasActionFacingOwner()) return true
        val owner = graphParameters["spark.npc.rotation_owner"]
        // A rotation_owner parameter counts as external unless it is blank, "none", "auto" or
        // "turn_system", compared trimmed and lowercased in the root locale.
        return owner != null && owner.toString().trim().lowercase(Locale.ROOT).let { it.isNotEmpty() && it != "none" && it != "auto" && it != "turn_system" }
    }
}
