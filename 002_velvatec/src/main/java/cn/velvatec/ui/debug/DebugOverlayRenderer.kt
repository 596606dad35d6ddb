package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent

/**
 * Draws the F3+D debug overlay: the graph and entity of the current debug snapshot and its age,
 * or a notice when the data is stale, expired or missing.
 */
@OnlyIn(Dist.CLIENT)
object DebugOverlayRenderer {

    private val mc: Minecraft get() = Minecraft.getInstance()

    private const val LEFT = 6
    private const val TOP = 6
    private const val WIDTH = 220
    private const val LINE_HEIGHT = 11

    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        // Hidden while a screen is open or the HUD is hidden, like the gizmo button.
        if (!DebugBridge.overlayVisible || mc.screen != null || mc.options.hideGui) return
        val lines = overlayLines()
        val gg = event.guiGraphics
        // Adds 4 px of padding above and below the text: three lines give 3 * 11 + 8 = 41 px.
        val height = lines.size * LINE_HEIGHT + 8
        // ARGB literals with alpha above 0x7F exceed Int, hence toInt(). Alpha 0xB0 makes the fill
        // about 69% opaque.
        gg.fill(LEFT, TOP, LEFT + WIDTH, TOP + height, 0xB0101418.toInt())
        gg.renderOutline(LEFT, TOP, WIDTH, height, 0xFF3A4450.toInt())
        // Text starts 5 px in from the panel's left and top edges; the final false turns the text
        // shadow off.
        lines.forEachIndexed { index, (text, color) ->
            gg.drawString(mc.font, text, LEFT + 5, TOP + 5 + index * LINE_HEIGHT, color, false)
        }
    }

    private fun overlayLines(): List<Pair<String, Int>> {
        val lines = mutableListOf("Animation Graph Debug" to 0xFFE8EEF4.toInt())
        val snapshot = DebugBridge.currentSnapshot
        if (snapshot == null) {
            lines += "No debug data" to 0xFF9AA4AE.toInt()
            return lines
        }
        lines += "Graph: ${snapshot.graphId}" to 0xFFC8D2DC.toInt()
        lines += "Entity: ${snapshot.entityId}" to 0xFFC8D2DC.toInt()
        val age = DebugBridge.getSnapshotAgeMs()
        // Expired is checked first, so when both apply only the expired notice shows.
        when {
            DebugBridge.isSnapshotExpired() -> lines += "Data expired (${age} ms)" to 0xFFE57373.toInt()
            DebugBridge.isSnapshotStale() -> lines += "Data stale (${age} ms)" to 0xFFFFD54F.toInt()
            else -> lines += "Age: ${age} ms" to 0xFF8FE388.toInt()
        }
        return lines
    }
}
