/*
 * Gets a state sub-graph's node output by delegating to the instance under the sub-context.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

internal suspend fun evaluateStateSubGraphOutput(
    instance: ParallelGraphInstance,
    subContext: GraphContext
): NodeOutput {
    // This makes the same call, with the same false argument, as evaluateOutputFromSubGraph.
    return instance.evaluateOutputWithRootMotion(subContext, false)
}
