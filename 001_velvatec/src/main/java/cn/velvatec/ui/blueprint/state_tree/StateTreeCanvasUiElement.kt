/*
 * Fills its parent and routes mouse down, up, drag and wheel events to the current canvas host,
 * passing the content-area bounds and stopping propagation whenever the host reports the event as
 * handled. A right click first asks the host for a context menu, which is shown in a child layer
 * whose actions are sent back to the same host. A releaseDispatched flag forwards one release per
 * press, even when both mouseUp and dragEnd fire. Without a host, the element draws a placeholder
 * panel instead.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/** Hosts a StateTree canvas, forwarding rendering, mouse input and context menu actions to the attached host. */
class StateTreeCanvasUiElement(
    host: StateTreeCanvasHost? = null,
) : UIElement() {
    /**
     * The menu layer's lambda reads this field at call time, so menu actions always reach the host
     * that is current when the action runs.
     */
    private var host: StateTreeCanvasHost? = host
    /**
     * This is set once a release has been forwarded, and mouseDown and attachHost clear it.
     */
    private var releaseDispatched = false
    private val contextMenuLayer = StateTreeCanvasContextMenuElement(
        invokeAction = { actionId -> this.host?.invokeContextAction(actionId) ?: false },
    )

    init {
        layout { layout -> layout.widthPercent(100f).heightPercent(100f).flex(1f) }
        setOverflowVisible(false)
        addChild(contextMenuLayer)
        addEventListener("mouseDown", ::onMouseDown)
        addEventListener("mouseUp", ::onMouseUp)
        addEventListener("dragSourceUpdate", ::onMouseDrag)
        addEventListener("dragEnd", ::onDragEnd)
        addEventListener("mouseWheel", ::onMouseWheel)
    }

    /**
     * The identity check makes reattaching the same host a no-op, with no detach and no flag
     * reset. An open menu is cleared only when the new host is null, so it stays open across a
     * swap to another host.
     */
    fun attachHost(nextHost: StateTreeCanvasHost?) {
        if (host === nextHost) {
            return
        }

        host?.detach()
        host = nextHost
        releaseDispatched = false
        if (nextHost == null) {
            contextMenuLayer.clear()
        }
    }

    fun detachHost() {
        attachHost(null)
    }

    /**
     * Detaching here lets the host clean up when the element leaves the UI tree.
     */
    override fun onRemoved() {
        detachHost()
        super.onRemoved()
    }

    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        super.drawBackgroundAdditional(guiContext)

        val currentHost = host
        if (currentHost != null) {
            currentHost.render(guiContext, elementRect())
            return
        }

        val graphics = guiContext.graphics
        val x = contentX.toInt()
        val y = contentY.toInt()
        // A zero-sized element still gets a one-pixel fill and outline, because a width of 0
        // becomes 1.
        val width = contentWidth.toInt().coerceAtLeast(1)
        val height = contentHeight.toInt().coerceAtLeast(1)
        graphics.fill(x, y, x + width, y + height, 0xFF12141A.toInt())
        graphics.renderOutline(x, y, width, height, 0xFF4A5260.toInt())
        graphics.drawCenteredString(
            Minecraft.getInstance().font,
            Component.literal("StateTree canvas host pending"),
            x + width / 2,
            y + height / 2 - 5,
            0xFFB9BEC9.toInt(),
        )
    }

    internal fun boundsForFixture(): StateTreeScreenRect = elementRect()

    private fun onMouseDown(event: UIEvent) {
        releaseDispatched = false
        if (contextMenuLayer.isOpen()) {
            // A press inside the open menu panel is consumed and left to the menu. A press outside
            // closes the menu, then continues into normal handling.
            if (contextMenuLayer.containsPanel(event.x.toDouble(), event.y.toDouble())) {
                event.stopPropagation()
                return
            }
            contextMenuLayer.clear()
        }

        // If the host returns no menu, the right click is still offered to mouseClicked below.
        if (event.button == 1) {
            val menu = host?.contextMenu(event, elementRect())
            if (menu != null) {
                contextMenuLayer.open(menu, elementRect())
                event.stopPropagation()
                return
            }
        }

        if (host?.mouseClicked(event, elementRect()) == true) {
            // A drag is started, with null arguments, only when the host accepts the click.
            startDrag(null, null)
            event.stopPropagation()
        }
    }

    private fun onMouseDrag(event: UIEvent) {
        if (host?.mouseDragged(event, elementRect()) == true) {
            event.stopPropagation()
        }
    }

    private fun onMouseUp(event: UIEvent) {
        if (dispatchRelease(event)) {
            event.stopPropagation()
        }
    }

    private fun onDragEnd(event: UIEvent) {
        if (dispatchRelease(event)) {
            event.stopPropagation()
        }
    }

    private fun onMouseWheel(event: UIEvent) {
        if (host?.mouseScrolled(event, elementRect()) == true) {
            event.stopPropagation()
        }
    }

    /**
     * A second release for the same press returns false, so it is not marked handled. With no
     * host, the flag is still set and the method returns false.
     */
    private fun dispatchRelease(event: UIEvent): Boolean {
        if (releaseDispatched) {
            return false
        }

        releaseDispatched = true
        return host?.mouseReleased(event, elementRect()) ?: false
    }

    /**
     * The rect is rebuilt from the content box on each call, so it follows layout changes and is
     * the same rect used for both rendering and input.
     */
    private fun elementRect(): StateTreeScreenRect =
        StateTreeScreenRect(
            x = contentX.toDouble(),
            y = contentY.toDouble(),
            w = contentWidth.toDouble(),
            h = contentHeight.toDouble(),
        )
}
