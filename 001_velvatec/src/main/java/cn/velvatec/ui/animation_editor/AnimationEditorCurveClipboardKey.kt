/*
 * Pairs a time and a value as floats for one copied curve key.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorCurveClipboardKey(
    val time: Float,
    val value: Float
)
