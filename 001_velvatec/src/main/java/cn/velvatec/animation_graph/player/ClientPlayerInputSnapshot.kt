package cn.velvatec.animation_graph.player

/** The local player's movement keys and impulses, and whether they came from a saved input. */
data class ClientPlayerInputSnapshot(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val up: Boolean,
    val down: Boolean,
    val left: Boolean,
    val right: Boolean,
    val jumping: Boolean,
    val shiftKeyDown: Boolean,
    val source: String,
    val saved: Boolean
)
