/*
 * Tuning for CameraLagSolver: per-channel smoothing durations, substep size and count limits, and
 * maximum positional lag.
 */
package cn.velvatec.animation.camera.client

data class CameraLagConfig(
    val positionSeconds: Float = 0.035f,
    val rotationSeconds: Float = 0.035f,
    val fovSeconds: Float = 0.035f,
    val maxSubstepSeconds: Double = 1.0 / 60.0,
    val maxSubsteps: Int = 8,
    val maxPositionLag: Double = 1.25,
)
