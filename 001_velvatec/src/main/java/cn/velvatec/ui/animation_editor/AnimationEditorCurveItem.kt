/*
 * Summarises one curve's keys, which count as present only when both first and last key times
 * exist.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorCurveItem(
    val name: String,
    val keyCount: Int,
    val firstKeyTime: Float?,
    val lastKeyTime: Float?,
    val displayName: String = name
) {
    val hasKeys: Boolean get() = firstKeyTime != null && lastKeyTime != null
}
