package cn.velvatec.animation.camera

import org.joml.Quaternionf
import org.joml.Vector3f

/** Camera position and rotation at one animation time. */
internal data class CameraTrackSample(
    val time: Float,
    val position: Vector3f,
    val rotation: Quaternionf,
    val step: Boolean,
)
