/*
 * Biped gait policy under the id "biped", which orders effectors by preferred lead, then priority,
 * then id, and keeps the interface default canLift that always returns true.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime

object PredictIkBipedGaitPolicy : PredictIkBaseGaitPolicy("biped") {

    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> = priorityOrder(effectors, preferredLeadEffectorId)
}
