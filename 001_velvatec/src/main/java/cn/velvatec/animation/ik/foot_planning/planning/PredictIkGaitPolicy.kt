/*
 * Contract for a gait policy, which orders effectors, gates lifts, lists the supports an effector
 * must avoid, can adjust target reservations and reacts to landings. Only orderEffectors,
 * blockedSupportIds and id lack defaults. resolvePredictIkGaitPolicy maps a configured id string
 * to one of the singleton policies.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime

interface PredictIkGaitPolicy {

    val id: String
    fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId? = null,
    ): List<PredictIkEffectorRuntime>

    /**
     * The default places no restriction, so every effector may lift whenever the planner asks.
     */
    fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean = true

    fun blockedSupportIds(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Set<String>

    /**
     * The default passes the proposed effector-to-segment assignments through unchanged.
     */
    fun reserveTargets(
        planner: PredictIkPlannerRuntime,
        assignments: Map<PredictIkEffectorId, PredictIkSupportSegment>,
    ): Map<PredictIkEffectorId, PredictIkSupportSegment> = assignments

    fun onLanding(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ) = Unit
}

/**
 * Besides each policy's own id, the aliases "quadruped" and "hexapod" map to the walk and ripple
 * policies, while null and any unknown id fall back to biped.
 */
fun resolvePredictIkGaitPolicy(policyId: String?): PredictIkGaitPolicy {
    return when (policyId) {
        PredictIkQuadrupedWalkGaitPolicy.id, "quadruped" -> PredictIkQuadrupedWalkGaitPolicy
        PredictIkQuadrupedTrotGaitPolicy.id -> PredictIkQuadrupedTrotGaitPolicy
        PredictIkHexapodRippleGaitPolicy.id, "hexapod" -> PredictIkHexapodRippleGaitPolicy
        PredictIkBipedGaitPolicy.id -> PredictIkBipedGaitPolicy
        null -> PredictIkBipedGaitPolicy
        else -> PredictIkBipedGaitPolicy
    }
}
