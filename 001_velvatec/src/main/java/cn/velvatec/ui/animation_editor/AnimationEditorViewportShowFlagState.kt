/*
 * Pairs one preview show flag with its display label and enabled state.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorViewportShowFlagState(
    val flag: AnimationEditorPreviewShowFlag,
    val label: String,
    val enabled: Boolean,
)
