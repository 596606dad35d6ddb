/*
 * Describes one timeline row. Depth defaults to 0, and the notify track index and curve name stay
 * null unless given.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorTimelineRow(
    val kind: AnimationEditorTimelineRowKind,
    val label: String,
    val root: AnimationEditorTimelineRoot,
    val depth: Int = 0,
    val notifyTrackIndex: Int? = null,
    val curveName: String? = null,
)
