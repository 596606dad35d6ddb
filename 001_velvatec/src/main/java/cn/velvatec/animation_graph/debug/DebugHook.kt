package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

/** Observer of one graph instance's passes, attached by the debugger. Every callback is optional. */
interface DebugHook {
    /**
     * The empty default bodies let a hook override only the callbacks it needs.
     */
    fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {}

    /**
     * The collector adds this duration to the evaluate duration to get
     * PerformanceData.totalDuration, so both must use the same unit.
     */
    fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long,
    ) {}

    fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {}

    fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long,
    ) {}

    /**
     * DebugDataCollector ignores this; the transition shows in the state machine snapshot instead.
     */
    fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String,
    ) {}

    /**
     * DebugDataCollector records only parameterName, once per frame.
     */
    fun onParameterChanged(
        instance: ParallelGraphInstance,
        parameterName: String,
        oldValue: Any?,
        newValue: Any?,
    ) {}

    /** A stage of the controller's bridge around the graph took [durationNanos]. */
    fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, durationNanos: Long) {}

    /** A nested graph (a state's sub-graph) of [parentNodeId] in [parentGraph] finished evaluating. */
    fun onNestedGraphEvaluateEnd(
        parentGraph: ParallelGraphInstance,
        parentNodeId: String,
        childGraph: ParallelGraphInstance,
        evaluateNanos: Long,
    ) {}
}
