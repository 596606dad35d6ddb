package cn.velvatec.animation_graph.execution

import kotlin.math.sqrt

/** The movement input of the player the graph drives, as axes (-1..1) and keys. */
data class InputSnapshot(
    val forwardAxis: Float,
    val leftAxis: Float,
    val up: Boolean,
    val down: Boolean,
    val left: Boolean,
    val right: Boolean,
    val jump: Boolean,
    val crouching: Boolean,
    val sprinting: Boolean
) {
    /** Length of the input axes, at most 1. */
    val magnitude: Float
        get() = sqrt(forwardAxis * forwardAxis + leftAxis * leftAxis).coerceAtMost(1.0f)

    companion object {
        // All axes are zero and all keys are released, for use when no input is known.
        val EMPTY = InputSnapshot(0.0f, 0.0f, false, false, false, false, false, false, false)
    }
}
