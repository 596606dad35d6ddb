/*
 * Helpers for target height alignment: one turns a degree pitch into a sign-flipped radian angle
 * clamped to the up and down limits, the other moves an angle toward a target by at most one step.
 */
@file:JvmName("TargetHeightAlignNodeKt")

package cn.velvatec.animation_graph.nodes

fun targetHeightPitchRad(pitchDeg: Float, maxUpDeg: Float, maxDownDeg: Float): Double {
    val clampedPitchDeg = if (pitchDeg.isFinite()) pitchDeg.toDouble() else 0.0
    val engineSignedPitchRad = -Math.toRadians(clampedPitchDeg)
    val minPitchRad = -Math.toRadians(maxDownDeg.coerceAtLeast(0f).toDouble())
    val maxPitchRad = Math.toRadians(maxUpDeg.coerceAtLeast(0f).toDouble())
    return engineSignedPitchRad.coerceIn(minPitchRad, maxPitchRad)
}

fun approachTargetHeightPitchRad(current: Double, target: Double, maxDelta: Double): Double {
    if (!current.isFinite() || !target.isFinite()) {
        return 0.0
    }
    if (!maxDelta.isFinite()) {
        // An infinite step jumps straight to the target.
        return target
    }
    val delta = target - current
    return when {
        delta > maxDelta -> current + maxDelta
        delta < -maxDelta -> current - maxDelta
        else -> target
    }
}
