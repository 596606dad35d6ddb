/*
 * One solver output: final camera position, block flag, arm fraction and length.
 */
package cn.velvatec.animation.camera.client

import org.joml.Vector3d

data class CameraCollisionResult(
    val position: Vector3d,
    val blocked: Boolean,
    val fraction: Double,
    val armDistance: Double,
)
