/*
 * Pairs an optional frame with an evaluated flag, separating a null result from no evaluation.
 */
package cn.velvatec.animation.camera.client

data class CameraDirectorLookup<M : Any>(
    val frame: CameraDirectorFrame<M>?,
    val evaluated: Boolean
)
