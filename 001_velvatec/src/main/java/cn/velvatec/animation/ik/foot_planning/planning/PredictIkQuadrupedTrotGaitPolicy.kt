package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime

/**
 * Trot: the feet of one phase group (a diagonal pair) step together, so a foot may lift with its
 * phase partner but not while a neighbouring foot swings.
 */
object PredictIkQuadrupedTrotGaitPolicy : PredictIkBaseGaitPolicy("quadruped_trot") {
    /**
     * Uses the same phase ordering as the walk policy; the two gaits differ only in canLift.
     */
    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    /**
     * Only a neighbour in lift blocks the foot, so diagonal partners that are not neighbours lift
     * together.
     */
    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean = !hasAdjacentLiftInProgress(planner, runtime, effectors)
}
