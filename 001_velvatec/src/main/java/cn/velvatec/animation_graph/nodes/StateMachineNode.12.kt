package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.registry.GraphRegistry
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

class StateMachineNode(definition: NodeDefinition) : NodeInstance(definition) {

    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
        const val NODE_TYPE = "sparkcore:state_machine"
        const val PLAYRATE_PARAM_NAME = "stateMachine.playRate"
        const val PAUSE_PARAM_NAME = "stateMachine.pause"
        const val PAUSED_PARAM_NAME = "stateMachine.paused"
        const val INTERRUPTED_PARAM_NAME = "stateMachine.interrupted"
        const val FREEZE_PARAM_NAME = "stateMachine.freeze"
        const val RESULT_PARAM_NAME = "stateMachine.isInResult"
        const val LAST_EVENT_PARAM_NAME = "stateMachine.lastEvent"

        val INPUT_PORTS = listOf(
            PortDefinition("trigger", GraphDataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("pose", GraphDataType.POSE, false)
        )
        val METADATA = mapOf(
            "type" to GraphNodeType.SOURCE,
            "description" to "状态机节点，托管动画图内联状态机",
            "parameters" to mapOf(
                "stateMachineName" to "状态机名称(必填)"
            ),
            "note" to "需要与AnimationPlaybackController深度集成"
        )
    }

    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()
    private val perBoneBlendData = mutableMapOf<String, PerBoneStateBlendData>()

    private val customPoseGraphInstances = mutableMapOf<String, ParallelGraphInstance>()
    private val customPoseGraphParameters = mutableMapOf<String, MutableMap<String, Any?>>()
    private fun evaluateCustomPoseTransition(
        entry: ActiveTransitionEntry,
        m: StateMachineDefinition,
        context: GraphContext
    ): NodeOutput {
        val graphIdLoc = entry.customPoseGraphId
        if (graphIdLoc == null) {
            logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 过渡没有 customPoseGraphId，降级为标准混合")
            return fallbackToStandardBlend(m, context)
        }
        val graphId = graphIdLoc.toString()

        val entryKey = entry.entryKey
        val instance = customPoseGraphInstances[entryKey]
        val subGraphDef = GraphRegistry.get(graphIdLoc)
        // Both a live instance (created during update) and a registered definition are required; a
        // transition evaluated before its first update, or whose graph is unregistered, falls back
        // to the standard blend.
        if (instance == null || subGraphDef == null) {
            logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 子图 $graphId 未加载，降级为标准混合")
            return fallbackToStandardBlend(m, context)
        }

        val poseCache = buildTransitionPoseCache(entry, m, context)
        // Parameters are kept per entryKey so values written during update stay visible when the
        // same transition is evaluated.
        val subParams = customPoseGraphParameters.getOrPut(entryKey) { mutableMapOf<String, Any?>() }

        val subContext = context.createSubContext(
            graphDefinition = subGraphDef,
            inputs = mapOf(),
            parameters = subParams,
            poseCache = poseCache,
        )

        // Sub-graph evaluation is suspending; runBlocking keeps this node's evaluation
        // synchronous. Any exception from the sub-graph degrades this frame to the standard blend
        // instead of propagating.
        val outputFromSubGraph = try {
            runBlocking {
                instance.evaluate(subContext)
            }
        } catch (e: Exception) {
            logger.error("StateMachineNode ${definition.id}: CUSTOM_POSE 子图 $graphId 评估失败", e)
            return fallbackToStandardBlend(m, context)
        }

        val fallbackConfig = selectRootMotionConfigForStandardBlend(m, context, emptyMap())
        val subGraphConfig = NodeOutput.authorizedRootMotionConfigOf(outputFromSubGraph)
        // Root motion from the sub-graph is used only when it both carries an authorized config
        // and a non-null root motion; otherwise the state machine's own transition or stable-state
        // root motion applies.
        val finalRootMotion = if (subGraphConfig != null && outputFromSubGraph.rootMotion != null) {
            outputFromSubGraph.rootMotion
        } else if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }

        // A missing sub-graph pose becomes an empty pose, so the output always has a pose.
        return NodeOutput.fromPose(
            pose = outputFromSubGraph.pose ?: PoseData.empty(),
            rootMotion = finalRootMotion,
            hasRootMotion = (subGraphConfig ?: fallbackConfig) != null,
            rootMotionConfig = subGraphConfig ?: fallbackConfig,
            headLookControl = outputFromSubGraph.headLookControl,
        ).copy(
            playbackPayload = NodeOutput.playbackPayloadOf(outputFromSubGraph)
                ?: NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
        )
    }

    /**
     * Standard blend: baseline pose, per-bone overrides only when per-bone data exists, and root
     * motion from transitions while any are active, otherwise from the stable state.
     */
    private fun fallbackToStandardBlend(m: StateMachineDefinition, context: GraphContext): NodeOutput {
        val baselinePose = evaluateBaselinePose(m, context)
        val finalPose = if (perBoneBlendData.isNotEmpty()) {
            evaluateWithPerBoneOverride(m, context, baselinePose)
        } else baselinePose

        val rootMotion = if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }
        val authorizedConfig = selectRootMotionConfigForStandardBlend(m, context, emptyMap())

        val output = NodeOutput.fromPose(
            pose = finalPose,
            rootMotion = rootMotion,
            hasRootMotion = authorizedConfig != null,
            rootMotionConfig = authorizedConfig,
            headLookControl = blendHeadLookForStateWeights(m, context),
        )
        val sourcePayload = NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
        return output.copy(playbackPayload = sourcePayload)
    }
    private fun buildTransitionPoseCache(
        entry: ActiveTransitionEntry,
        m: StateMachineDefinition,
        context: GraphContext
    ): Map<String, PoseData> {
        val cache = mutableMapOf<String, PoseData>()
        // Missing states or state outputs without a pose simply leave the "previous" or "next" key
        // out of the cache.
        m.states.firstOrNull { it.id == entry.previousStateId }?.let { prevState ->
            val prevOutput = getStateOutput(prevState.id, m, context)
            prevOutput?.pose?.let { cache["previous"] = it }
        }
        m.states.firstOrNull { it.id == entry.nextStateId }?.let { nextState ->
            val nextOutput = getStateOutput(nextState.id, m, context)
            nextOutput?.pose?.let { cache["next"] = it }
        }

        return cache
    }
    private fun updateCustomPoseTransitions(context: UpdateContext) {
        val graphContext = context.graphContext ?: return

        // Only CUSTOM_POSE transitions with a graph id count as live; every other key is released
        // below.
        val activeEntryKeys = activeTransitions
            .filter { it.logicType == TransitionLogicType.CUSTOM_POSE }
            .mapNotNull { entry ->
                if (entry.customPoseGraphId == null) null else entry.entryKey
            }
            .toSet()

        // Release sub-graph instances whose transitions have ended
        val toRemove = customPoseGraphInstances.keys.filter { it !in activeEntryKeys }
        // Instances are destroyed before removal so their resources are freed, and the parameter
        // map is dropped with them, keeping both maps keyed by the same entryKeys.
        for (key in toRemove) {
            customPoseGraphInstances[key]?.destroy()
            customPoseGraphInstances.remove(key)
            customPoseGraphParameters.remove(key)
        }

        for (entry in activeTransitions) {
            if (entry.logicType != TransitionLogicType.CUSTOM_POSE) continue
            val graphIdLoc = entry.customPoseGraphId ?: continue
            val graphId = graphIdLoc.toString()
            val entryKey = entry.entryKey

            // An instance is created once per entryKey and reused on later updates; an
            // unregistered graph is skipped and retried on the next update.
            if (!customPoseGraphInstances.containsKey(entryKey)) {
                val subGraphDef = GraphRegistry.get(graphIdLoc)
                if (subGraphDef == null) {
                    logger.warn("StateMachineNode ${definition.id}: CUSTOM_POSE 过渡引用的子图 $graphId 未在 GraphRegistry 中注册")
                    continue
                }
                val subParams = mutableMapOf<String, Any?>()
                customPoseGraphParameters[entryKey] = subParams

                val subContext = graphContext.createSubContext(
                    graphDefinition = subGraphDef,
                    inputs = mapOf(),
                    parameters = subParams,
                )
                // The same subParams map is passed as both the context parameters and the playback
                // parameters, so both see the same values.
                val subInstance = ParallelGraphInstance(
                    definition = subGraphDef,
                    graphContext = subContext,
                    taskExecutor = graphInstance.taskExecutorRef,
                    playbackParameters = subParams,
                )
                customPoseGraphInstances[entryKey] = subInstance
                logger.debug("StateMachineNode ${definition.id}: 为 CUSTOM_POSE 过渡创建子图实例 $graphId (entryKey=$entryKey)")
            }

            val instance = customPoseGraphInstances[entryKey] ?: continue
            // Transition progress is pushed into the sub-graph every update before it runs, so its
            // nodes read the current alpha, elapsed time and duration.
            instance.setParameter("transition.alpha", entry.alpha)
            instance.setParameter("transition.elapsedTime", entry.elapsedTime)
            instance.setParameter("transition.duration", entry.duration)
            instance.setParameter("transition.previousState", entry.previousStateId)
            instance.setParameter("transition.nextState", entry.nextStateId)

            // getOrPut restores a parameter map if it is absent for an existing instance, so the
            // sub-context never gets a missing map.
            val subParams = customPoseGraphParameters.getOrPut(entryKey) { mutableMapOf<String, Any?>() }
            val subContext = graphContext.createSubContext(
                graphDefinition = instance.definition,
                inputs = mapOf(),
                parameters = subParams,
            )

            // The update context keeps everything but its graph context, which is swapped for the
            // sub-graph's.
            val contextForInstance = context.copy(graphContext = subContext)
            instance.update(contextForInstance)
        }
    }
    private fun updateSyncGroupParameters() {
        // With no clip time available the parameter is written as 0.
        val timeRemaining = queryClipTimeRemainingForCurrentState(null) ?: 0f

        // A failure to write the sync-group parameter is logged and does not stop the update.
        try {
            graphInstance.setParameter("stateMachine.syncGroup.timeRemaining", timeRemaining)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入 SyncGroup 参数失败", e)
        }
    }
    private fun hasActiveAnimation(entry: Map.Entry<String, NodeOutput>): Boolean =
        ActiveAnimationData.fromAny(entry.value.anyValue) != null

    private fun formatStairHoldTransition(it: ActiveTransitionEntry): String =
        "${it.transitionId}:${it.previousStateId}->${it.nextStateId}@${formatDebugFloat(it.alpha)}/${formatDebugFloat(it.duration)}"

    /**
     * Weights at or below 0.0001 are treated as negligible; a non-numeric value throws
     * ClassCastException.
     */
    private fun isSignificantWeight(entry: Map.Entry<String, Any>): Boolean =
        (entry.value as Number).toFloat() > 0.0001f

    private fun formatStateWeight(entry: Map.Entry<String, Any>): String {
        val stateId = entry.key
        val weight = (entry.value as Number).toFloat()
        return "$stateId=${formatDebugFloat(weight)}"
    }

    private fun formatActiveTransition(entry: ActiveTransitionEntry): String =
        "${entry.transitionId}:${entry.previousStateId}->${entry.nextStateId}" +
            "@${formatDebugFloat(entry.alpha)}/${formatDebugFloat(entry.duration)}"
}
