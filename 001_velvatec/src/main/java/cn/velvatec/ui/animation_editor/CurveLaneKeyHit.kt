package cn.velvatec.ui.animation_editor

/** A curve key under the pointer: its curve and its time. */
data class CurveLaneKeyHit(
    val curveName: String,
    val time: Float,
)
