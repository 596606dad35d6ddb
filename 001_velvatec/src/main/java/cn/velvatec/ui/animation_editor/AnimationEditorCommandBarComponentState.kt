/*
 * A snapshot of the editor flags the command bar needs for drawing and for its menu.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorCommandBarComponentState(
    val animationName: String,
    val dirty: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val hasSelectedCurve: Boolean,
)
