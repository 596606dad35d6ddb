package cn.velvatec.npc.ai.rotation

/**
 * Holds one plan per rotation direction, so the caller can choose a direction after both plans are
 * built.
 */
data class RotationAxisPlanOptions(
    val clockwise: RotationAxisPlan,
    val counterClockwise: RotationAxisPlan,
    val headRawTargetYaw: Float? = null,
    val standingLookFollower: Boolean = false
) {
    /**
     * Selects the plan for the given direction; `NONE` uses the clockwise plan with its direction set to `NONE`.
     */
    fun select(direction: RotationDirection): RotationAxisPlan =
        when (direction) {
            RotationDirection.CLOCKWISE -> clockwise
            RotationDirection.COUNTERCLOCKWISE -> counterClockwise
            RotationDirection.NONE -> clockwise.withDirection(RotationDirection.NONE)
        }
}
