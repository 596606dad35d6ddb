/*
 * Snapshot of viewport settings that the context menu factory reads to label and enable its
 * entries.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorViewportContextMenuState(
    val flagStates: List<AnimationEditorViewportShowFlagState>,
    val lodLabel: String,
    val hasDefaultCamera: Boolean,
    val playbackSpeedLabel: String,
    val turnTable: Boolean,
)
