/*
 * Decides lifting from the other effectors' unlockNextStepTime values and leaves ordering to the
 * base policy's phaseOrder.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime

/** Four-beat walk: feet step in phase order, one at a time; a foot lifts only while no other swings. */
object PredictIkQuadrupedWalkGaitPolicy : PredictIkBaseGaitPolicy("quadruped_walk") {
    /**
     * Times at or below this count as no step pending.
     */
    private const val SWING_EPSILON = 1.0e-3f

    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    /**
     * The asking foot's own time is skipped. Another foot at 0.002 blocks the lift, but one at
     * 0.001 does not, because the test is strictly greater.
     */
    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean = effectors.none { other ->
        other.effectorId != runtime.effectorId && other.unlockNextStepTime > SWING_EPSILON
    }
}
