/*
 * Implements StateTreeCanvasHost by forwarding each callback to a lambda given at construction, so
 * a canvas can be assembled from plain functions instead of a subclass. Only renderCanvas is
 * required. The mouse lambdas default to returning false, which tells StateTreeCanvasUiElement the
 * event was not handled and should keep propagating. The context menu lambda defaults to offering
 * no menu, so a right click falls through to the click handler.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

internal class StateTreeCanvasHostAdapter(
    private val renderCanvas: (GUIContext, StateTreeScreenRect) -> Unit,
    private val clickCanvas: (UIEvent, StateTreeScreenRect) -> Boolean = { _, _ -> false },
    private val dragCanvas: (UIEvent, StateTreeScreenRect) -> Boolean = { _, _ -> false },
    private val releaseCanvas: (UIEvent, StateTreeScreenRect) -> Boolean = { _, _ -> false },
    private val scrollCanvas: (UIEvent, StateTreeScreenRect) -> Boolean = { _, _ -> false },
    private val contextMenuCanvas: (UIEvent, StateTreeScreenRect) -> StateTreeCanvasContextMenu? = { _, _ ->
        null
    },
    private val contextActionCanvas: (String) -> Boolean = { _ -> false },
    private val detachCanvas: () -> Unit = {},
) : StateTreeCanvasHost {
    override fun render(context: GUIContext, bounds: StateTreeScreenRect) {
        renderCanvas(context, bounds)
    }

    // StateTreeCanvasUiElement.attachHost calls this when the host is replaced or cleared, so the
    // lambda is where a canvas releases its resources; the default does nothing.
    override fun detach() {
        detachCanvas()
    }

    override fun mouseClicked(event: UIEvent, bounds: StateTreeScreenRect): Boolean =
        clickCanvas(event, bounds)

    override fun mouseDragged(event: UIEvent, bounds: StateTreeScreenRect): Boolean =
        dragCanvas(event, bounds)

    override fun mouseReleased(event: UIEvent, bounds: StateTreeScreenRect): Boolean =
        releaseCanvas(event, bounds)

    override fun mouseScrolled(event: UIEvent, bounds: StateTreeScreenRect): Boolean =
        scrollCanvas(event, bounds)

    override fun contextMenu(event: UIEvent, bounds: StateTreeScreenRect): StateTreeCanvasContextMenu? =
        contextMenuCanvas(event, bounds)

    // The action id arrives from the element's context menu layer unchanged; returning false
    // reports the action as not handled.
    override fun invokeContextAction(actionId: String): Boolean = contextActionCanvas(actionId)
}
