package cn.velvatec.ui.animation_editor

/** The timeline's row scrollbar: its track, its thumb and the 1-based range of rows shown. */
data class TimelineScrollbarGeometry(
    val track: Rect,
    val thumb: Rect,
    val visibleStart: Int,
    val visibleEnd: Int,
)
