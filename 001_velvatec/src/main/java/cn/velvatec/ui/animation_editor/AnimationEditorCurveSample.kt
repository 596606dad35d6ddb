package cn.velvatec.ui.animation_editor

/**
 * One point of a curve: a timeline time in seconds and the curve's value there.
 */
data class AnimationEditorCurveSample(
    val time: Float,
    val value: Float,
)
