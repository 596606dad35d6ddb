/*
 * Groups a final camera pose with collision pose, blocked flag, collision fraction and arm
 * distance.
 */
package cn.velvatec.animation.camera.client

data class CameraPipelineResult(
    val pose: CameraClientRuntime.CameraPose,
    val collisionPose: CameraClientRuntime.CameraPose,
    val collisionBlocked: Boolean,
    val collisionFraction: Double,
    val armDistance: Double,
)
