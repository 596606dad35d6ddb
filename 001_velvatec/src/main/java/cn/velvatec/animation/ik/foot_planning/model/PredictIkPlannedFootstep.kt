package cn.velvatec.animation.ik.foot_planning.model

import net.minecraft.world.phys.Vec3

/**
 * An effector's reservation kept by the planner between queries: the support it holds and where
 * it will land, stamped with the profile version and assignment generation it was made under.
 */
data class PredictIkPlannedFootstep(
    val effectorId: PredictIkEffectorId,
    var supportId: String? = null,
    var targetGround: Vec3? = null,
    var profileVersion: Long = 0L,
    var assignmentGeneration: Long = Long.MIN_VALUE,
    var preferredForwardDistance: Double? = null,
)
