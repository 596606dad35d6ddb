/*
 * Holds the notify-name item a context menu was opened for, or null.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorManagedNotifyContextMenuState(
    val item: AnimationEditorNotifyNameItem?,
)
