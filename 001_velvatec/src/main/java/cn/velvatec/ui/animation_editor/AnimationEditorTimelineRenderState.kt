/*
 * Snapshot of timeline view state: row scroll, outliner ratio, optional track-rename index, four
 * drag flags and an optional drag guide time.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorTimelineRenderState(
    val rowScroll: Int,
    val outlinerRatio: Float,
    val inlineTrackRenameIndex: Int?,
    val draggingTimelineSplitter: Boolean,
    val draggingTimelineScrollbar: Boolean,
    val draggingNodes: Boolean,
    val draggingNotifyStateHandle: Boolean,
    val dragGuideTime: Float?
)
