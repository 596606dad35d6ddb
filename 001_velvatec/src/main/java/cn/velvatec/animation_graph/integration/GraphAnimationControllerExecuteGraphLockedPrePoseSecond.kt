/*
 * Evaluates the pre-pose output exactly as the first pre-pose function does, with the same helper
 * and label, returning the pose paired with nullable root motion.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

private suspend fun evaluatePrePoseSecond(
    graph: ParallelGraphInstance,
    controller: GraphAnimationController,
    prePoseContext: GraphContext,
): Pair<PoseData, RootMotionData?> = GraphAnimationController.evaluateGraphOutput(
    graph,
    controller,
    prePoseContext,
    "evaluateOutputWithRootMotion",
)
