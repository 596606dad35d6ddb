/*
 * Holds the values that a timeline menu is built from; a non-null pasteDisabled disables paste and
 * supplies the reason shown.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorTimelineContextMenuState(
    val time: Float,
    val track: Int,
    val snapToFrames: Boolean,
    val snapToNotifies: Boolean,
    val timeDisplayFormat: AnimationEditorTimeDisplayFormat,
    val pasteDisabled: String?,
    val pasteAbsoluteDisabled: String?,
    val pasteOriginalDisabled: String?,
)
