/*
 * Carries the selection count that enables or disables the snap-to-frames menu entry.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorNodeContextMenuState(
    val selectedCount: Int
)
