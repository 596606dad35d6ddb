package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.instance.ParallelGraphInstance

/**
 * Installed on a nested graph while it evaluates for [parentNodeId] of [parentGraphInstance]: the
 * nested graph's bridge stage timings are passed on to [delegate], the parent graph's hook, under
 * the parent graph and a stage name prefixed with the parent node, so they add up in the parent's
 * report. Other callbacks of the nested graph are not passed on.
 */
class NestedGraphTimingDebugHook(
    private val delegate: DebugHook,
    private val parentGraphInstance: ParallelGraphInstance,
    private val parentNodeId: String,
) : DebugHook {
    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, durationNanos: Long) {
        // The nested instance is dropped. Stage S of node N is reported under the parent graph as
        // "N/S".
        delegate.onBridgeStageEnd(parentGraphInstance, "$parentNodeId/$stageName", durationNanos)
    }

    override fun onNestedGraphEvaluateEnd(
        parentGraph: ParallelGraphInstance,
        parentNodeId: String,
        childGraph: ParallelGraphInstance,
        evaluateNanos: Long,
    ) {
        // Deeper nesting chains the prefixes: this hook's node first, then the reported node, as
        // in "a/b". Both graphs are passed through unchanged.
        delegate.onNestedGraphEvaluateEnd(parentGraph, "${this.parentNodeId}/$parentNodeId", childGraph, evaluateNanos)
    }
}
