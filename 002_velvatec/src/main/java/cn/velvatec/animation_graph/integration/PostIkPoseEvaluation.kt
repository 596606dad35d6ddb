/*
 * Runs the post-IK pass by delegating to GraphAnimationController.evaluateGraphOutput with the
 * post-IK context and a label, returning the pose plus optional root motion; the model parameter
 * is not read here.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.model.ModelInstance

suspend fun postIkPoseEvaluation(
    graph: ParallelGraphInstance,
    controller: GraphAnimationController,
    model: ModelInstance,
    postIkContext: GraphContext
): Pair<PoseData, RootMotionData?> {
    return GraphAnimationController.evaluateGraphOutput(graph, controller, postIkContext, "evaluateOutputWithRootMotion(PostIK)")
}
