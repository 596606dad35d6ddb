/*
 * Computes the editor's panel rectangles from the window size. The singleton keeps the two
 * user-resized dock widths as shared mutable state. The resize methods clamp a width to 73–220,
 * and editorLayout reads it, so a change takes effect on the next layout call. The layout has a
 * command bar, a left drawer, and a centre workspace split vertically into viewport, splitter and
 * document, plus a right inspector.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.roundToInt

object AnimationEditorLayoutEngine {
    private var navigatorDockWidth = 180
    private var inspectorDockWidth = 110

    fun resizeNavigator(width: Int) {
        navigatorDockWidth = width.coerceIn(73, 220)
    }

    fun resizeInspector(width: Int) {
        inspectorDockWidth = width.coerceIn(73, 220)
    }

    fun resetDockSizes() {
        navigatorDockWidth = 180
        inspectorDockWidth = 110
    }

    fun editorLayout(width: Int, height: Int, drawerOpen: Boolean, inspectorOpen: Boolean, workspaceViewportRatio: Float): EditorLayout {
        val commandBar = Rect(0, 0, width, 22)
        val bodyY = commandBar.height
        // The body sits between the 22-pixel command bar and 18 reserved bottom pixels, but it
        // never drops below 120. For example, a 100-pixel-high window still gets a 120-pixel body
        // that extends past the bottom.
        val bodyH = (height - 22 - 18).coerceAtLeast(120)
        val reservedForInspector = if (inspectorOpen) 80 else 0
        val drawerSplitterWidth = if (drawerOpen) 4 else 0
        // The cap keeps at least 260 pixels for the workspace, plus room for the inspector. For
        // example, width 500 with both panels open caps the drawer at 500-80-4-260=156. On very
        // narrow windows the cap goes negative, and the outer clamp makes the drawer 0 wide.
        val drawerW = (if (drawerOpen) navigatorDockWidth.coerceIn(73, 220).coerceAtMost(width - reservedForInspector - drawerSplitterWidth - 260) else 0).coerceAtLeast(0)
        val drawer = Rect(0, bodyY, drawerW, bodyH)
        val drawerSplitter = if (drawerOpen) Rect(drawer.right, bodyY, drawerSplitterWidth, bodyH) else Rect(drawer.right, bodyY, 0, bodyH)
        val workspaceW = (width - drawer.width - drawerSplitter.width).coerceAtLeast(1)
        val workspace = Rect(drawerW + drawerSplitterWidth, bodyY, workspaceW, bodyH)
        val splitterH = 4.coerceAtMost(bodyH)
        val availableViewportH = (bodyH - splitterH).coerceAtLeast(1)
        // The minimums scale with the available height. For example, 400 available gives
        // compactMin 96, so both minimums become 96 instead of 130 and 170, and the viewport
        // maximum becomes 304.
        val compactMin = (availableViewportH * 0.24f).roundToInt().coerceIn(1, availableViewportH)
        val minDocumentHeight = minOf(170, compactMin)
        val minViewportHeight = minOf(130, compactMin)
        val maxViewportHeight = (availableViewportH - minDocumentHeight).coerceAtLeast(minViewportHeight)
        // With ratio 0.5 and 400 available, the viewport gets 200 and the document the remaining
        // 200. The ratio is clamped to 0.36–0.78 first.
        val preferredViewportHeight = (availableViewportH * workspaceViewportRatio.coerceIn(0.36f, 0.78f)).roundToInt().coerceIn(minViewportHeight, maxViewportHeight)
        val documentH = (availableViewportH - preferredViewportHeight).coerceAtLeast(1)
        val viewport = Rect(workspace.x, bodyY, workspace.width, preferredViewportHeight)
        val inspectorSplitterWidth = if (inspectorOpen) 7 else 0
        // Unlike the drawer, the inspector never goes below 73 pixels, so on narrow windows the
        // workspace shrinks instead, down to a floor of 1.
        val inspectorW = if (inspectorOpen) inspectorDockWidth.coerceIn(73, 220).coerceAtMost((workspace.width - inspectorSplitterWidth - 260).coerceAtLeast(73)) else 0
        val workspaceFinalW = (workspace.width - inspectorW - inspectorSplitterWidth).coerceAtLeast(1)
        val finalWorkspace = Rect(workspace.x, bodyY, workspaceFinalW, bodyH)
        val finalViewport = Rect(finalWorkspace.x, bodyY, finalWorkspace.width, viewport.height)
        val finalSplitter = Rect(finalWorkspace.x, finalViewport.bottom, finalWorkspace.width, splitterH)
        val finalDocument = Rect(finalWorkspace.x, finalSplitter.bottom, finalWorkspace.width, documentH)
        // Closed panels get zero-width rectangles at their edge instead of null.
        val inspector = if (inspectorOpen) Rect(finalWorkspace.right + inspectorSplitterWidth, bodyY, inspectorW, bodyH) else Rect(width, bodyY, 0, bodyH)
        val inspectorSplitter = if (inspectorOpen) Rect(finalWorkspace.right, bodyY, inspectorSplitterWidth, bodyH) else Rect(finalWorkspace.right, bodyY, 0, bodyH)
        return EditorLayout(commandBar, drawer, drawerSplitter, drawerOpen, finalWorkspace, finalViewport, finalSplitter, finalDocument, inspector, inspectorSplitter, inspectorOpen)
    }

    /**
     * Insets one pixel on the left, right and bottom, and by the tab height at the top. There is
     * no clamping, so a small input rectangle can give a negative size.
     */
    fun contentRect(rect: Rect, tabHeight: Int): Rect =
        Rect(rect.x + 1, rect.y + tabHeight, rect.width - 2, rect.height - tabHeight - 1)

    fun documentContentRect(rect: Rect): Rect =
        Rect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2)
}
