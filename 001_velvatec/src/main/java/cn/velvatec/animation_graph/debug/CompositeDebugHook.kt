package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import java.util.concurrent.CopyOnWriteArrayList

/** Passes every callback on to each of [hooks], in order; hooks can be added and removed while it runs. */
class CompositeDebugHook(hooks: List<DebugHook>) : DebugHook {
    /**
     * CopyOnWriteArrayList iterates over a snapshot. A hook added or removed during a callback
     * does not throw, and the change applies from the next callback on.
     */
    private val hookList = CopyOnWriteArrayList(hooks)

    /**
     * This is the live list, typed read-only, not a copy. Callers see later additions and
     * removals.
     */
    val hooks: List<DebugHook>
        get() = hookList

    val size: Int
        get() = hookList.size

    fun addHook(hook: DebugHook) {
        // A hook already present is not added again. Duplicates passed to the constructor are kept
        // and called once each.
        hookList.addIfAbsent(hook)
    }

    fun removeHook(hook: DebugHook) {
        // Only the first occurrence is removed. Removing a hook that is absent does nothing.
        hookList.remove(hook)
    }

    /**
     * Every callback runs hooks in list order. If one hook throws, the hooks after it miss that
     * event.
     */
    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        hooks.forEach { it.onUpdateStart(instance, context) }
    }

    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long,
    ) {
        hooks.forEach { it.onUpdateEnd(instance, activeNodes, nodeWeights, duration) }
    }

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        hooks.forEach { it.onEvaluateStart(instance, context) }
    }

    override fun onEvaluateEnd(instance: ParallelGraphInstance, finalPose: PoseData, rootMotion: RootMotionData?, duration: Long) {
        hooks.forEach { it.onEvaluateEnd(instance, finalPose, rootMotion, duration) }
    }

    override fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String,
    ) {
        hooks.forEach { it.onStateMachineTransition(instance, stateMachineNodeId, fromStateId, toStateId, logicType) }
    }

    override fun onParameterChanged(instance: ParallelGraphInstance, parameterName: String, oldValue: Any?, newValue: Any?) {
        hooks.forEach { it.onParameterChanged(instance, parameterName, oldValue, newValue) }
    }

    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, durationNanos: Long) {
        hooks.forEach { it.onBridgeStageEnd(instance, stageName, durationNanos) }
    }

    override fun onNestedGraphEvaluateEnd(
        parentGraph: ParallelGraphInstance,
        parentNodeId: String,
        childGraph: ParallelGraphInstance,
        evaluateNanos: Long,
    ) {
        hooks.forEach { it.onNestedGraphEvaluateEnd(parentGraph, parentNodeId, childGraph, evaluateNanos) }
    }
}
