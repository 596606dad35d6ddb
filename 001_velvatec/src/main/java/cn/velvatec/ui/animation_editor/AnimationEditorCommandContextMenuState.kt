/*
 * Holds the undo, redo, dirty and curve-selection flags for the command context menu.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorCommandContextMenuState(
    val dirty: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val hasSelectedCurve: Boolean
)
