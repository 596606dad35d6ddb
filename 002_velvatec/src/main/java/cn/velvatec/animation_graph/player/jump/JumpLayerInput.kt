package cn.velvatec.animation_graph.player.jump

/** Inputs used to evaluate a jump layer. */
data class JumpLayerInput(
    val key: JumpLayerKey,
    val jumpInputActive: Boolean,
    val gasJumping: Boolean = false,
    val verticalMovement: Float = 0f,
    val onGround: Boolean,
    val stairOrStepContext: Boolean,
    val groundDistance: Float? = null,
    val fallDistance: Float? = null,
    val entityY: Double? = null
)
