/*
 * Holds a camera orientation as yaw, pitch and roll values.
 */
package cn.velvatec.animation.camera.client

data class CameraEuler(
    val yaw: Float,
    val pitch: Float,
    val roll: Float,
)
