package cn.velvatec.animation.ik.virtual

/**
 * Two-bone solve settings: with [allowStretching] a target beyond reach lengthens both segments,
 * up to [maxStretchScale] times their length.
 */
data class VirtualIkSolveOptions(
    val allowStretching: Boolean = false,
    val maxStretchScale: Float = 1.2f,
)
