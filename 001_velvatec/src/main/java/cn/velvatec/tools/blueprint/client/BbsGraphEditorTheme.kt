/*
 * Draws a square-cornered drop shadow around a node rectangle.
 */
package cn.velvatec.tools.blueprint.client

import net.minecraft.client.gui.GuiGraphics

object BbsGraphEditorTheme {
    /** Compact rectangular shadow drawn as four fading rings around the node, without rounded corners. */
    @JvmStatic
    fun renderMgmcNodeShadow(graphics: GuiGraphics, x: Float, y: Float, width: Float, height: Float) {
        // Coordinates are truncated toward zero by toInt before drawing.
        val left = x.toInt()
        val top = y.toInt()
        val right = (x + width).toInt()
        val bottom = (y + height).toInt()
        // Layer 0 reaches 2 pixels out and layer 3 reaches 5. Because each ring starts at the node
        // edge, the band nearest the node gets all four translucent fills and is the darkest.
        intArrayOf(0x30000000, 0x24000000, 0x18000000, 0x0C000000).forEachIndexed { layer, color ->
            val offset = layer + 2
            graphics.fill(left - offset, top - offset, right + offset, top, color)
            graphics.fill(left - offset, bottom, right + offset, bottom + offset, color)
            graphics.fill(left - offset, top, left, bottom, color)
            graphics.fill(right, top, right + offset, bottom, color)
        }
    }
}
