/*
 * Draws a clickable Gizmo ON/OFF toggle in the HUD's top-right corner while DebugGizmoSystem is
 * enabled, no screen is open and the GUI is shown. Rendering and click handling each recompute the
 * same rectangle from the scaled window width. When a click toggles gizmo visibility, the mouse
 * event is canceled so the game never sees it.
 */
package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent

@OnlyIn(Dist.CLIENT)
object DebugGizmoHud {

    private val mc: Minecraft get() = Minecraft.getInstance()

    private const val BUTTON_WIDTH = 92
    private const val BUTTON_HEIGHT = 18
    private const val MARGIN = 8

    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        if (!DebugGizmoSystem.enabled || mc.screen != null || mc.options.hideGui) return

        val left = mc.window.guiScaledWidth - BUTTON_WIDTH - MARGIN
        val top = MARGIN
        val hovered = isHovered(left, top)
        val on = DebugGizmoSystem.gizmosVisible

        // Green shades when on, grey when off; the hovered variant of each is brighter and more
        // opaque.
        val bg = when {
            on && hovered -> 0xD04B7C2D.toInt()
            on -> 0xC03D6B24.toInt()
            hovered -> 0xD03F4349.toInt()
            else -> 0xC02A2E34.toInt()
        }
        val border = if (on) 0xFF8BC34A.toInt() else 0xFF7A7F87.toInt()
        val label = if (on) "Gizmo: ON" else "Gizmo: OFF"
        val color = if (on) 0xFFE6FFD0.toInt() else 0xFFE5E7EB.toInt()

        val gg = event.guiGraphics
        gg.fill(left, top, left + BUTTON_WIDTH, top + BUTTON_HEIGHT, bg)
        // Four one-pixel strips draw the border: top, bottom, left, right.
        gg.fill(left, top, left + BUTTON_WIDTH, top + 1, border)
        gg.fill(left, top + BUTTON_HEIGHT - 1, left + BUTTON_WIDTH, top + BUTTON_HEIGHT, border)
        gg.fill(left, top, left + 1, top + BUTTON_HEIGHT, border)
        gg.fill(left + BUTTON_WIDTH - 1, top, left + BUTTON_WIDTH, top + BUTTON_HEIGHT, border)
        gg.drawCenteredString(mc.font, label, left + BUTTON_WIDTH / 2, top + 5, color)
    }

    @SubscribeEvent
    fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        if (handleMouseButton(event.button, event.action)) event.isCanceled = true
    }

    /**
     * Only a left-button press (button 0, action 1) inside the rectangle counts; returning true
     * makes onMouseButton cancel the event.
     */
    fun handleMouseButton(button: Int, action: Int): Boolean {
        if (!DebugGizmoSystem.enabled || mc.screen != null || mc.options.hideGui) return false
        if (button != 0 || action != 1) return false
        val left = mc.window.guiScaledWidth - BUTTON_WIDTH - MARGIN
        val top = MARGIN
        if (!isHovered(left, top)) return false
        DebugGizmoSystem.toggleGizmosVisible()
        return true
    }

    private fun isHovered(left: Int, top: Int): Boolean {
        val scaledWidth = mc.window.guiScaledWidth
        val scaledHeight = mc.window.guiScaledHeight
        val windowWidth = mc.window.width.toDouble().coerceAtLeast(1.0)
        val windowHeight = mc.window.height.toDouble().coerceAtLeast(1.0)
        // The cursor is in window pixels; scaling by scaled over window size maps it to GUI units,
        // e.g. x 1800 in a 1920-wide window at scaled width 480 gives 450. Window size is floored
        // at 1 so the division never hits zero.
        val mouseX = mc.mouseHandler.xpos() * scaledWidth / windowWidth
        val mouseY = mc.mouseHandler.ypos() * scaledHeight / windowHeight
        return mouseX >= left &&
            mouseX < left + BUTTON_WIDTH &&
            mouseY >= top &&
            mouseY < top + BUTTON_HEIGHT
    }
}
