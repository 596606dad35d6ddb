/*
 * Holds a clipped foot path's points, its movement points and the observed step progress end.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint

data class ClippedProjectedPlanarPath(
    val points: List<PredictIkFootPathPoint>,
    val movementPoints: List<PredictIkFootPathPoint>,
    val observedStepProgressEnd: Float,
)
