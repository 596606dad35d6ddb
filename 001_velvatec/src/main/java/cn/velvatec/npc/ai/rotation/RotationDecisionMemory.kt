package cn.velvatec.npc.ai.rotation

/**
 * What a decision leaves for the next tick: whether the actor was moving, the shared direction,
 * the winning requests per axis (raw and as planned), the ramp ticks per axis and the standing
 * body wait. The default is the empty memory of a fresh start.
 */
data class RotationDecisionMemory(
    val moving: Boolean = false,
    val dominantDirection: RotationDirection = RotationDirection.NONE,
    val winners: Map<RotationAxis, RotationWinnerState> = emptyMap(),
    val planWinners: Map<RotationAxis, RotationWinnerState> = emptyMap(),
    val transitionTicks: Map<RotationAxis, Int> = emptyMap(),
    val standingBodyWaitTicks: Int = 0,
    val standingBodyAligning: Boolean = false,
)
