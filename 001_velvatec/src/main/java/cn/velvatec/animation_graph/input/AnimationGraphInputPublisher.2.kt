package cn.velvatec.animation_graph.input

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Combines the directional velocity blend weights into signed forward/left axes,
 * normalized so the larger axis equals the clamped horizontal speed ratio.
 */
fun AnimationLocomotionSample.actualVelocityAxes(): LocalLocomotionAxes {
    // Missing blend weights count as zero, so opposing weights cancel into one signed axis.
    val forward = (velocityBlendForward ?: 0.0f) - (velocityBlendBackward ?: 0.0f)
    val left = (velocityBlendLeft ?: 0.0f) - (velocityBlendRight ?: 0.0f)
    val largestAxis = max(abs(forward), abs(left))
    // Below this the direction is undefined; dividing by largestAxis would blow up the result.
    if (largestAxis <= 0.0001f) {
        return LocalLocomotionAxes(0.0f, 0.0f)
    }
    // A non-finite ratio becomes 0, so bad speed data yields standing still rather than NaN axes.
    val speedRatio = actualHorizontalSpeedRatio.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    return LocalLocomotionAxes(
        forward = forward / largestAxis * speedRatio,
        left = left / largestAxis * speedRatio,
    )
}

/**
 * Rotates body-relative locomotion axes by the body-to-leg yaw into the leg-relative frame,
 * scaling the result down so that neither axis exceeds 1.
 */
fun rebaseVelocityAxesToLegDirection(
    forward: Float,
    left: Float,
    bodyToLegYawDeg: Float,
): LocalLocomotionAxes {
    // A non-finite yaw is treated as no rotation, leaving the axes unrotated.
    val yawRad = Math.toRadians(if (bodyToLegYawDeg.isFinite()) bodyToLegYawDeg.toDouble() else 0.0)
    val yawCos = cos(yawRad).toFloat()
    val yawSin = sin(yawRad).toFloat()

    val safeForward = if (forward.isFinite()) forward else 0.0f
    val safeLeft = if (left.isFinite()) left else 0.0f

    val legForward = safeForward * yawCos + safeLeft * yawSin
    val legLeft = safeLeft * yawCos - safeForward * yawSin

    val magnitude = max(abs(legForward), abs(legLeft))
    // Only shrinks, never enlarges: (0.8, 0.8) rotated 45 degrees gives about (1.13, 0), scaled
    // back to (1, 0).
    val normalize = if (magnitude > 1.0f) 1.0f / magnitude else 1.0f
    return LocalLocomotionAxes(
        forward = legForward * normalize,
        left = legLeft * normalize,
    )
}
