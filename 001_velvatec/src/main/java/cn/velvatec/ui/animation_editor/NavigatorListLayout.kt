package cn.velvatec.ui.animation_editor

/**
 * The row list of one navigator tab: rows of rowHeight pixels between topInset below the content
 * top and bottomInset above its bottom.
 */
data class NavigatorListLayout(
    val tab: NavigatorTab,
    val rect: Rect,
    val topInset: Int,
    val rowHeight: Int,
    val bottomInset: Int,
) {
    /** How many whole rows fit. */
    val visibleRows: Int
        get() = ((rect.height - topInset - bottomInset) / rowHeight).coerceAtLeast(0)

    /** The y where the list is clipped: its bottom less the bottom inset. */
    val clipBottom: Int
        get() = rect.bottom - bottomInset

    /**
     * With 10 rows and 4 visible, the max scroll is 6. When all rows fit, it is 0.
     */
    fun maxScroll(rowCount: Int): Int = (rowCount - visibleRows).coerceAtLeast(0)

    /** The y of the row in visible slot index. */
    fun rowY(index: Int): Int = rect.y + topInset + index * rowHeight

    /** The index among all rows under mouseY at this scroll, or null off the visible rows. */
    fun rowAt(mouseY: Double, scroll: Int): Int? {
        val localY = mouseY - rect.y - topInset
        if (localY < 0) return null
        // With rect.y 100, topInset 4 and rowHeight 16, mouseY 130 falls in slot 1, so at scroll 3
        // the index is 4.
        val slot = (localY / rowHeight).toInt()
        // The index is not checked against the row count, so it can point past the last row.
        if (slot >= visibleRows) return null
        return scroll + slot
    }
}
