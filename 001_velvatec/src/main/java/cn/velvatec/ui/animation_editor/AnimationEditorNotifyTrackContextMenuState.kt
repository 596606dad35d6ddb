/*
 * Records which notify track a context menu is for and whether deleting is allowed.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorNotifyTrackContextMenuState(
    val track: Int,
    val canDelete: Boolean
)
