package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionBlendMode
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import org.slf4j.LoggerFactory

class StateMachineNode : NodeInstance() {

    private var machine: StateMachineDefinition? = null
    private val stateWeights: MutableMap<String, Float> = mutableMapOf()
    private val runtimeWarningKeys: MutableSet<String> = mutableSetOf()
    private val stateGraphsPreparedThisFrame: MutableSet<String> = mutableSetOf()

    // 状态机状态
    private var currentStateId: String? = null
    private var stateElapsedTime: Float = 0f
    private var activatedThisFrame: Boolean = false

    // 多重过渡链: 按顺序排列, 从第一个开始处理
    private val activeTransitions: MutableList<ActiveTransitionEntry> = mutableListOf()

    // 每帧最多触发的过渡次数
    private var maxTransitionsPerFrame: Int = 3

    // 权重从阈值以上降到阈值以下的 stateId
    private val statesPendingZeroWeightUpdate: LinkedHashSet<String> = LinkedHashSet()

    // 待处理的过渡请求, 发生过渡或外部释放时清空
    private var pendingTransitionRequest: PendingTransitionRequest? = null

    /**
     * 状态图输出缓存: 每个状态子图的输出, 外部释放时清空.
     */
    private val stateGraphOutputCache: MutableMap<String, NodeOutput> = mutableMapOf()

    /** 进入新状态时采样的快照. */
    private var stateEntryBlendSnapshot: StateEntryBlendSnapshot? = null

    // 是否已被外部释放 (playbackRelease)
    private var externallyReleased: Boolean = false

    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

    private fun onUpdateInternal(context: UpdateContext) {
        stateGraphsPreparedThisFrame.clear()
        val m = machine ?: run { super.onUpdate(context); return }

        // A forced update at near-zero weight, with no restart or release, does nothing and marks
        // the node inactive. Because that leaves isActive false, the next relevant frame is
        // treated as a first activation.
        val sharedIdleGuard = context.forceUpdate &&
            context.weight <= 0.0001f &&
            !context.playbackRestart &&
            !context.playbackRelease
        if (sharedIdleGuard) {
            activatedThisFrame = false
            isActive = false
            return
        }

        val wasActiveBeforeUpdate = isActive
        measureStateMachineUpdateStage(context, "super") {
            super.onUpdate(context)
        }
        if (!isActive) {
            activatedThisFrame = false
            return
        }
        // The release flag stays set until a non-release frame arrives with weight above the
        // 0.0001 threshold.
        if (!context.playbackRelease && context.weight > 0.0001f) {
            externallyReleased = false
        }

        // 首次激活: 如果两帧都不是活跃状态, 说明这次是首次进入
        val firstRelevantThisFrame = !wasActiveLastFrame && !wasActiveBeforeUpdate && !activatedThisFrame
        if (firstRelevantThisFrame) {
            val entryStateId = m.entryStateId
            resetToEntryState()
            triggerEnterEvents(entryStateId)
        }
        activatedThisFrame = false

        // With no current state, every known state weight is zeroed and no subgraph is updated
        // this frame.
        val currentBefore = currentStateId ?: run {
            // 状态权重清零
            stateWeights.keys.forEach { stateWeights[it] = 0f }
            return
        }
        val graphContext = context.graphContext

        // 外部释放: 清空待处理请求、快照与缓存, 只更新子图与结果
        if (context.playbackRelease) {
            externallyReleased = true
            pendingTransitionRequest = null
            stateEntryBlendSnapshot = null
            stateGraphOutputCache.clear()
            measureStateMachineUpdateStage(context, "release.stateGraphs") {
                updateStateGraphs(context)
            }
            measureStateMachineUpdateStage(context, "release.perBone") {
                updatePerBoneBlendData(context)
            }
            measureStateMachineUpdateStage(context, "release.syncParams") {
                updateSyncGroupParameters()
            }
            measureStateMachineUpdateStage(context, "release.customPose") {
                updateCustomPoseTransitions(context)
            }
            measureStateMachineUpdateStage(context, "release.resultFlag") {
                updateResultStateFlag()
            }
            return
        }

        // A paused transition keeps evaluating subgraphs with zero delta time in REUSE mode. Poses
        // hold still, and neither transitions nor elapsed times advance.
        if (isTransitionPauseActive(context, graphContext)) {
            measureStateMachineUpdateStage(context, "pause.playRate") {
                updatePausedPlayRate()
            }
            val pausedContext = context.copy(
                deltaTime = 0f,
                rawDeltaTime = 0f,
                updateMode = GraphUpdateMode.REUSE
            )
            measureStateMachineUpdateStage(pausedContext, "pause.stateGraphs") {
                updateStateGraphs(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.perBone") {
                updatePerBoneBlendData(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.syncParams") {
                updateSyncGroupParameters()
            }
            measureStateMachineUpdateStage(pausedContext, "pause.customPose") {
                updateCustomPoseTransitions(pausedContext)
            }
            measureStateMachineUpdateStage(pausedContext, "pause.resultFlag") {
                updateResultStateFlag()
            }
            return
        }

        val deltaTime = context.deltaTime
        // Elapsed time is added before selection, so time-based conditions see this frame's delta.
        stateElapsedTime += deltaTime

        // ======== 多重过渡触发 (次数限制) ========
        var transitionCountThisFrame = 0
        val transitionLoopStartNanos = System.nanoTime()
        // Transitions can chain within one frame, for example A to B to C, up to
        // maxTransitionsPerFrame hops (3). A selected transition back to the current state counts
        // as nothing found and ends the loop.
        do {
            var bFoundValidTransition = false

            // After the first hop, the source is the state entered by the previous hop, not the
            // state at frame start.
            val fromStateId = currentStateId ?: currentBefore
            val selected = selectTransitionForCurrentFrame(fromStateId = fromStateId, context = context)
            if (selected != null) {
                var effectiveCurrentStateId = currentStateId ?: currentBefore
                val targetStateId = selected.toStateId
                if (targetStateId == effectiveCurrentStateId) {
                    // no-op
                } else {
                    bFoundValidTransition = true

                    // 记录中断信息
                    if (activeTransitions.isNotEmpty()) {
                        val lastTransition = activeTransitions.last()
                        if (lastTransition.alpha < 1.0f) {
                            logger.debug("StateMachineNode ${definition.id}: 过渡被中断: ${lastTransition.previousStateId} -> ${lastTransition.nextStateId} (alpha=${lastTransition.alpha})")
                        }
                    }

                    val duration = computeTransitionDuration()
                    val effectiveLogicType = selected.logicType

                    // 调试日志: 转换详情
                    if (m.id == "ground_locomotion" &&
                        DbeRuntimeDiagnostics.playerInputTraceEnabled() &&
                        logger.isInfoEnabled
                    ) {
                        logger.info(
                            "[LocomotionChainTrace] stage=state_transition node={} machine={} transition={} " +
                                "from={} to={} elapsed={} duration={} logic={} weights={}",
                            definition.id,
                            m.id,
                            selected.id,
                            effectiveCurrentStateId,
                            targetStateId,
                            formatDebugFloat(stateElapsedTime),
                            formatDebugFloat(duration),
                            effectiveLogicType,
                            activeStateWeightsDebug()
                        )
                    }

                    // 中断检查: 是否重定向最后一个活跃过渡
                    val interruptedEntry = activeTransitions.lastOrNull()?.let { entry ->
                        if (shouldRedirectInterruptedTransition(
                                previous = entry,
                                selected = selected,
                                fromStateId = effectiveCurrentStateId,
                                toStateId = targetStateId
                            )
                        ) {
                            entry
                        } else {
                            null
                        }
                    }
                    // A redirect replaces the last chain entry instead of appending one. This
                    // keeps the chain from growing when an in-flight blend is retargeted.
                    if (interruptedEntry != null) {
                        activeTransitions[activeTransitions.lastIndex] = buildRedirectedTransitionEntry(
                            previous = interruptedEntry,
                            selected = selected,
                            targetStateId = targetStateId,
                            duration = duration,
                            logicType = effectiveLogicType
                        )
                    } else {
                        val entryKey = nextTransitionEntryKey(selected.id)
                        activeTransitions.add(
                            ActiveTransitionEntry(
                                transitionId = selected.id,
                                entryKey = entryKey,
                                previousStateId = effectiveCurrentStateId,
                                nextStateId = targetStateId,
                                elapsedTime = 0f,
                                duration = duration,
                                alpha = 0f,
                                blendMode = selected.blendMode,
                                logicType = effectiveLogicType,
                                rootMotionSource = selected.rootMotionSource,
                                customAlphaParam = selected.customAlphaParam,
                                blendProfileId = selected.blendProfileId,
                                customPoseGraphId = selected.customTransitionGraphId ?: selected.customPoseGraphId
                            )
                        )
                    }
                    captureStateEntryBlendSnapshot(
                        fromStateId = effectiveCurrentStateId,
                        toStateId = targetStateId,
                        machine = m,
                        graphContext = graphContext,
                        logicType = effectiveLogicType
                    )

                    // 状态切换 (完整 reset)
                    if (targetStateId != currentBefore) {
                        triggerExitEvents(currentBefore)
                        val targetStateDef = findStateDefinition(targetStateId)
                        val currentWeight = stateWeights[targetStateId] ?: 0f
                        // A state that still has weight from an earlier blend is re-entered
                        // without reset, so its playback continues. A reset happens only when its
                        // weight is zero or its definition demands reset on entry.
                        if (currentWeight <= 0f || targetStateDef?.alwaysResetOnEntry == true) {
                            resetStateInternal(targetStateId)
                            triggerEnterEvents(targetStateId)
                        }
                    }

                    currentStateId = targetStateId
                    // Any pending request is dropped once a transition fires, so it cannot fire
                    // again on a later hop.
                    pendingTransitionRequest = null
                    // The new state's timer starts at zero even in mid-chain.
                    stateElapsedTime = 0f
                    graphInstance.debugHook?.onStateMachineTransition(
                        graphInstance = graphInstance,
                        machineId = definition.id,
                        fromState = effectiveCurrentStateId,
                        toState = targetStateId,
                        logicType = effectiveLogicType.name
                    )
                    logStateMachineTransitionTrace(
                        machine = m,
                        selected = selected,
                        fromStateId = effectiveCurrentStateId,
                        toStateId = targetStateId,
                        logicType = effectiveLogicType,
                        graphContext = graphContext
                    )
                    // 转场事件写入 trace
                    PlayerAnimationStallDiagnostics.eventGraphContext(
                        graphContext,
                        graphInstance.definition.id,
                        "state_machine.transition"
                    ) {
                        "node=${definition.id} machine=${m.id} transition=${selected.id} " +
                            "from=$effectiveCurrentStateId to=$targetStateId logic=$effectiveLogicType " +
                            "duration=${formatDebugFloat(duration)} weights=${activeStateWeightsDebug()} " +
                            "activeTransitions=${activeTransitionsDebug()}"
                    }
                    transitionCountThisFrame++
                }
            }

            if (!bFoundValidTransition || transitionCountThisFrame >= maxTransitionsPerFrame) {
                break
            }
        } while (true)
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            graphContext,
            graphInstance.definition.id,
            "state_machine.update.transitionLoop",
            transitionLoopStartNanos
        ) {
            "transitions=$transitionCountThisFrame ${stateMachineTraceDetail(context)}"
        }

        // ======== 过渡链混合 ========
        for (entry in activeTransitions) {
            // Entries added this frame also receive this frame's delta, so their alpha is already
            // above zero on the first frame.
            entry.elapsedTime += deltaTime
            val baseT = (entry.elapsedTime / entry.duration).coerceIn(0f, 1f)

            fun resolveCustomAlphaT(): Float {
                val paramName = entry.customAlphaParam
                if (paramName.isNullOrBlank()) return baseT
                val rawParam = getGraphParameter(paramName, graphContext)
                val finiteParam = when (rawParam) {
                    is Number -> rawParam.toFloat()
                    is String -> rawParam.toFloatOrNull()
                    else -> null
                }?.takeIf { it.isFinite() }
                if (finiteParam != null) return finiteParam.coerceIn(0f, 1f)
                if (runtimeWarningKeys.add("transition_value:$paramName")) {
                    logger.warn(
                        "StateMachineNode ${definition.id}: 自定义过渡参数 '${paramName}' 无法解析为 [0,1] 有限数值, 将回退为基于时间的 t"
                    )
                }
                return baseT
            }

            // A custom alpha parameter that is missing or non-finite falls back to time-based t.
            // The warning is logged once per parameter name.
            val t = if (entry.logicType == TransitionLogicType.CUSTOM_ALPHA) {
                resolveCustomAlphaT()
            } else {
                baseT
            }
            entry.alpha = when (entry.blendMode) {
                TransitionBlendMode.LINEAR -> t
                // This is smoothstep: t=0.25 gives 0.156 and t=0.5 gives 0.5.
                TransitionBlendMode.CUBIC_IN_OUT -> 3f * t * t - 2f * t * t * t
                // This is piecewise quadratic: t=0.25 gives 0.125 and t=0.75 gives 0.875. Both
                // halves meet at 0.5.
                TransitionBlendMode.EASE_IN_OUT -> if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
            }
        }

        // 清除完成的过渡
        while (activeTransitions.isNotEmpty() && activeTransitions.first().alpha >= 1.0f) {
            activeTransitions.removeAt(0)
        }

        // 构建权重
        val previouslyWeightedStates = stateWeights.filter { it.value > 0.0001f }.keys.toSet()
        // Keys are zeroed rather than removed, so states seen before stay in the map with weight
        // 0.
        stateWeights.keys.forEach { stateWeights[it] = 0f }

        if (activeTransitions.isEmpty()) {
            val stableStateId = currentStateId ?: currentBefore
            val stableStateDef = findStateDefinition(stableStateId)
            // A conduit never receives stable weight, so a machine resting on a conduit outputs
            // all-zero weights.
            if (stableStateDef != null && !stableStateDef.isConduit) {
                stateWeights[stableStateId] = 1f
            }
        } else {
            // 链式权归一化
            var remainingWeight = 1.0f
            activeTransitions.forEach { entry ->
                val previousWeight = remainingWeight * (1f - entry.alpha)
                // This assignment overwrites rather than adds. If a state appears twice in the
                // chain, the later entry's share wins.
                stateWeights[entry.previousStateId] = previousWeight
                remainingWeight *= entry.alpha
            }
            val finalStateId = activeTransitions.last().nextStateId
            stateWeights[finalStateId] = remainingWeight
        }

        // 本帧权重从阈值以上降到阈值以下的状态, 记入待零权重更新集合
        val newlyZeroWeightStates = previouslyWeightedStates.filter { stateWeights[it] ?: 0f <= 0.0001f }
        // States stay queued in insertion order, and a state queued more than once is kept only
        // once.
        statesPendingZeroWeightUpdate.addAll(newlyZeroWeightStates)
        logStairHoldTransitionDebug(m, graphContext)

        // Subgraphs update after weights are built, so they see this frame's weights.
        measureStateMachineUpdateStage(context, "stateGraphs") {
            updateStateGraphs(context)
        }
        measureStateMachineUpdateStage(context, "entryBlendSnapshot") {
            // The snapshot advances only in the normal path. Release clears it and pause freezes
            // it.
            advanceStateEntryBlendSnapshot(deltaTime)
        }
        measureStateMachineUpdateStage(context, "perBone") {
            updatePerBoneBlendData(context)
        }
        measureStateMachineUpdateStage(context, "syncParams") {
            updateSyncGroupParameters()
        }
        measureStateMachineUpdateStage(context, "customPose") {
            updateCustomPoseTransitions(context)
        }
        measureStateMachineUpdateStage(context, "effectivePlayRate") {
            updateEffectivePlayRate()
        }
        measureStateMachineUpdateStage(context, "resultFlag") {
            updateResultStateFlag()
        }

        val mDebug = machine
        if (logger.isDebugEnabled && mDebug != null && mDebug.id == "air_locomotion") {
            val weightDetail = mapOf(
                "jump_start" to (stateWeights["jump_start"] ?: 0f),
                "fall" to (stateWeights["fall"] ?: 0f),
                "land_recovery" to (stateWeights["land_recovery"] ?: 0f)
            )
            val transitionDetail = activeTransitions.map { "${it.previousStateId}->${it.nextStateId}@${"%.2f".format(it.alpha)}" }
        }
    }

}
