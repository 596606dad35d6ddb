package cn.velvatec.animation_graph.player

/** A player's movement input as the server last received it, with where it came from. */
data class PredictIkResolvedServerInput(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val isSprinting: Boolean,
    private val jumping: Boolean,
    private val backwardWalkMode: Float,
    private val jumpAnimationMode: Float,
    val source: String
) {
    /**
     * The modes come back exactly as the client sent them; nothing here limits them to 0 or 1.
     */
    fun getBackwardWalkMode(): Float = backwardWalkMode

    fun getJumpAnimationMode(): Float = jumpAnimationMode

    fun getJumpInputActive(): Boolean = jumping
}
