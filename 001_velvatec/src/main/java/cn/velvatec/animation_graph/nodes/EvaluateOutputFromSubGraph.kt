/*
 * Turns a parallel graph instance and its sub-context into a node output with one delegated call.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

internal suspend fun evaluateOutputFromSubGraph(
    instance: ParallelGraphInstance,
    subContext: GraphContext
): NodeOutput {
    // The second argument here is always the literal false.
    return instance.evaluateOutputWithRootMotion(subContext, false)
}
