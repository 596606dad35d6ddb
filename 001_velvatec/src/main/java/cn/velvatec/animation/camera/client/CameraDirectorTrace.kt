/*
 * Holds one director frame's snapshot: five camera poses, from raw through transition, lag and
 * collision to final, plus the transition's alpha, curve and phase and the collision result with
 * arm distance.
 */
package cn.velvatec.animation.camera.client

data class CameraDirectorTrace(
    val rawPose: CameraClientRuntime.CameraPose,
    val transitionPose: CameraClientRuntime.CameraPose,
    val lagPose: CameraClientRuntime.CameraPose,
    val collisionPose: CameraClientRuntime.CameraPose,
    val finalPose: CameraClientRuntime.CameraPose,
    val transitionAlpha: Float,
    val transitionCurve: CameraTransitionCurve,
    val transitionPhase: CameraTransitionPhase,
    val collisionBlocked: Boolean,
    val collisionFraction: Double,
    val armDistance: Double
)
