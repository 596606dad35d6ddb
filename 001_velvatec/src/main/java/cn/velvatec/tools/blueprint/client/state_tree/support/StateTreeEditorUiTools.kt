package cn.velvatec.tools.blueprint.client.state_tree.support

import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/** Small drawing and text helpers shared by the state tree editor's panels and canvas. */
class StateTreeEditorUiTools(
    private val font: () -> Font,
    private val zoom: () -> Double,
) {
    /** A one-pixel frame around the rectangle. */
    fun border(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        // Top, bottom, left, right. Each fill spans its corners, so there is no gap where they
        // meet.
        graphics.fill(x, y, x + w, y + 1, color)
        graphics.fill(x, y + h - 1, x + w, y + h, color)
        graphics.fill(x, y, x + 1, y + h, color)
        graphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    /** A two-pixel frame around the rectangle. */
    fun borderThick(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        border(graphics, x, y, w, h, color)
        // The inner ring is inset by one pixel and is 2 pixels narrower, so the two rings do not
        // overlap.
        border(graphics, x + 1, y + 1, w - 2, h - 2, color)
    }

    /** The text cut to fit maxWidth, ending in "..." when it had to be cut. */
    fun fitText(raw: String, maxWidth: Int): String {
        val font = font()
        // Text that fits is returned untouched.
        if (font.width(raw) <= maxWidth) return raw
        var end = raw.length
        // Drops one character at a time. If even "..." does not fit, end reaches 0 and the result
        // is "..." alone.
        while (end > 0 && font.width(raw.substring(0, end) + "...") > maxWidth) end--
        return raw.substring(0, end) + "..."
    }

    /** A size in canvas units scaled by the zoom, never below [minimum] pixels. */
    fun scaled(value: Double, minimum: Int): Int = (value * zoom()).roundToInt().coerceAtLeast(minimum)

    /** Wraps character by character, so text without spaces still fits; every line holds at least one character. */
    fun wrapText(text: String, maxWidth: Int): List<String> {
        val font = font()
        val lines = mutableListOf<String>()
        var line = ""
        text.forEach { char ->
            val next = line + char
            if (char == '\n') {
                // A newline ends the line even when the line is empty, so blank lines are kept.
                lines.add(line)
                line = ""
            } else if (line.isNotEmpty() && font.width(next) > maxWidth) {
                // A character that overflows starts the next line. Because of the isNotEmpty
                // check, a single character wider than maxWidth stays on a line of its own instead
                // of looping.
                lines.add(line)
                line = char.toString()
            } else {
                line = next
            }
        }
        // A trailing newline adds no empty last line.
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }
}
