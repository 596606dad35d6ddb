package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.NestedGraphTimingDebugHook
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

class StateMachineNode(
    metadata: NodeMetadata
) : NodeInstance(metadata) {
    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
        val INPUT_PORTS = listOf(
            PortDefinition.poseInput("enabled",     "可用"),
            PortDefinition.headLookInput("head_look", "头部转向"),
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition.poseOutput("pose",      "姿态"),
            PortDefinition.anyOutput("active_animation", "当前动画"),
        )
        val METADATA = mapOf(
            "category"    to "State Machine",
            "coreCapable" to true,
            "coreProfile" to "state_machine_core"
        )
    }

    private val stateWeights = linkedMapOf<String, Float>()
    private val stateGraphsPreparedThisFrame = linkedSetOf<String>()

    private var currentStateId: String? = null
    private var stateElapsedTime: Float = 0f
    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()
    private var transitionSequence = 0L
    private var lastStairHoldTransitionLogKey: String? = null

    private val stateGraphInstances = linkedMapOf<String, ParallelGraphInstance>()
    private val stateGraphOutputCache = linkedMapOf<String, NodeOutput>()
    private var lastStableOutput: NodeOutput? = null
    private var externallyReleased = false

    private fun getStateOutput(
        stateId: String,
        m: StateMachineDefinition,
        context: GraphContext
    ): NodeOutput? {
        // A state's output is evaluated at most once while its entry stays cached, so repeated
        // lookups in one pass reuse the same pose instead of re-running the sub-graph.
        stateGraphOutputCache[stateId]?.let { return it }

        val state = m.states.firstOrNull { it.id == stateId } ?: return null
        val graphId = state.poseGraphId
        if (graphId != null) {
            // The sub-graph instance is created lazily on first use and kept per state; if
            // creation returns null nothing is stored, so creation is tried again on the next
            // lookup.
            val instance = stateGraphInstances[stateId] ?: run {
                val created = createStateGraphInstance(state, context)
                if (created != null) {
                    stateGraphInstances[stateId] = created
                }
                created
            }
            if (instance != null) {
                // The sub-context shares the parent graph's parameter storage, so parameters
                // written by the state graph are visible to the parent and the other way round.
                val sharedParams = graphInstance.parameterStorage
                val subContext = context.createSubContext(
                    instance.definition,
                    emptyMap<String, Any>(),
                    sharedParams
                )
                val stateGraphStartNs = System.nanoTime()
                val output = try {
                    try {
                        // The sub-graph is brought up to date with a zero-delta REUSE update
                        // before Evaluate, so it has a prepared plan even if the normal update
                        // pass skipped this state.
                        prepareStateGraphForEvaluateIfNeeded(
                            stateId = stateId,
                            machine = m,
                            instance = instance,
                            subContext = subContext,
                            parentContext = context
                        )
                        val parentDebugHook = graphInstance.debugHook
                        val previousChildHook = instance.debugHook
                        if (parentDebugHook != null) {
                            // The child's debug hook is swapped for a wrapper so nested timing is
                            // reported under this node of the parent graph; the previous hook is
                            // put back afterwards.
                            instance.debugHook = NestedGraphTimingDebugHook(
                                delegate = parentDebugHook,
                                parentGraphInstance = graphInstance,
                                parentNodeId = definition.id
                            )
                        }
                        // 无论 Evaluate 是否成功，都恢复子图原有的 debugHook
                        val evaluated = try {
                            runBlocking { instance.evaluate(subContext) }
                        } finally {
                            instance.debugHook = previousChildHook
                        }
                        // Reached only when Evaluate returns normally; a failed Evaluate reports
                        // no nested timing.
                        parentDebugHook?.onNestedGraphEvaluateEnd(
                            parentGraph = graphInstance,
                            parentNodeId = definition.id,
                            childGraph = instance,
                            evaluateNanos = System.nanoTime() - stateGraphStartNs
                        )
                        evaluated
                    } catch (e: Exception) {
                        logger.warn(
                            "StateMachineNode ${definition.id}: state_graph {} Evaluate 失败，回退到 Evaluate: {}",
                            graphId, e.message
                        )
                        // Two fallback levels: first the sub-graph's fallback pose, then an empty
                        // pose, so this method never throws for an existing sub-graph instance.
                        try {
                            NodeOutput.fromPose(runBlocking { instance.fallbackPose(subContext) })
                        } catch (inner: Exception) {
                            logger.warn(
                                "StateMachineNode ${definition.id}: state_graph {} Evaluate 失败，返回空 Pose",
                                graphId
                            )
                            NodeOutput.fromPose(PoseData.empty())
                        }
                    }
                } finally {
                    // 子图耗时超过阈值时记录卡顿诊断
                    PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.getStateOutput",
                        stateGraphStartNs
                    ) {
                        "state=" + stateId + " stateGraph=" + graphId + " node=" + definition.id +
                            " machine=" + m.id + " subGraph=" + instance.definition.id +
                            " weights=" + activeStateWeightsDebug() +
                            " activeTransitions=" + activeTransitionsDebug()
                    }
                }
                // The fallback result is cached too, so a failing state graph is not evaluated
                // again while the entry stays cached.
                stateGraphOutputCache[stateId] = output
                return output
            }
        }

        val posePortName = state.posePortName
        // With no sub-graph, or when the instance could not be created, the pose comes from the
        // input port named by the state; a blank name means no output.
        val direct = if (posePortName.isBlank()) null else getInputOrNull(posePortName)
        // A null result is not cached, so a missing direct input is looked up again on the next
        // call.
        if (direct != null) {
            stateGraphOutputCache[stateId] = direct
        }
        return direct
    }

    private fun prepareStateGraphForEvaluateIfNeeded(
        stateId: String,
        machine: StateMachineDefinition,
        instance: ParallelGraphInstance,
        subContext: GraphContext,
        parentContext: GraphContext
    ) {
        // After an external release, no update pass is run on state graphs.
        if (externallyReleased) {
            return
        }
        // Preparation runs once per state per frame, but runs again if the instance has lost its
        // prepared plan.
        if (stateId in stateGraphsPreparedThisFrame && instance.hasPreparedEvaluatePlan()) {
            return
        }

        // A missing or near-zero state weight (at most 0.0001) counts as 1, so a state being
        // evaluated while fading in is still prepared at full local weight.
        val localWeight = stateWeights[stateId]
            ?.takeIf { it > 0.0001f }
            ?: 1f
        val prepareContext = UpdateContext(
            deltaTime = 0f,
            partialTick = 0f,
            weight = effectiveChildWeight(weight, localWeight),
            isTeleporting = parentContext.isTeleporting,
            graphContext = subContext,
            updateMode = GraphUpdateMode.REUSE
        )

        try {
            instance.update(prepareContext)
            instance.executeUpdatePass(prepareContext)
            // The state is marked prepared only when both passes succeed, so a failed preparation
            // is retried on the next Evaluate.
            stateGraphsPreparedThisFrame.add(stateId)
        } catch (e: Exception) {
            logger.warn(
                "StateMachineNode ${definition.id}: state_graph {} prepare before evaluate failed",
                machine.states.firstOrNull { it.id == stateId }?.poseGraphId,
                e
            )
        }
    }

    // 非有限或非正的权重视为 0，结果限制在 [0, 1]
    private fun effectiveChildWeight(parentWeight: Float, localWeight: Float): Float {
        val parent = parentWeight.takeIf { it.isFinite() && it > 0f } ?: 0f
        val local = localWeight.takeIf { it.isFinite() && it > 0f } ?: 0f
        // Example: parent 0.8 and local 0.5 give 0.4; parent NaN gives 0; parent 2 and local 1 are
        // clamped to 1.
        return (parent * local).coerceIn(0f, 1f)
    }

    private fun selectStatePlaybackOutput(): NodeOutput? {
        // The current state is preferred when its cached output carries active-animation data,
        // even if a state fading out still has a higher weight.
        currentStateId?.let { currentState ->
            val currentOutput = stateGraphOutputCache[currentState]
            if (currentOutput != null && ActiveAnimationData.fromAny(currentOutput.anyValue) != null) {
                return currentOutput
            }
        }

        // Otherwise the heaviest cached state with active-animation data wins; states with no
        // weight entry count as 0, and with no match the result is null.
        return stateGraphOutputCache.entries
            .asSequence()
            .filter { ActiveAnimationData.fromAny(it.value.anyValue) != null }
            .maxByOrNull { stateWeights[it.key] ?: 0f }
            ?.value
    }

    /**
     * Keeps the last stable pose and head look but zeroes root motion, so a released machine holds
     * its pose without moving the character.
     */
    private fun externallyReleasedOutput(): NodeOutput {
        val releasedLifecycle = ActiveAnimationData(
            locomotionActive = false,
            killedByPriority = false,
            transitionPending = false,
            lifecycleReleased = true,
            transitionSequence = transitionSequence,
            currentStateId = currentStateId.orEmpty(),
            activeSourceType = "state_machine",
            normalizedTime = 0f,
            elapsed = stateElapsedTime,
            duration = 0f,
            remaining = 0f,
            loopMode = "loop",
            phase = "inactive",
            endReason = "interrupted"
        )
        return NodeOutput.fromPose(
            pose = lastStableOutput?.pose ?: PoseData.empty(),
            rootMotion = RootMotionData.ZERO,
            headLookControl = lastStableOutput?.headLookControl
        ).copy(anyValue = releasedLifecycle.toMap())
    }

    private fun getGraphParameter(paramName: String, graphContext: GraphContext?): Any? {
        // Without a graph context, a failing parameter lookup on the graph instance gives null
        // instead of throwing, so debug logging cannot break evaluation.
        return if (graphContext != null) {
            graphContext.getGraphParameter(paramName)
        } else {
            try {
                graphInstance.getParameter(paramName)
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun logStairHoldTransitionDebug(m: StateMachineDefinition, graphContext: GraphContext?) {
        // This debug trace applies only to the machine with id "ground_locomotion".
        if (m.id != "ground_locomotion") {
            return
        }

        val holdTransitions = activeTransitions.filter {
            it.previousStateId == "land_stair_hold" || it.nextStateId == "land_stair_hold"
        }
        val holdWeight = stateWeights["land_stair_hold"] ?: 0f
        val moveWeight = stateWeights["land_move"] ?: 0f
        val idleWeight = stateWeights["land_idle"] ?: 0f
        val hookHoldActive = readDebugFloat(getGraphParameter("spark.stair_path.hold.active", graphContext))
        val meshRestorePause = readDebugFloat(getGraphParameter("spark.mesh_recovery.restore_pause", graphContext))
        val speed = readDebugFloat(getGraphParameter("speed", graphContext))
        val rawInputActive = readDebugFloat(getGraphParameter("spark.predict_ik.raw_input_active", graphContext))
        // Logging happens only while the hold state is involved: a transition touching it, it
        // being current, a nonzero hold weight, or an active hook or restore-pause flag.
        val shouldLog = holdTransitions.isNotEmpty() ||
            currentStateId == "land_stair_hold" ||
            holdWeight > 0.001f ||
            hookHoldActive > 0.5f ||
            meshRestorePause > 0.5f

        if (!shouldLog) {
            // The key is cleared so the first log after the hold state becomes relevant again is
            // always written.
            lastStairHoldTransitionLogKey = null
            return
        }

        val holdTransitionSummary = if (holdTransitions.isEmpty()) {
            "none"
        } else {
            // When any hold transition exists, every active transition is listed, not only the
            // hold ones.
            activeTransitions.joinToString(",") {
                "${it.previousStateId}->${it.nextStateId}:${transitionKey(it.transition)}"
            }
        }
        // Weights and speed are truncated to hundredths, so changes below 0.01 do not produce a
        // new log line.
        val signature = listOf(
            currentStateId,
            (holdWeight * 100f).toInt(),
            (moveWeight * 100f).toInt(),
            (idleWeight * 100f).toInt(),
            holdTransitionSummary,
            hookHoldActive > 0.5f,
            meshRestorePause > 0.5f,
            (speed * 100f).toInt(),
            rawInputActive > 0.5f
        ).joinToString("|")

        // Logs only when the signature changes, not every frame.
        if (signature == lastStairHoldTransitionLogKey) {
            return
        }
        lastStairHoldTransitionLogKey = signature

        logger.info(
            "[StairHoldStateTransition] node={} machine={} current={} elapsed={} transitions={} weights=hold:{},move:{},idle:{} holdActive={} restorePause={} speed={} rawInputActive={}",
            definition.id,
            m.id,
            currentStateId,
            formatDebugFloat(stateElapsedTime),
            holdTransitionSummary,
            formatDebugFloat(holdWeight),
            formatDebugFloat(moveWeight),
            formatDebugFloat(idleWeight),
            formatDebugFloat(hookHoldActive),
            formatDebugFloat(meshRestorePause),
            formatDebugFloat(speed),
            formatDebugFloat(rawInputActive)
        )
    }

    private fun logStateMachineTransitionTrace(
        m: StateMachineDefinition,
        transition: TransitionDefinition,
        fromStateId: String?,
        toStateId: String,
        transitionLogic: TransitionLogicType,
        graphContext: GraphContext?
    ) {
        val transitionLabel = transitionKey(transition)
        val rule = transition.rule.toString()
        // Parameter reads are skipped when debug logging is off; the label and rule are still
        // built before this check.
        if (!logger.isDebugEnabled) {
            return
        }

        val speed = readDebugFloat(getGraphParameter("speed", graphContext))
        val inputMagnitude = readDebugFloat(getGraphParameter("inputMagnitude", graphContext))
        val isSprinting = readDebugFloat(getGraphParameter("isSprinting", graphContext))
        val forward = readDebugFloat(getGraphParameter("locomotion_blend_forward", graphContext))
        val left = readDebugFloat(getGraphParameter("locomotion_blend_left", graphContext))

        logger.debug(
            "[SpeedStateMachineTrace] node={} machine={} transition={} {}->{} logic={} speed={} inputMagnitude={} isSprinting={} forward={} left={}",
            definition.id,
            m.id,
            transitionLabel,
            fromStateId ?: "null",
            toStateId,
            transitionLogic.name,
            formatDebugFloat(speed),
            formatDebugFloat(inputMagnitude),
            formatDebugFloat(isSprinting),
            formatDebugFloat(forward),
            formatDebugFloat(left)
        )
    }
}
