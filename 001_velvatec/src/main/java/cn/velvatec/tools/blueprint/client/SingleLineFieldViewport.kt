/*
 * Keeps a single-line text field scrolled so the cursor stays in view, turns mouse clicks into
 * character indices, and draws the visible slice with its selection and cursor position. The
 * shared scroll value is the index of the first visible character. Callers keep it and pass it
 * back in, and every method clamps it into the string.
 */
package cn.velvatec.tools.blueprint.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

object SingleLineFieldViewport {
    private const val PAD_X = 4
    private const val PAD_Y = 5

    /**
     * Moves scroll right until the text from scroll to the cursor fits textWidth, then left while
     * one more character still fits, so as much text as possible shows before the cursor; with 6px
     * glyphs, cursor 10 and textWidth 30, scroll settles at 5.
     */
    fun ensureCursorVisible(font: Font, value: String, cursor: Int, currentScroll: Int, textWidth: Int): Int {
        if (value.isEmpty()) return 0
        val safeCursor = cursor.coerceIn(0, value.length)
        var scroll = currentScroll.coerceIn(0, value.length)
        if (safeCursor < scroll) scroll = safeCursor
        while (scroll < safeCursor) {
            val visible = value.substring(scroll, safeCursor)
            if (font.width(visible) <= textWidth) break
            scroll++
        }
        while (scroll > 0) {
            val beforeVisible = value.substring(scroll - 1, safeCursor)
            if (font.width(beforeVisible) > textWidth) break
            scroll--
        }
        return scroll.coerceIn(0, value.length)
    }

    /**
     * Stops at the first character whose right edge passes localX, so with 6px glyphs, scroll 0
     * and localX 13 the cursor lands at 2.
     */
    fun cursorFromMouse(font: Font, value: String, currentScroll: Int, localX: Int): Int {
        val scroll = currentScroll.coerceIn(0, value.length)
        var index = scroll
        while (index < value.length) {
            val width = font.width(value.substring(scroll, index + 1))
            if (width > localX.coerceAtLeast(0)) break
            index++
        }
        return index.coerceIn(0, value.length)
    }

    fun drawText(graphics: GuiGraphics, font: Font, value: String, x: Int, y: Int, width: Int, height: Int, color: Int, scroll: Int, selectionStart: Int? = null, selectionEnd: Int? = null) {
        val textWidth = (width - PAD_X * 2).coerceAtLeast(1)
        val start = scroll.coerceIn(0, value.length)
        // An empty value draws a single space, and a blank clipped slice falls back to the one
        // character at scroll.
        val text = if (value.isEmpty()) " " else font.plainSubstrByWidth(value.substring(start), textWidth).ifBlank { value.getOrNull(start)?.toString() ?: "" }
        TextFieldEdit.range(selectionStart?.let { startValue -> selectionEnd?.let { startValue to it } }, value.length)?.takeIf { text.isNotEmpty() }?.let { (selectionStartPosition, selectionEndPosition) ->
            val visibleEnd = start + text.length
            // The selection is clipped to the drawn slice, from start to start plus text length.
            val selectedStart = selectionStartPosition.coerceIn(start, visibleEnd)
            val selectedEnd = selectionEndPosition.coerceIn(start, visibleEnd)
            if (selectedEnd > selectedStart) {
                val selectionX = x + PAD_X + font.width(value.substring(start, selectedStart))
                val selectionRight = x + PAD_X + font.width(value.substring(start, selectedEnd))
                // The highlight is kept at least 1px wide.
                graphics.fill(selectionX, y + 3, selectionRight.coerceAtLeast(selectionX + 1), y + height - 3, 0x995F7EA6.toInt())
            }
        }
        graphics.drawString(font, text, x + PAD_X, y + PAD_Y, color, false)
    }

    fun cursorX(font: Font, value: String, cursor: Int, scroll: Int, x: Int, width: Int): Int {
        val safeCursor = cursor.coerceIn(0, value.length)
        // Scroll is clamped to the cursor so the substring is never reversed.
        val safeScroll = scroll.coerceIn(0, safeCursor)
        val visibleBefore = value.substring(safeScroll, safeCursor)
        return (x + PAD_X + font.width(visibleBefore)).coerceIn(x + PAD_X, x + width - PAD_X - 1)
    }
}
