package cn.velvatec.ui.animation_editor

/** A row shown in the timeline: its index among all rows, its slot on screen and its top y. */
data class TimelineVisibleRow(
    val row: AnimationEditorTimelineRow,
    val rowIndex: Int,
    val visibleIndex: Int,
    val y: Int,
)
