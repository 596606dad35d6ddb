/*
 * Evaluates the graph for a pre-pose pass exactly as prePoseEvaluationOne does, with the same
 * delegate and label, returning the pose plus optional root motion; the model parameter is unused.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.model.ModelInstance

suspend fun prePoseEvaluationTwo(
    graph: ParallelGraphInstance,
    controller: GraphAnimationController,
    model: ModelInstance,
    prePoseContext: GraphContext
): Pair<PoseData, RootMotionData?> {
    return GraphAnimationController.evaluateGraphOutput(graph, controller, prePoseContext, "evaluateOutputWithRootMotion")
}
