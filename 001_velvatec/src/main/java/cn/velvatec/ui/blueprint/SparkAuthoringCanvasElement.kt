/*
 * Provides a full-size canvas element that forwards mouse input to a replaceable
 * SparkAuthoringCanvasHost, passing its current content rectangle each time. When the host
 * consumes an event, propagation stops. With no host it draws a placeholder panel instead. A
 * consumed mouseDown starts a drag, so motion arrives as dragSourceUpdate. A press can end through
 * mouseUp or dragEnd, and the release flag lets only one of them reach the host. Swapping hosts
 * detaches the old one and clears that flag.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

class SparkAuthoringCanvasElement(
    private var host: SparkAuthoringCanvasHost? = null,
) : UIElement() {
    // Both mouseUp and dragEnd can end a press; only the first one is forwarded to the host.
    private var releaseDispatched = false

    init {
        sparkNamed(this, null, "spark-authoring-canvas")
        layout { it.widthPercent(100f).heightPercent(100f).flex(1f) }
        setOverflowVisible(false)
        addEventListener("mouseDown", ::mouseDown)
        addEventListener("dragSourceUpdate", ::mouseDrag)
        addEventListener("mouseUp", ::mouseUp)
        addEventListener("dragEnd", ::dragEnd)
        addEventListener("mouseWheel", ::mouseWheel)
    }

    fun attachHost(next: SparkAuthoringCanvasHost?) {
        // The identity check stops a host from being detached when the same instance is attached
        // again.
        if (host === next) return
        host?.detach()
        host = next
        releaseDispatched = false
    }

    fun detachHost() {
        attachHost(null)
    }

    internal fun authoringBounds(): SparkAuthoringCanvasBounds = bounds()

    override fun onRemoved() {
        detachHost()
        super.onRemoved()
    }

    @Suppress("DEPRECATION")
    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        super.drawBackgroundAdditional(guiContext)
        // A host's render fully replaces the placeholder drawing below.
        host?.let { activeHost ->
            activeHost.render(guiContext, bounds())
            return
        }
        val graphics = guiContext.graphics
        val left = contentX.toInt()
        val top = contentY.toInt()
        // Clamping to 1 keeps the fill and outline at least one pixel even when layout collapses
        // the content box to zero.
        val width = contentWidth.toInt().coerceAtLeast(1)
        val height = contentHeight.toInt().coerceAtLeast(1)
        graphics.fill(left, top, left + width, top + height, 0xFF10141A.toInt())
        graphics.renderOutline(left, top, width, height, 0xFF38424E.toInt())
        graphics.drawCenteredString(
            Minecraft.getInstance().font,
            Component.literal("canvas host"),
            left + width / 2,
            top + height / 2,
            0xFF7F8A98.toInt(),
        )
    }

    private fun mouseDown(event: UIEvent) {
        // Clearing the flag here lets each new press deliver exactly one release.
        releaseDispatched = false
        if (host?.mouseDown(event, bounds()) == true) {
            // Starting a payload-less drag routes later pointer motion through the drag events
            // registered above.
            startDrag(null, null)
            event.stopPropagation()
        }
    }

    private fun mouseDrag(event: UIEvent) {
        if (host?.mouseDrag(event, bounds()) == true) event.stopPropagation()
    }

    private fun mouseUp(event: UIEvent) {
        if (release(event)) event.stopPropagation()
    }

    private fun dragEnd(event: UIEvent) {
        if (release(event)) event.stopPropagation()
    }

    private fun mouseWheel(event: UIEvent) {
        if (host?.mouseWheel(event, bounds()) == true) event.stopPropagation()
    }

    private fun release(event: UIEvent): Boolean {
        // Example: a consumed press, then mouseUp, forwards and sets the flag, so the dragEnd that
        // follows returns false without calling the host.
        if (releaseDispatched) return false
        releaseDispatched = true
        return host?.mouseUp(event, bounds()) == true
    }

    /**
     * Bounds are rebuilt on every call, so the host always sees the current layout.
     */
    private fun bounds(): SparkAuthoringCanvasBounds = SparkAuthoringCanvasBounds(
        contentX,
        contentY,
        contentWidth,
        contentHeight,
    )
}
