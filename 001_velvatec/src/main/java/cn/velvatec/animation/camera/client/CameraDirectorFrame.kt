/*
 * Bundles a render frame with its camera pose, the optional director request behind it, and that
 * frame's trace.
 */
package cn.velvatec.animation.camera.client

data class CameraDirectorFrame<M : Any>(
    val renderFrame: CameraRenderFrame,
    val pose: CameraClientRuntime.CameraPose,
    val request: CameraDirectorRequest<M>?,
    val trace: CameraDirectorTrace,
    var semanticCounted: Boolean = false
)
