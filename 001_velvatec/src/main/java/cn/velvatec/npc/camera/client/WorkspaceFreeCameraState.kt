/*
 * Holds a free-flying camera that hovers above an anchor block and can move, rotate, pan and
 * dolly. Every position change goes through clampPosition, which keeps the camera inside a box
 * around the anchor. move saves the previous pose so renderPose can interpolate between ticks.
 * rotate, pan and dolly instead copy the new values into previousPose, so those changes show at
 * once without interpolation. rotate smooths the mouse input through filtered deltas that persist
 * between calls, and decayRotation fades them out.
 */
package cn.velvatec.npc.camera.client

import cn.velvatec.animation.camera.client.CameraClientRuntime
import cn.velvatec.animation.camera.client.CameraRuntimeMath
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

internal class WorkspaceFreeCameraState private constructor(
    val anchor: Vec3,
    private val horizontalLimit: Double,
    var pose: CameraClientRuntime.CameraPose,
) {
    /**
     * Pose at the start of the latest move; renderPose blends from it to pose.
     */
    private var previousPose: CameraClientRuntime.CameraPose = pose
    /**
     * Smoothed rotation input carried between rotate calls.
     */
    private var filteredYawDelta = 0.0
    private var filteredPitchDelta = 0.0

    /**
     * partialTick is clamped, so the rendered pose never overshoots either endpoint.
     */
    fun renderPose(partialTick: Float): CameraClientRuntime.CameraPose =
        CameraRuntimeMath.interpolatePose(previousPose, pose, partialTick.coerceIn(0f, 1f))

    fun move(
        forward: Double,
        strafe: Double,
        vertical: Double,
        fast: Boolean,
        deltaSeconds: Double,
    ) {
        previousPose = pose
        // The 0.25 s cap limits a stalled tick to at most 4 blocks at fast horizontal speed.
        val dt = deltaSeconds.coerceIn(0.0, 0.25)
        val horizontalSpeed = if (fast) 16.0 else 9.0
        val verticalSpeed = if (fast) 11.0 else 6.4
        // At yaw 0 the forward axis is +Z and the strafe axis is +X.
        val yaw = Math.toRadians(pose.yaw.toDouble())
        val forwardX = -sin(yaw)
        val forwardZ = cos(yaw)
        val rightX = cos(yaw)
        val rightZ = sin(yaw)

        val moved = pose.copy(
            x = pose.x + (forwardX * forward + rightX * strafe) * horizontalSpeed * dt,
            y = pose.y + vertical * verticalSpeed * dt,
            z = pose.z + (forwardZ * forward + rightZ * strafe) * horizontalSpeed * dt,
        )
        pose = clampPosition(moved)
    }

    fun rotate(deltaX: Double, deltaY: Double) {
        val clampedYawInput = deltaX.coerceIn(-ROTATION_INPUT_LIMIT, ROTATION_INPUT_LIMIT)
        val clampedPitchInput = deltaY.coerceIn(-ROTATION_INPUT_LIMIT, ROTATION_INPUT_LIMIT)
        // Each call moves the filter 28% toward the input; from rest, an input of 10 gives
        // filtered 2.8, applied 5.6, and a yaw change of 1.344 degrees.
        filteredYawDelta += (clampedYawInput - filteredYawDelta) * 0.28
        filteredPitchDelta += (clampedPitchInput - filteredPitchDelta) * 0.28
        val appliedYawDelta = (filteredYawDelta * ROTATION_SENSITIVITY)
            .coerceIn(-ROTATION_INPUT_LIMIT, ROTATION_INPUT_LIMIT)
        val appliedPitchDelta = (filteredPitchDelta * ROTATION_SENSITIVITY)
            .coerceIn(-ROTATION_INPUT_LIMIT, ROTATION_INPUT_LIMIT)
        pose = pose.copy(
            yaw = CameraRuntimeMath.normalizeAngle(pose.yaw + (appliedYawDelta * 0.24).toFloat()),
            pitch = (pose.pitch + (appliedPitchDelta * 0.22).toFloat()).coerceIn(-90f, 90f),
        )
        // Only the orientation is copied into previousPose, so rotation appears immediately while
        // any position change from move still interpolates.
        previousPose = previousPose.copy(yaw = pose.yaw, pitch = pose.pitch, roll = pose.roll)
    }

    fun decayRotation() {
        // Each call keeps 78% of the filtered input; three calls leave about 47%.
        filteredYawDelta *= 0.78
        filteredPitchDelta *= 0.78
    }

    fun pan(deltaX: Double, deltaY: Double) {
        // Pan speed grows with height above the anchor, clamped to 8..24; at 18 blocks, a delta of
        // 100 moves 0.006 * 18 * 100 = 10.8 blocks opposite the drag direction.
        val distance = (pose.y - anchor.y).coerceIn(8.0, 24.0)
        val scale = PAN_SCALE * distance
        val yaw = Math.toRadians(pose.yaw.toDouble())
        val rightX = cos(yaw)
        val rightZ = sin(yaw)
        val forwardX = -sin(yaw)
        val forwardZ = cos(yaw)
        pose = clampPosition(
            pose.copy(
                x = pose.x - rightX * deltaX * scale - forwardX * deltaY * scale,
                z = pose.z - rightZ * deltaX * scale - forwardZ * deltaY * scale,
            ),
        )
        previousPose = pose
    }

    fun dolly(units: Double) {
        // At the initial 70 degree pitch the view points mostly downward, so scrolling mostly
        // changes height; each unit moves 2.6 blocks along the view direction before clamping.
        val direction = Vec3.directionFromRotation(pose.pitch, pose.yaw)
        val distance = units * DOLLY_PER_SCROLL
        pose = clampPosition(
            pose.copy(
                x = pose.x + direction.x * distance,
                y = pose.y + direction.y * distance,
                z = pose.z + direction.z * distance,
            ),
        )
        previousPose = pose
    }

    /**
     * Keeps x and z within horizontalLimit of the anchor, and y between 8 and 40 blocks above it.
     */
    private fun clampPosition(next: CameraClientRuntime.CameraPose): CameraClientRuntime.CameraPose =
        next.copy(
            x = next.x.coerceIn(anchor.x - horizontalLimit, anchor.x + horizontalLimit),
            y = next.y.coerceIn(anchor.y + MIN_CAMERA_HEIGHT_OFFSET, anchor.y + MAX_CAMERA_HEIGHT_OFFSET),
            z = next.z.coerceIn(anchor.z - horizontalLimit, anchor.z + horizontalLimit),
        )

    companion object {
        private const val DOLLY_PER_SCROLL = 2.6
        private const val MIN_CAMERA_HEIGHT_OFFSET = 8.0
        private const val MAX_CAMERA_HEIGHT_OFFSET = 40.0
        private const val DEFAULT_HORIZONTAL_LIMIT = 32.0
        private const val ROTATION_INPUT_LIMIT = 20.0
        private const val ROTATION_SENSITIVITY = 2.0
        private const val PAN_SCALE = 0.006
        private const val PAN_HEIGHT_LIMIT = 24.0

        fun initial(
            playerX: Double,
            playerY: Double,
            playerZ: Double,
            playerYaw: Float,
            fov: Float,
            horizontalLimit: Double = DEFAULT_HORIZONTAL_LIMIT,
        ): WorkspaceFreeCameraState {
            // The anchor is the centre of the player's block column at the floored feet height.
            val anchor = Vec3(
                kotlin.math.floor(playerX) + 0.5,
                kotlin.math.floor(playerY),
                kotlin.math.floor(playerZ) + 0.5,
            )
            // Yaw snaps to the nearest multiple of 90; for example, 100 becomes 90, and 135 (1.5)
            // rounds half-even to 180.
            val snappedYaw = Math.rint((playerYaw / 90.0f).toDouble()).toFloat() * 90.0f
            // The camera starts 18 blocks above the anchor and pitched 70 degrees down; the fov is
            // clamped to 1..160.
            return WorkspaceFreeCameraState(
                anchor = anchor,
                horizontalLimit = horizontalLimit,
                pose = CameraClientRuntime.CameraPose(
                    x = anchor.x,
                    y = anchor.y + 18.0,
                    z = anchor.z,
                    yaw = snappedYaw,
                    pitch = 70.0f,
                    roll = 0.0f,
                    fov = fov.coerceIn(1.0f, 160.0f),
                    weight = 1.0f,
                ),
            )
        }
    }
}
