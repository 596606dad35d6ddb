/*
 * Implements the canvas host contract from plain functions, so callers pass only the callbacks
 * they need and each override invokes its matching lambda. The defaults mirror the interface:
 * input is reported as not consumed and detach does nothing.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

internal class SparkAuthoringCanvasHostAdapter(
    private val renderCanvas: (GUIContext, SparkAuthoringCanvasBounds) -> Unit,
    private val mouseDownCanvas: (UIEvent, SparkAuthoringCanvasBounds) -> Boolean = { _, _ -> false },
    private val mouseDragCanvas: (UIEvent, SparkAuthoringCanvasBounds) -> Boolean = { _, _ -> false },
    private val mouseUpCanvas: (UIEvent, SparkAuthoringCanvasBounds) -> Boolean = { _, _ -> false },
    private val mouseWheelCanvas: (UIEvent, SparkAuthoringCanvasBounds) -> Boolean = { _, _ -> false },
    private val detachCanvas: () -> Unit = {},
) : SparkAuthoringCanvasHost {
    override fun render(context: GUIContext, bounds: SparkAuthoringCanvasBounds) {
        renderCanvas(context, bounds)
    }

    override fun mouseDown(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        return mouseDownCanvas(event, bounds)
    }

    override fun mouseDrag(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        return mouseDragCanvas(event, bounds)
    }

    override fun mouseUp(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        return mouseUpCanvas(event, bounds)
    }

    override fun mouseWheel(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        return mouseWheelCanvas(event, bounds)
    }

    override fun detach() {
        detachCanvas()
    }
}
