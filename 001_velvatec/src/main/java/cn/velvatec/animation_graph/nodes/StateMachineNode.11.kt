package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.StateMachineSnapshot
import cn.velvatec.animation_graph.debug.TransitionSnapshot
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.NoopGraphCommandSink
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.integration.AnimationNotifyContext
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import kotlinx.coroutines.runBlocking

/**
 * 状态机节点——管理各状态的权重、状态之间的过渡以及各状态的姿态图实例。
 */
class StateMachineNode : NodeInstance() {
    private var machine: StateMachineDefinition? = null

    /** 每个状态的当前权重（含混合状态） */
    private val stateWeights = mutableMapOf<String, Float>()

    /** 本帧已准备过的状态姿态图 */
    private val stateGraphsPreparedThisFrame = mutableSetOf<String>()

    /** 当前主状态ID */
    private var currentStateId: String? = null

    /** 当前状态经过的时间 */
    private var stateElapsedTime: Float = 0f

    /** 当前活跃的过渡（可能同时有多个） */
    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()

    /** 权重已归零、但仍需以零权重再更新一次姿态图的状态 */
    private val statesPendingZeroWeightUpdate = LinkedHashSet<String>()

    /** 逐骨骼混合权重缓存 */
    private val perBoneBlendData: MutableMap<String, PerBoneStateBlendData> = mutableMapOf()

    /**
     * 状态的运行时姿态图实例（懒创建）。
     * 仅当 [cn.velvatec.animation_graph.definition.StateDefinition.poseGraphId] 非空时创建。
     */
    private val stateGraphInstances = mutableMapOf<String, ParallelGraphInstance>()

    /**
     * 状态图评估输出的缓存。
     */
    private val stateGraphOutputCache = mutableMapOf<String, NodeOutput>()

    /**
     * 需要跨帧继续执行的状态图 warmup 进度（下一层索引, 下一节点索引）。
     */
    private val stateGraphWarmupProgress = mutableMapOf<String, Pair<Int, Int>>()

    private fun updateStateGraphs(context: UpdateContext) {
        val updateStartedAt = System.nanoTime()
        var updatedStateGraphs = 0
        try {
            val mdl = machine ?: return
            val parentGraphContext = context.graphContext ?: return

            val sharedParams = graphInstance.parameterStorage
            for ((stateId, localWeight) in stateWeights.entries) {
                // A state at or below the 0.0001 threshold is normally skipped, but one still
                // listed in statesPendingZeroWeightUpdate gets exactly one more update at weight 0
                // so its graph can release, then leaves the set.
                val zeroWeightRelease = localWeight <= 0.0001f && stateId in statesPendingZeroWeightUpdate
                // The outer-weight skip is lifted during playback restart or release so child
                // graphs still see those transitions even while the node itself contributes
                // nothing.
                if ((localWeight <= 0.0001f && !zeroWeightRelease) ||
                    (context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease)
                ) {
                    continue
                }

                // During warmup preload the budget is checked before each state; once it runs out
                // the rest of the states wait for a later frame.
                if (context.warmupPreload && context.remainingWarmupBudgetNanos() <= 0L) {
                    return
                }

                val state = mdl.states.find { it.id == stateId }
                if (state?.poseGraphId == null) {
                    // A state without a pose graph has nothing to release, so its pending
                    // zero-weight entry is dropped here or it would be retried every frame.
                    if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                    continue
                }

                // Graph instances are created lazily and cached per state; a null result is not
                // cached, so creation is attempted again next frame.
                val childGI = stateGraphInstances[stateId] ?: createStateGraphInstance(state, parentGraphContext)?.also {
                    stateGraphInstances[stateId] = it
                }

                if (childGI == null) {
                    // Same reason as above: with no instance there is nothing to release, so the
                    // pending entry is cleared.
                    if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                    continue
                }

                val subCtx = parentGraphContext.createSubContext(
                    childGI.definition,
                    emptyMap(),
                    sharedParams,
                )

                // The notify stack grows by one (machine id, state id) pair per nesting level, so
                // nested state machines report their full path.
                val nodeNotifyContext = AnimationNotifyContext(
                    mdl.id,
                    stateId,
                    context.notifyContext?.stack.orEmpty() + (mdl.id to stateId),
                )

                val stateUpdateStartedAt = System.nanoTime()
                // forceUpdate is raised for the release pass so a zero-weight update still runs
                // instead of being skipped by the child.
                val stateUpdateContext = context.copy(
                    weight = if (zeroWeightRelease) 0f else effectiveChildWeight(context.weight, localWeight),
                    graphContext = subCtx,
                    notifyContext = nodeNotifyContext,
                    forceUpdate = context.forceUpdate || zeroWeightRelease,
                )
                childGI.update(stateUpdateContext)

                if (context.warmupPreload) {
                    // The budget is re-read after childGI.update because that call may have used
                    // part of it.
                    val remainingBudgetNanos = stateUpdateContext.remainingWarmupBudgetNanos()
                    if (remainingBudgetNanos <= 0L) return

                    // Warmup resumes from the saved (layer index, node index) pair, or from (0, 0)
                    // when no slice is pending for this state.
                    val pendingProgress = stateGraphWarmupProgress[stateId]
                    val warmupSlice = childGI.executeUpdatePassWarmupSlice(
                        stateUpdateContext,
                        pendingProgress?.first ?: 0,
                        pendingProgress?.second ?: 0,
                        remainingBudgetNanos,
                    )
                    // Only a completed slice marks the state as prepared this frame; an incomplete
                    // one stores where to resume next time.
                    if (warmupSlice.complete) {
                        stateGraphWarmupProgress.remove(stateId)
                        stateGraphsPreparedThisFrame += stateId
                    } else {
                        stateGraphWarmupProgress[stateId] = warmupSlice.nextLayerIndex to warmupSlice.nextNodeIndex
                    }
                } else {
                    // A normal pass discards any half-done warmup progress, since the full update
                    // pass runs from the start.
                    stateGraphWarmupProgress.remove(stateId)
                    childGI.executeUpdatePass(stateUpdateContext)
                    stateGraphsPreparedThisFrame += stateId
                }
                // Evaluation is warmed only with a no-op command sink, a set warmup deadline, a
                // visible outer weight and no release in progress.
                if (shouldWarmStateGraphEvaluation(context)) {
                    val evaluateStartedAt = System.nanoTime()
                    try {
                        // runBlocking blocks the update thread until the suspend evaluation
                        // finishes; its duration is logged when it reaches 50 ms.
                        stateGraphOutputCache[stateId] = runBlocking {
                            childGI.updateStateGraphsOutput(subCtx)
                        }
                    } finally {
                        val evaluateDurationNanos = System.nanoTime() - evaluateStartedAt
                        if (evaluateDurationNanos >= 50_000_000L) {
                            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                parentGraphContext,
                                graphInstance.definition.id,
                                "state_machine.stateGraph.warmEvaluate",
                                evaluateDurationNanos,
                                "state=$stateId stateGraph=${state.poseGraphId} localWeight=${formatDebugFloat(localWeight)} outerWeight=${formatDebugFloat(context.weight)} node=${definition.id} machine=${mdl.id}",
                            )
                        }
                    }
                }
                // The pending entry is removed only after the release update has actually run.
                if (zeroWeightRelease) statesPendingZeroWeightUpdate -= stateId
                updatedStateGraphs++

                val stateUpdateDurationNanos = System.nanoTime() - stateUpdateStartedAt
                if (stateUpdateDurationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        parentGraphContext,
                        graphInstance.definition.id,
                        "state_machine.stateGraph.update",
                        stateUpdateDurationNanos,
                        "state=$stateId stateGraph=${state.poseGraphId} localWeight=${formatDebugFloat(localWeight)} outerWeight=${formatDebugFloat(context.weight)} node=${definition.id} machine=${mdl.id}",
                    )
                }
                // Checked again after each state so an expensive state does not let the loop start
                // another past the budget.
                if (context.warmupPreload && context.remainingWarmupBudgetNanos() <= 0L) return
            }
        } finally {
            // Runs on every exit path, including the early budget returns, so slow partial passes
            // are still reported.
            val updateDurationNanos = System.nanoTime() - updateStartedAt
            if (updateDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.updateStateGraphs",
                    updateDurationNanos,
                    "updatedStates=$updatedStateGraphs ${stateMachineTraceDetail(context)}",
                )
            }
        }
    }

    /**
     * The weight test uses the outer context weight, not the state's local weight.
     */
    private fun shouldWarmStateGraphEvaluation(context: UpdateContext): Boolean =
        context.commandSink === NoopGraphCommandSink &&
            context.warmupDeadlineNanos > 0L &&
            context.weight > 0.0001f &&
            !context.playbackRelease

    private fun stateMachineTraceDetail(context: UpdateContext?): String =
        "node=${definition.id} machine=${machine?.id ?: "unknown"} current=${currentStateId ?: "-"} active=${isActive} " +
            "nodeWeight=${formatDebugFloat(weight)} dt=${context?.let { formatDebugFloat(it.deltaTime) } ?: "-"} animDt=${context?.let { formatDebugFloat(it.animationDeltaTime) } ?: "-"} " +
            "weights=${activeStateWeightsDebug()} activeTransitions=${activeTransitionsDebug()}"

    /**
     * Inline so block can return from the caller; the finally block logs stages that take 50 ms or
     * more even when block throws.
     */
    private inline fun <T> measureStateMachineUpdateStage(
        context: UpdateContext,
        stage: String,
        block: () -> T,
    ): T {
        val startedAt = System.nanoTime()
        return try {
            block()
        } finally {
            val durationNanos = System.nanoTime() - startedAt
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.update.$stage",
                    durationNanos,
                    stateMachineTraceDetail(context),
                )
            }
        }
    }

    /**
     * Lists only states above the 0.0001 threshold; "-" is used when none are.
     */
    private fun activeStateWeightsDebug(): String =
        stateWeights.asSequence()
            .filter { (_, weight) -> weight > 0.0001f }
            .joinToString(separator = ",") { (stateId, weight) ->
                "$stateId:${formatDebugFloat(weight)}"
            }
            .ifBlank { "-" }

    private fun activeTransitionsDebug(): String =
        activeTransitions.joinToString(separator = ",") { entry ->
            "${entry.previousStateId}->${entry.nextStateId}:${formatDebugFloat(entry.alpha)}:${entry.logicType.name}:${entry.blendMode.name}"
        }.ifBlank { "-" }

    /**
     * 构建调试快照。
     *
     * @param enablePerBone 是否包含逐骨骼权重 Map。
     * @return null 表示节点未激活或未初始化
     */
    internal fun buildDebugSnapshot(enablePerBone: Boolean): StateMachineSnapshot? {
        // Returns null when no machine is set or the node is inactive, as the doc comment says.
        machine ?: return null
        if (!isActive) return null
        // Copies are taken so the snapshot does not change as later frames update the live maps
        // and list.
        val weightsCopy = stateWeights.toMap()
        val transitionsCopy = activeTransitions.map { t ->
            TransitionSnapshot(
                t.previousStateId,
                t.nextStateId,
                t.alpha,
                t.logicType.name,
                t.blendMode.name,
            )
        }
        // Per-bone data is left out when not requested or when empty, so null means absent rather
        // than an empty map.
        val perBone = if (enablePerBone && perBoneBlendData.isNotEmpty()) {
            perBoneBlendData.mapValues { (_, v) -> v.weights.toMap() }
        } else null
        return StateMachineSnapshot(
            currentStateId,
            weightsCopy,
            transitionsCopy,
            stateElapsedTime,
            perBone,
        )
    }

    /**
     * 过渡期间的 root motion 计算。
     */
    private fun computeRootMotionForTransitions(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? = computeRootMotionForTransitionPolicy(m, context, emptyMap())

    /**
     * Every state above the threshold, not only the transition pair, goes into the root motion
     * blend; LinkedHashMap keeps the stateWeights iteration order.
     */
    private fun computeBlendedRootMotionForTransitions(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? {
        val sourceEntries = LinkedHashMap<String, NodeOutput>()
        for ((stateId, w) in stateWeights) {
            if (w <= 0.0001f) continue
            // States with no output are skipped rather than adding a zero-motion source.
            val output = getStateOutput(stateId, m, context) ?: continue
            sourceEntries[stateId] = output
        }
        return NodeOutput.blendAuthorizedRootMotion(*weightedRootMotionSources(sourceEntries))
    }

    /**
     * 稳定状态的 root motion 提取。
     *
     * 只有当前状态的输出带有 authorized root motion 配置时才返回其 root motion，
     * 否则返回 null。
     */
    private fun computeRootMotionForStableState(
        m: StateMachineDefinition,
        context: GraphContext,
    ): RootMotionData? {
        val stateId = currentStateId ?: return null
        val state = m.states.find { it.id == stateId } ?: return null
        // A current state missing from stateWeights counts as weight 0 and yields no root motion.
        val weight = stateWeights[stateId] ?: 0f
        if (weight <= 0.0001f) return null
        val output = getStateOutput(stateId, m, context) ?: return null
        // Root motion is passed on only when the output carries an authorized root motion config.
        if (NodeOutput.authorizedRootMotionConfigOf(output) == null) return null
        return output.rootMotion
    }
}
