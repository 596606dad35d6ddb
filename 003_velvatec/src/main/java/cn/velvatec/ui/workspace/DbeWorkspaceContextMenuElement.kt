/*
 * Shows a context menu of actions at a pointer position on a layer that covers the whole UI.
 * open() moves the layer under the UI root and stores the request. The tick listener waits until
 * the layer has a non-zero size, then openAt() builds a panel of buttons kept inside the layer's
 * bounds. A press outside the panel, any key press or a button click goes through clear(), which
 * hides the layer and puts it back under the element it was taken from. dismiss() and
 * dismissOutside() let other code close the menu.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

/**
 * outsideClick receives the coordinates of the press that closed the menu, and is called only
 * after clear() has run.
 */
internal class DbeWorkspaceContextMenuElement(
    private val outsideClick: (Float, Float) -> Unit = { _, _ -> },
) : UIElement() {
    // Non-null only while a built menu is showing; the mouseDown listener does nothing while it is
    // null.
    private var panel: UIElement? = null
    // Holds the arguments of open() until the layer has a size; cleared once the menu is built or
    // closed.
    private var pendingOpen: PendingOpen? = null
    // The layer's parent before open() moved it to the root; null when no move happened.
    private var menuHost: UIElement? = null

    init {
        workspaceNamed(this, classes = *arrayOf("dbe-workspace-context-layer"))
        display = false
        setOverflowVisible(true)
        layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).right(0f).top(0f).bottom(0f) }
        addEventListener("mouseDown") { event ->
            val activePanel = panel ?: return@addEventListener
            // The right and bottom edges count as outside; dismissOutside() uses the same bounds.
            val inside = event.x >= activePanel.contentX &&
                event.y >= activePanel.contentY &&
                event.x < activePanel.contentX + activePanel.contentWidth &&
                event.y < activePanel.contentY + activePanel.contentHeight
            if (inside) {
                // Both branches stop propagation, so the press never reaches elements under the
                // layer.
                event.stopPropagation()
            } else {
                event.stopPropagation()
                // Clearing before the callback means outsideClick sees the menu already closed.
                clear()
                outsideClick(event.x, event.y)
            }
        }
        addEventListener("keyDown") { event ->
            event.stopPropagation()
            clear()
        }
        // The menu is placed once the layer has been laid out and has a size.
        addEventListener("tick") {
            val pending = pendingOpen ?: return@addEventListener
            // While the layer has no size the request stays pending and is tried again on the next
            // tick.
            if (contentWidth <= 0f || contentHeight <= 0f) return@addEventListener
            pendingOpen = null
            openAt(
                pending.x,
                pending.y,
                contentX,
                contentY,
                contentWidth,
                contentHeight,
                pending.actions,
                pending.accept,
            )
        }
    }

    fun open(
        x: Float,
        y: Float,
        actions: List<DbeWorkspaceContextAction>,
        accept: (String) -> Unit,
    ) {
        // Without a UI root the call is ignored and nothing is shown.
        val root = modularUI?.ui?.rootElement ?: return
        // Move the layer to the root so it covers the whole UI; clear() moves it back.
        if (parent != root) {
            menuHost = parent
            removeSelf()
            root.addChild(this)
        }
        pendingOpen = PendingOpen(x, y, actions, accept)
        panel = null
        // The layer is visible but empty until the tick listener builds the menu.
        clearAllChildren()
        display = true
    }

    private fun openAt(
        x: Float,
        y: Float,
        boundsX: Float,
        boundsY: Float,
        boundsWidth: Float,
        boundsHeight: Float,
        actions: List<DbeWorkspaceContextAction>,
        accept: (String) -> Unit,
    ) {
        pendingOpen = null
        clearAllChildren()
        // An empty action list closes the layer instead of showing an empty panel.
        if (actions.isEmpty()) {
            clear()
            return
        }
        val width = 78f
        val height = actions.size * 20f + 4f
        // The lower bound of zero keeps coerceIn from getting a maximum below its minimum when the
        // bounds are narrower than the menu. Example: three actions give a height of 3 × 20 + 4 =
        // 64; with a bounds width of 200, a relative x of 180 is clamped to 200 − 78 = 122.
        val localX = (x - boundsX).coerceIn(0f, (boundsWidth - width).coerceAtLeast(0f))
        val localY = (y - boundsY).coerceIn(0f, (boundsHeight - height).coerceAtLeast(0f))
        val menu = workspacePanel("dbe-workspace-context-menu", "dbe-workspace-context-menu")
        menu.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(localX)
                .top(localY)
                .width(width)
                .height(height)
                .flexDirection(FlexDirection.COLUMN)
        }
        actions.forEachIndexed { index, action ->
            val button = workspaceButton("dbe-workspace-context-$index", "dbe-workspace-context-action")
            button.setText(action.label)
            // Disabled actions are still listed, only inactive.
            button.isActive = action.enabled
            button.layout { it.widthPercent(100f).height(20f) }
            button.setOnClick {
                // The menu closes before accept runs, so accept receives the action id with the
                // layer already restored.
                clear()
                accept(action.id)
            }
            menu.addChild(button)
        }
        addChild(menu)
        panel = menu
        display = true
    }

    fun clear() {
        pendingOpen = null
        panel = null
        clearAllChildren()
        display = false
        // The layer is moved back only when open() moved it.
        menuHost?.let { host ->
            removeSelf()
            host.addChild(this)
            menuHost = null
        }
    }

    // Returns true when a menu was showing or waiting to be placed, and closes it.
    fun dismiss(): Boolean {
        if (panel == null && pendingOpen == null) return false
        clear()
        return true
    }

    // A point inside the shown panel keeps it open; while the menu is only pending, any point
    // closes it.
    fun dismissOutside(x: Float, y: Float) {
        val activePanel = panel
        if (activePanel == null && pendingOpen == null) return
        if (
            activePanel != null &&
            x >= activePanel.contentX &&
            x < activePanel.contentX + activePanel.contentWidth &&
            y >= activePanel.contentY &&
            y < activePanel.contentY + activePanel.contentHeight
        ) {
            return
        }
        clear()
    }

    // Snapshot of one open() call, replayed by the tick listener.
    private data class PendingOpen(
        val x: Float,
        val y: Float,
        val actions: List<DbeWorkspaceContextAction>,
        val accept: (String) -> Unit,
    )
}
