/*
 * Describes the rows of a scrollable curve-lane list: its viewport, the graph rectangle for each
 * row, and its scroll state.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect
import kotlin.ranges.coerceAtMost

data class CurveLaneRowsGeometry(
    val viewport: Rect,
    val graphs: List<Rect>,
    val scroll: Int,
    val visibleRows: Int,
    val maxScroll: Int
) {
    /**
     * An index outside graphs gives false, because getOrNull yields null.
     */
    fun fullyVisible(index: Int): Boolean =
        graphs.getOrNull(index)?.let { it.y >= viewport.y && it.bottom <= viewport.bottom } == true

    // Smallest scroll change that brings the given row into the visible window.
    fun scrollToReveal(index: Int): Int = when {
        index < 0 -> scroll
        index < scroll -> index
        // Example: with scroll 2 and visibleRows 3, index 6 gives 4, lowered to maxScroll if it is
        // larger.
        index >= scroll + visibleRows -> (index - visibleRows + 1).coerceAtMost(maxScroll)
        else -> scroll
    }
}
