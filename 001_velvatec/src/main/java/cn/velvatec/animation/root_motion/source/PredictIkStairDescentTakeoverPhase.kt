/*
 * Describes where a descending stair track stands: the press phase covers the flat upper run and
 * the slope phase covers the rest. The phase string holds one of two constants, and both flags
 * compare against them.
 */
package cn.velvatec.animation.root_motion.source

internal data class PredictIkStairDescentTakeoverPhase(
    val phase: String,
    val phaseProgress: Float,
    val slopeProgress: Float,
    val upperSegmentDistance: Double,
    val slopeSegmentDistance: Double,
    val totalDropY: Double,
    val sampledDropY: Double
) {
    companion object {
        const val PHASE_PRESS = "descent_press"
        const val PHASE_SLOPE = "descent_slope"
    }

    val inPressPhase: Boolean
        get() = phase == PHASE_PRESS

    val inSlopePhase: Boolean
        get() = phase == PHASE_SLOPE
}
