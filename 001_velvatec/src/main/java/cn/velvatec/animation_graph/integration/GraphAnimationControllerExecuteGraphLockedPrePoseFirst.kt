/*
 * Evaluates the graph's pre-pose output through evaluateGraphOutput with the given pre-pose
 * context, returning the pose and nullable root motion; its label has no PostIK suffix.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

private suspend fun evaluatePrePoseFirst(
    graph: ParallelGraphInstance,
    controller: GraphAnimationController,
    prePoseContext: GraphContext,
): Pair<PoseData, RootMotionData?> = GraphAnimationController.evaluateGraphOutput(
    graph,
    controller,
    prePoseContext,
    "evaluateOutputWithRootMotion",
)
