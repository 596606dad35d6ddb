/*
 * Computes the shoulder-camera placement for a locked target and moves the live camera toward it
 * smoothly from frame to frame. The two offset functions map the distance to the target onto a
 * preset's near and far values. The approach functions ease a current distance or yaw/pitch pair
 * toward a goal using the frame time. limitTargetLockCameraAngleStep caps how far the angles may
 * turn per second.
 */
package cn.velvatec.npc.camera.client

import kotlin.math.exp

internal fun targetLockCameraDistance(
    targetDistance: Double,
    preset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT,
): Double {
    val near = preset.cameraDistanceScaleStart.coerceAtLeast(0.0)
    val far = preset.cameraDistanceScaleEnd.coerceAtLeast(near + 0.000001)
    // Distance maps linearly to 0..1 across the near..far band; with DEFAULT, 8 blocks gives alpha
    // 0.5, and anything at 4 or below gives 0. The floor on far keeps the divisor positive even
    // when start and end are equal.
    val alpha = ((targetDistance.coerceAtLeast(0.0) - near) / (far - near)).coerceIn(0.0, 1.0)
    // Smoothstep easing
    val easedAlpha = alpha * alpha * (3.0 - 2.0 * alpha)
    // With DEFAULT, a distance of 8 eases to 0.5 and returns 3.5 + 1.5 * 0.5 = 4.25; a distance of
    // 6 eases to 0.15625 and returns about 3.73.
    return preset.shoulderOffsetZ +
        ((preset.farShoulderOffsetZ - preset.shoulderOffsetZ) * easedAlpha)
}

internal fun targetLockShoulderOffsetX(
    targetDistance: Double,
    preset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT,
): Double {
    val near = preset.cameraDistanceScaleStart.coerceAtLeast(0.0)
    val far = preset.cameraDistanceScaleEnd.coerceAtLeast(near + 0.000001)
    val alpha = ((targetDistance.coerceAtLeast(0.0) - near) / (far - near)).coerceIn(0.0, 1.0)
    // Smoothstep easing
    val easedAlpha = alpha * alpha * (3.0 - 2.0 * alpha)
    // With DEFAULT at 8 blocks this gives -0.75 + (-0.25 * 0.5) = -0.875.
    return preset.shoulderOffsetX +
        ((preset.farShoulderOffsetX - preset.shoulderOffsetX) * easedAlpha)
}

internal fun approachTargetLockCameraDistance(
    current: Double,
    target: Double,
    deltaSeconds: Double,
    smoothTimeSeconds: Double,
): Double {
    if (deltaSeconds <= 0.0) {
        return current
    }
    // The exponential blend makes the result independent of frame splitting: two steps of dt/2
    // land where one step of dt would. The floor on the smoothing time keeps the division finite.
    val responseTime = smoothTimeSeconds.coerceAtLeast(0.0001)
    // A long frame is treated as at most 0.25 s, so a stall closes at most 1 - exp(-0.25 /
    // smoothTime) of the gap instead of snapping.
    val cappedDelta = deltaSeconds.coerceAtMost(0.25)
    val blend = 1.0 - exp(-cappedDelta / responseTime)
    return current + ((target - current) * blend)
}

internal fun approachTargetLockCameraAngles(
    current: Pair<Float, Float>,
    target: Pair<Float, Float>,
    deltaSeconds: Double,
    smoothTimeSeconds: Double,
): Pair<Float, Float> {
    if (deltaSeconds <= 0.0) {
        return current
    }
    val responseTime = smoothTimeSeconds.coerceAtLeast(0.0001)
    // Angles use a tighter 0.1 s cap than distance does.
    val cappedDelta = deltaSeconds.coerceAtMost(0.1)
    val blend = (1.0 - exp(-cappedDelta / responseTime)).toFloat()
    // Shortest signed yaw difference, wrapped to [-180, 180)
    val yawDelta = (target.first - current.first + 540.0f) % 360.0f - 180.0f
    return (
        current.first + (yawDelta * blend)
    ) to (
        current.second + (target.second - current.second) * blend
    )
}

internal fun limitTargetLockCameraAngleStep(
    current: Pair<Float, Float>,
    desired: Pair<Float, Float>,
    deltaSeconds: Double,
    maxYawDegreesPerSecond: Float = 180f,
    maxPitchDegreesPerSecond: Float = 120f,
): Pair<Float, Float> {
    if (deltaSeconds <= 0.0) {
        return current
    }
    // At 60 fps with the defaults, each call allows at most 3 degrees of yaw and 2 degrees of
    // pitch.
    val maxYawDelta = (maxYawDegreesPerSecond * deltaSeconds).toFloat().coerceAtLeast(0f)
    val maxPitchDelta = (maxPitchDegreesPerSecond * deltaSeconds).toFloat().coerceAtLeast(0f)
    // Shortest signed yaw difference, wrapped to [-180, 180)
    val yawDelta = ((desired.first - current.first + 540.0f) % 360.0f - 180.0f)
        .coerceIn(-maxYawDelta, maxYawDelta)
    val pitchDelta = (desired.second - current.second)
        .coerceIn(-maxPitchDelta, maxPitchDelta)
    return (current.first + yawDelta) to (current.second + pitchDelta)
}

/**
 * Shoulder camera placement while a target is locked: the offsets used near the target and far
 * from it, blended between cameraDistanceScaleStart and cameraDistanceScaleEnd blocks of target
 * distance.
 */
data class TargetLockCameraPreset(
    val shoulderOffsetX: Double,
    val farShoulderOffsetX: Double,
    val shoulderOffsetY: Double,
    val shoulderOffsetZ: Double,
    val farShoulderOffsetZ: Double,
    val cameraDistanceScaleStart: Double,
    val cameraDistanceScaleEnd: Double,
) {
    companion object {
        @JvmField
        val DEFAULT = TargetLockCameraPreset(
            shoulderOffsetX = -0.75,
            farShoulderOffsetX = -1.0,
            shoulderOffsetY = 0.25,
            shoulderOffsetZ = 3.5,
            farShoulderOffsetZ = 5.0,
            cameraDistanceScaleStart = 4.0,
            cameraDistanceScaleEnd = 12.0,
        )
    }
}
