/*
 * Gives each navigator tab its list geometry. The geometry is the tab, the content rectangle, the
 * top inset, the row height and the bottom inset. Input hit testing builds a list through this
 * object.
 */
package cn.velvatec.ui.animation_editor

object AnimationEditorNavigatorLayout {
    /**
     * Every tab uses this bottom inset except NOTIFIES, which uses 26.
     */
    const val DEFAULT_BOTTOM_INSET: Int = 4

    fun list(
        rect: Rect,
        tab: NavigatorTab,
    ): NavigatorListLayout =
        when (tab) {
            NavigatorTab.SKELETON -> NavigatorListLayout(tab, rect, topInset = 48, rowHeight = 14, bottomInset = DEFAULT_BOTTOM_INSET)
            NavigatorTab.ASSETS -> NavigatorListLayout(tab, rect, topInset = 48, rowHeight = 16, bottomInset = DEFAULT_BOTTOM_INSET)
            NavigatorTab.ACTIONS -> NavigatorListLayout(tab, rect, topInset = 38, rowHeight = 16, bottomInset = DEFAULT_BOTTOM_INSET)
            // NOTIFIES has the largest top inset (84) and a 26 bottom inset. This leaves less
            // height for its 14-pixel rows than the other tabs get.
            NavigatorTab.NOTIFIES -> NavigatorListLayout(tab, rect, topInset = 84, rowHeight = 14, bottomInset = 26)
            NavigatorTab.CURVES -> NavigatorListLayout(tab, rect, topInset = 40, rowHeight = 13, bottomInset = DEFAULT_BOTTOM_INSET)
        }
}
