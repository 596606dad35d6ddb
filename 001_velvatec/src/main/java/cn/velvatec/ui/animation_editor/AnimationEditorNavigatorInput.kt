/*
 * Finds the navigator list row under a mouse Y position, using the active tab's list layout and a
 * scroll value clamped into that list's valid range.
 */
package cn.velvatec.ui.animation_editor

object AnimationEditorNavigatorInput {
    fun rowHit(
        contentRect: Rect,
        tab: NavigatorTab,
        rowCount: Int,
        requestedScroll: Int,
        mouseY: Double,
    ): NavigatorRowHit {
        val list = AnimationEditorNavigatorLayout.list(contentRect, tab)
        // Clamping to 0..maxScroll keeps the hit test consistent with the scroll the list can
        // actually show.
        val scroll = requestedScroll.coerceIn(0, list.maxScroll(rowCount))
        return NavigatorRowHit(
            list = list,
            scroll = scroll,
            rowIndex = list.rowAt(mouseY, scroll)?.takeIf { it in 0 until rowCount },
        )
    }
}
