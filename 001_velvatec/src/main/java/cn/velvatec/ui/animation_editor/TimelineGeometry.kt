package cn.velvatec.ui.animation_editor

/** The timeline's areas, as AnimationEditorTimelineLayout.compute splits them. */
data class TimelineGeometry(
    val bounds: Rect,
    val outliner: Rect,
    val splitter: Rect,
    val splitterVisual: Rect,
    val trackArea: Rect,
    val toolbar: Rect,
    val ruler: Rect,
    val rowsArea: Rect,
    val rowTrackArea: Rect,
    val bottom: Rect,
    val transport: Rect,
    val rangeBar: Rect,
)
