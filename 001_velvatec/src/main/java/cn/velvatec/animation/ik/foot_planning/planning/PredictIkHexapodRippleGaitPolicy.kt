/*
 * Hexapod ripple gait under the id "hexapod_ripple", which orders effectors phase group by phase
 * group and lets an effector lift only while no neighbor and no effector in its phase group is
 * still swinging.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime

object PredictIkHexapodRippleGaitPolicy : PredictIkBaseGaitPolicy("hexapod_ripple") {

    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    /**
     * Both checks must pass, so one swinging neighbor or phase-mate is enough to keep this
     * effector planted.
     */
    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean =
        !hasAdjacentLiftInProgress(planner, runtime, effectors) &&
            !hasSamePhaseLiftInProgress(runtime, effectors)
}
