/*
 * Holds the animation name and unsaved-changes flag shown by the command bar.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorCommandBarState(
    val animationName: String,
    val dirty: Boolean
)
