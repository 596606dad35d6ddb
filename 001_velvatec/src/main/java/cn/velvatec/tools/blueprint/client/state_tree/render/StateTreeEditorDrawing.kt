package cn.velvatec.tools.blueprint.client.state_tree.render

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * Line, arrow and circle drawing for the state tree canvas, built from filled pixel squares since
 * the GUI only fills axis-aligned rectangles.
 */
class StateTreeEditorDrawing(
    private val font: () -> Font,
    private val scaledSize: (Double, Int) -> Int,
    private val nodeTextScale: () -> Double,
) {
    /** A line of the given thickness in pixels, from (x1, y1) to (x2, y2). */
    fun drawLine(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int, thickness: Int) {
        val length = hypot(x2 - x1, y2 - y1)
        // There is one square per pixel of length, and at least one, so a zero-length line still
        // draws a dot. steps + 1 squares cover both ends.
        val steps = length.roundToInt().coerceAtLeast(1)
        val half = thickness.coerceAtLeast(1) / 2.0
        for (step in 0..steps) {
            val t = step.toDouble() / steps
            val x = x1 + (x2 - x1) * t
            val y = y1 + (y2 - y1) * t
            // Each square is kept at least one pixel wide and tall, whatever the rounding gives.
            graphics.fill((x - half).roundToInt(), (y - half).roundToInt(), (x + half).roundToInt().coerceAtLeast((x - half).roundToInt() + 1), (y + half).roundToInt().coerceAtLeast((y - half).roundToInt() + 1), color)
        }
    }

    /** A filled arrow head at (x2, y2) pointing away from (x1, y1). */
    fun drawArrowHead(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        val angle = atan2(y2 - y1, x2 - x1)
        // Each side is 9 pixels long and 28 degrees off the line, so the tip angle is 56 degrees.
        val size = 9.0
        val spread = Math.toRadians(28.0)
        val leftX = x2 - size * cos(angle - spread)
        val leftY = y2 - size * sin(angle - spread)
        val rightX = x2 - size * cos(angle + spread)
        val rightY = y2 - size * sin(angle + spread)
        // Lines from the tip to every point of the base fill the triangle.
        val steps = 12
        for (step in 0..steps) {
            val t = step.toDouble() / steps
            drawLine(graphics, x2, y2, leftX + (rightX - leftX) * t, leftY + (rightY - leftY) * t, color, 1)
        }
    }

    /** A filled circle of the given radius around (x, y). */
    fun drawCircle(graphics: GuiGraphics, x: Int, y: Int, radius: Int, color: Int) {
        for (dy in -radius..radius) {
            // Half widths come from the circle equation. For example, radius 3 gives rows of half
            // width 0, 2, 3, 3, 3, 2, 0.
            val halfWidth = kotlin.math.sqrt((radius * radius - dy * dy).toDouble()).roundToInt()
            // The + 1 includes x + halfWidth, so each row is 2 * halfWidth + 1 pixels wide.
            graphics.fill(x - halfWidth, y + dy, x + halfWidth + 1, y + dy + 1, color)
        }
    }
}
