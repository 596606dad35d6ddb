/*
 * Makes position, orientation and FOV trail a target camera pose over time. Each advance call
 * measures the time elapsed since the previous call and splits it into a bounded number of
 * substeps. In each substep it moves the held state toward the target by an exponential alpha,
 * then limits how far the position may lag. seed sets up the state, and so does the first call or
 * a backward time step; reset clears it. The held vector and quaternion are changed in place
 * across calls.
 */
package cn.velvatec.animation.camera.client

import cn.velvatec.animation.camera.client.CameraClientRuntime.CameraPose
import kotlin.math.ceil
import kotlin.math.max
import org.joml.Quaternionf
import org.joml.Vector3d

internal class CameraLagSolver {
    /**
     * Null until seeded; advance changes this object in place.
     */
    private var position: Vector3d? = null
    private var orientation: Quaternionf? = null
    private var fov: Float = Float.NaN
    private var frameTime: Double = Double.NaN

    fun advance(
        target: CameraPose,
        targetFrameTime: Double,
        config: CameraLagConfig,
    ): CameraPose {
        val currentPosition = position
        val currentOrientation = orientation
        // Missing state, non-finite times or time moving backwards re-seed the state and return
        // the target unchanged, so that frame has no lag.
        if (currentPosition == null || currentOrientation == null || !frameTime.isFinite() || !targetFrameTime.isFinite() || targetFrameTime < frameTime) {
            seed(target, targetFrameTime)
            return target
        }

        val totalDt = (targetFrameTime - frameTime).coerceAtLeast(0.0)
        // The same frame time returns the held state without stepping.
        if (totalDt <= 0.0) return target.withLagState(currentPosition, currentOrientation, fov)

        // Example: step 1/60 s and 8 substeps cap elapsed time at 8/60 s; 0.04 s elapsed gives
        // ceil(2.4) = 3 steps of about 0.0133 s each.
        val maxDt = config.maxSubstepSeconds * config.maxSubsteps.coerceAtLeast(1)
        val consumedDt = totalDt.coerceAtMost(maxDt)
        val steps = max(1, ceil(consumedDt / config.maxSubstepSeconds.coerceAtLeast(1.0e-4)).toInt())
            .coerceAtMost(config.maxSubsteps.coerceAtLeast(1))
        val stepDt = consumedDt / steps
        val targetPosition = Vector3d(target.x, target.y, target.z)
        val targetOrientation = CameraRuntimeMath.toQuaternion(target.yaw, target.pitch, target.roll)

        repeat(steps) {
            val positionAlpha = CameraRuntimeMath.exponentialAlpha(stepDt, config.positionSeconds).toDouble()
            currentPosition.x += (targetPosition.x - currentPosition.x) * positionAlpha
            currentPosition.y += (targetPosition.y - currentPosition.y) * positionAlpha
            currentPosition.z += (targetPosition.z - currentPosition.z) * positionAlpha

            val rotationAlpha = CameraRuntimeMath.exponentialAlpha(stepDt, config.rotationSeconds)
            val alignedTarget = CameraRuntimeMath.alignHemisphere(currentOrientation, targetOrientation)
            // Normalizing after each slerp keeps the quaternion at unit length over repeated
            // steps.
            currentOrientation.slerp(alignedTarget, rotationAlpha).normalize()

            // If the seeded FOV was NaN it stays NaN here; withLagState then falls back to the
            // target FOV.
            fov += (target.fov - fov) * CameraRuntimeMath.exponentialAlpha(stepDt, config.fovSeconds)
        }

        // Keep the lagged position within maxPositionLag of the target.
        val lag = Vector3d(targetPosition).sub(currentPosition)
        val maxLag = config.maxPositionLag
        if (maxLag.isFinite() && maxLag > 0.0 && lag.lengthSquared() > maxLag * maxLag) {
            // Example: maxLag 1.25 and a gap of length 2 place the position 1.25 from the target
            // along the same direction.
            currentPosition.set(targetPosition).sub(lag.normalize().mul(maxLag))
        }

        // Frame time jumps to the target even when elapsed time was capped, so the excess is
        // dropped rather than carried over.
        frameTime = targetFrameTime
        return target.withLagState(currentPosition, currentOrientation, fov)
    }

    fun seed(pose: CameraPose, targetFrameTime: Double) {
        // Fresh copies are built from the pose, so later in-place steps never touch the caller's
        // objects.
        position = Vector3d(pose.x, pose.y, pose.z)
        orientation = CameraRuntimeMath.toQuaternion(pose.yaw, pose.pitch, pose.roll)
        fov = pose.fov
        frameTime = targetFrameTime
    }

    fun reset() {
        position = null
        orientation = null
        fov = Float.NaN
        frameTime = Double.NaN
    }

    private fun CameraPose.withLagState(
        lagPosition: Vector3d,
        lagOrientation: Quaternionf,
        lagFov: Float,
    ): CameraPose {
        // Only position, angles and FOV come from the lag state; every other field is copied from
        // the target pose.
        val euler = CameraRuntimeMath.fromQuaternion(lagOrientation)
        return copy(
            x = lagPosition.x,
            y = lagPosition.y,
            z = lagPosition.z,
            yaw = euler.yaw,
            pitch = euler.pitch,
            roll = euler.roll,
            fov = if (lagFov.isFinite()) lagFov else fov,
        )
    }
}
