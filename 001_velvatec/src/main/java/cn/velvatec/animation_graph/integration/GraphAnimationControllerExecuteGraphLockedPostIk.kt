/*
 * Evaluates the graph's post-IK output through the controller's shared evaluateGraphOutput helper,
 * returning the pose and nullable root motion under a label that names the PostIK variant.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

internal suspend fun executeGraphLockedPostIk(
    graph: ParallelGraphInstance,
    controller: GraphAnimationController,
    postIkContext: GraphContext,
): Pair<PoseData, RootMotionData?> = GraphAnimationController.evaluateGraphOutput(
    graph,
    controller,
    postIkContext,
    "evaluateOutputWithRootMotion(PostIK)",
)
