package cn.velvatec.ui.animation_editor

/**
 * The editor's regions for one window size: the command bar on top, the navigator drawer and its
 * splitter on the left, and the workspace split into the preview viewport, the splitter below it
 * and the document pane, with the inspector and its splitter on the right.
 */
data class EditorLayout(
    val commandBar: Rect,
    val drawer: Rect,
    val drawerSplitter: Rect,
    val drawerOpen: Boolean,
    val workspace: Rect,
    val viewport: Rect,
    val splitter: Rect,
    val document: Rect,
    val inspector: Rect,
    val inspectorSplitter: Rect,
    val inspectorOpen: Boolean,
)
