package cn.velvatec.ui.animation_editor

/** The rows that fit the rows area at a clamped scroll. */
data class TimelineRowWindow(
    val rowsArea: Rect,
    val visibleCapacity: Int,
    val scroll: Int,
    val maxScroll: Int,
    val visibleRows: List<TimelineVisibleRow>,
) {
    /**
     * Searches only the visible rows, in screen order; rows scrolled off give null.
     */
    fun firstVisible(predicate: (AnimationEditorTimelineRow) -> Boolean): TimelineVisibleRow? =
        visibleRows.firstOrNull { predicate(it.row) }
}
