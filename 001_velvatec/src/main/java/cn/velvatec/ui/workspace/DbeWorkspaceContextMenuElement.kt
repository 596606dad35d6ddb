/*
 * Shows a context menu of actions on an invisible layer that covers its parent. `open` only queues
 * the request and makes the layer visible. On a later tick, once the layer has a non-zero laid-out
 * size, `openAt` builds a panel of buttons, clamped inside the layer. A press outside the panel
 * dismisses everything through `clear`. Clicking a button also clears the menu, then passes the
 * action's id to `accept`.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

internal class DbeWorkspaceContextMenuElement : UIElement() {
    /**
     * Holds an open request until layout gives the layer a size to clamp against.
     */
    private data class PendingOpen(
        val x: Float,
        val y: Float,
        val actions: List<DbeWorkspaceContextAction>,
        val accept: (String) -> Unit
    )

    /**
     * Null whenever no menu is built, so mouse presses are ignored until `openAt` finishes.
     */
    private var panel: UIElement? = null
    private var pendingOpen: PendingOpen? = null

    init {
        workspaceNamed(classes = *arrayOf("dbe-workspace-context-layer"))
        display = false
        setOverflowVisible(true)
        layout { style ->
            style.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
        }
        addEventListener("mouseDown") { event ->
            val activePanel = panel ?: return@addEventListener
            // Half-open hit test against the panel's content box, in the same coordinates as the
            // event.
            val inside = event.x >= activePanel.contentX &&
                event.y >= activePanel.contentY &&
                event.x < activePanel.contentX + activePanel.contentWidth &&
                event.y < activePanel.contentY + activePanel.contentHeight
            if (inside) {
                // Presses inside the panel stop here. Presses anywhere else on the layer dismiss
                // the menu.
                event.stopPropagation()
            } else {
                clear()
            }
        }
        // The menu is built only once this layer has a laid-out size to clamp against.
        addEventListener("tick") {
            val pending = pendingOpen ?: return@addEventListener
            if (contentWidth <= 0f || contentHeight <= 0f) {
                return@addEventListener
            }
            pendingOpen = null
            openAt(
                x = pending.x,
                y = pending.y,
                boundsX = contentX,
                boundsY = contentY,
                boundsWidth = contentWidth,
                boundsHeight = contentHeight,
                actions = pending.actions,
                accept = pending.accept
            )
        }
    }

    fun open(x: Float, y: Float, actions: List<DbeWorkspaceContextAction>, accept: (String) -> Unit) {
        // A second `open` before the next tick replaces the earlier request. Making the layer
        // visible lets it be laid out so the tick can build the menu.
        pendingOpen = PendingOpen(x, y, actions, accept)
        panel = null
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
        accept: (String) -> Unit
    ) {
        pendingOpen = null
        clearAllChildren()
        if (actions.isEmpty()) {
            clear()
            return
        }
        val width = 156f
        // Each row is 20 tall, plus 4 of padding, so three actions give a height of 64.
        val height = actions.size * 20f + 4f
        // Example: with a bounds width of 300 and a click 250 in, left is clamped to 300-156=144.
        // If the bounds are narrower than the menu, the upper limit becomes 0 and the menu sits at
        // the left edge.
        val localX = (x - boundsX).coerceIn(0f, (boundsWidth - width).coerceAtLeast(0f))
        val localY = (y - boundsY).coerceIn(0f, (boundsHeight - height).coerceAtLeast(0f))
        val menu = workspacePanel("dbe-workspace-context-menu", "dbe-workspace-context-menu")
        menu.layout { style ->
            style.positionType(TaffyPosition.ABSOLUTE)
                .left(localX)
                .top(localY)
                .width(width)
                .height(height)
                .flexDirection(FlexDirection.COLUMN)
        }
        actions.forEachIndexed { index, action ->
            val button = workspaceButton("dbe-workspace-context-$index", "dbe-workspace-context-action")
            button.text = action.label
            // Disabled actions are still listed, just not active.
            button.setActive(action.enabled)
            button.layout { style ->
                style.widthPercent(100f)
                    .height(20f)
            }
            button.setOnClick {
                // Clearing before `accept` means a callback that calls `open` again is not wiped
                // out afterwards.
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
        // This also cancels any queued open that has not been built yet.
        pendingOpen = null
        panel = null
        clearAllChildren()
        display = false
    }
}
