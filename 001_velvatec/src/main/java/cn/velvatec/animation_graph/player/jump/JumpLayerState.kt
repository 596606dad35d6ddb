package cn.velvatec.animation_graph.player.jump

/**
 * The jump layer of one tick: [airborneJump] while a jump that left the ground is in the air,
 * [justStarted] on the tick it left, [falling] while descending after it (or falling without it),
 * [justLanded] on the tick it came down.
 */
data class JumpLayerState(
    val jumpInputActive: Boolean = false,
    val stairOrStepContext: Boolean = false,
    val airborneJump: Boolean = false,
    val justStarted: Boolean = false,
    val falling: Boolean = false,
    val justLanded: Boolean = false
) {
    /**
     * Also true on the start tick, so the graph sees the jump in the same tick it begins.
     */
    fun isJumping(): Boolean = airborneJump || justStarted

    companion object {
        val GROUNDED = JumpLayerState()
    }
}
