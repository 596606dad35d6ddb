/*
 * Gets a node output from a parallel graph instance under the given sub-context with one delegated
 * call.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

internal suspend fun evaluateUpdatedStateGraph(
    instance: ParallelGraphInstance,
    subContext: GraphContext
): NodeOutput {
    // The body matches evaluateStateSubGraphOutput, including the false second argument.
    return instance.evaluateOutputWithRootMotion(subContext, false)
}
