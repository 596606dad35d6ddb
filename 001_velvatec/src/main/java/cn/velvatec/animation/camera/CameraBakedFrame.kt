package cn.velvatec.animation.camera

import org.joml.Quaternionf
import org.joml.Vector3f

/** One complete camera track sample. */
internal data class CameraBakedFrame(
    val position: Vector3f,
    val rotation: Quaternionf,
    val fov: Float,
    val stepFromPrevious: Boolean = false,
)
