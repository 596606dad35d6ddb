/*
 * Sets the contract for canvas content: render is required, while each input handler defaults to
 * false, meaning not consumed, so the event keeps propagating. detach defaults to doing nothing.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

interface SparkAuthoringCanvasHost {
    fun render(context: GUIContext, bounds: SparkAuthoringCanvasBounds)

    fun mouseDown(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean = false

    fun mouseDrag(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean = false

    fun mouseUp(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean = false

    fun mouseWheel(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean = false

    fun detach() = Unit
}
