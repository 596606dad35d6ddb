package cn.velvatec.animation.ik.foot_planning.model

/**
 * How one effector takes part in planning: its [side], the support lanes it may use ([laneMask]),
 * its order among effectors lifting together ([priority], lower first), the [phaseGroup] whose
 * members never lift at once, and the effectors next to it ([neighbors]).
 */
data class PredictIkEffectorSpec(
    val effectorId: PredictIkEffectorId,
    val side: PredictIkLegSide? = null,
    val laneMask: Int = Int.MAX_VALUE,
    val priority: Int = 0,
    val phaseGroup: String? = null,
    val neighbors: Set<PredictIkEffectorId> = emptySet(),
)
