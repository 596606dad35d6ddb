/*
 * Lets a state tree canvas render into screen bounds and receive mouse and context-menu events.
 * Every method except render has a no-op default, so implementations override only what they
 * handle.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

interface StateTreeCanvasHost {

    fun render(context: GUIContext, bounds: StateTreeScreenRect)

    fun detach() {}

    /**
     * A null return means no menu opens for this event.
     */
    fun contextMenu(event: UIEvent, bounds: StateTreeScreenRect): StateTreeCanvasContextMenu? = null

    /**
     * Receives the id of a context action the user chose; it returns false by default.
     */
    fun invokeContextAction(actionId: String): Boolean = false

    fun mouseClicked(event: UIEvent, bounds: StateTreeScreenRect): Boolean = false

    fun mouseDragged(event: UIEvent, bounds: StateTreeScreenRect): Boolean = false

    fun mouseReleased(event: UIEvent, bounds: StateTreeScreenRect): Boolean = false

    fun mouseScrolled(event: UIEvent, bounds: StateTreeScreenRect): Boolean = false
}
