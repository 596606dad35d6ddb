/*
 * Works out which timeline rows are on screen for a scroll offset, and which row sits under the
 * mouse. window clamps the requested scroll and slices the row list, and rowAt builds that same
 * window before it maps a y coordinate to a slot. rowAt and rowY both assume a fixed 18-pixel row
 * pitch, so the two must change together.
 */
package cn.velvatec.ui.animation_editor

internal object AnimationEditorTimelineRows {

    fun window(
        timelineRect: Rect,
        rows: List<AnimationEditorTimelineRow>,
        requestedScroll: Int,
    ): TimelineRowWindow {
        val rowsArea = AnimationEditorTimelineLayout.rowsArea(timelineRect)
        val visibleCapacity = visibleCapacity(timelineRect)
        val maxScroll = maxScroll(timelineRect, rows.size)
        // Out-of-range scroll is clamped rather than rejected; for example, 30 rows with capacity
        // 10 and a request of 25 give maxScroll 20, so rows 20 to 29 are shown.
        val scroll = requestedScroll.coerceIn(0, maxScroll)
        val visibleRows = rows.drop(scroll)
            .take(visibleCapacity)
            .mapIndexed { visibleIndex, row ->
                TimelineVisibleRow(
                    row = row,
                    rowIndex = scroll + visibleIndex,
                    visibleIndex = visibleIndex,
                    y = rowY(rowsArea, visibleIndex),
                )
            }
        return TimelineRowWindow(rowsArea, visibleCapacity, scroll, maxScroll, visibleRows)
    }

    fun rowAt(
        timelineRect: Rect,
        rows: List<AnimationEditorTimelineRow>,
        requestedScroll: Int,
        mouseY: Double,
    ): TimelineVisibleRow? {
        // The window is rebuilt from the same inputs so that hit-testing uses the same clamped
        // scroll as drawing.
        val window = window(timelineRect, rows, requestedScroll)
        val localY = mouseY - window.rowsArea.y
        if (localY < 0) return null
        if (localY >= window.rowsArea.height) return null
        // Each row is 18 pixels tall.
        val visibleIndex = (localY / 18).toInt()
        if (visibleIndex !in 0 until window.visibleCapacity) return null
        // getOrNull returns null for empty slots below the last row when there are fewer rows than
        // the capacity.
        return window.visibleRows.getOrNull(visibleIndex)
    }

    fun maxScroll(
        timelineRect: Rect,
        rowCount: Int,
    ): Int = (rowCount - visibleCapacity(timelineRect)).coerceAtLeast(0)

    fun visibleCapacity(timelineRect: Rect): Int = AnimationEditorTimelineLayout.visibleRowCapacity(timelineRect)

    fun rowsArea(timelineRect: Rect): Rect = AnimationEditorTimelineLayout.rowsArea(timelineRect)

    fun rowY(
        rowsArea: Rect,
        visibleIndex: Int,
    ): Int = rowsArea.y + visibleIndex * 18
}
