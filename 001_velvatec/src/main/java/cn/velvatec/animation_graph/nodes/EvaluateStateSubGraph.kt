/*
 * Returns the pose of a parallel graph instance evaluated under the given sub-context, without any
 * wrapping.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

internal suspend fun evaluateStateSubGraph(
    instance: ParallelGraphInstance,
    subContext: GraphContext
): PoseData {
    // This calls evaluate, not evaluateOutputWithRootMotion, so only pose data comes back.
    return instance.evaluate(subContext)
}
