package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.SingleLineFieldViewport
import cn.velvatec.tools.blueprint.client.TextFieldEdit
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen : Screen {
    private var focusedField: String? = null
    private var sidebarScroll = 0.0
    private var sidebarScrollMax = 0.0
    private var activeClip: Rect? = null
    private var fieldSuggestionHiddenUntilEdit: Boolean = false
    private val buttons: MutableList<ButtonHit>
    private val fieldCursors: MutableMap<String, Int>
    private val fieldLineScrolls: MutableMap<String, Int>
    private val fieldHorizontalScrolls: MutableMap<String, Int>
    private val fieldSelections: MutableMap<String, Pair<Int, Int>>
    private val fieldSuggestionPopup: DirectorySuggestionPopup<FieldSuggestion>

    internal fun acceptFieldSuggestionValue(suggestion: FieldSuggestion) {
        val key = focusedField ?: return
        // Rule fields splice the suggestion into the token at the cursor; every other field has
        // its whole value replaced and the cursor put at the end.
        val (nextValue, nextCursor) = if (key == "transition:rule") {
            insertTransitionRuleSuggestion(getFieldValue(key), suggestion.value, fieldCursor(key))
        } else {
            suggestion.value to suggestion.value.length
        }
        setFieldValue(key, nextValue)
        setFieldCursor(key, nextCursor)
        focusedField = key
        // The popup stays hidden after acceptance until the next edit, so it does not reopen at
        // once on the completed value.
        fieldSuggestionHiddenUntilEdit = true
        resetFieldSuggestionSelection()
    }

    private fun shouldRevealFieldSuggestionsAfterType(key: String, typedCharacter: Char): Boolean =
        if (key == "transition:rule") typedCharacter.isLetterOrDigit() || typedCharacter == '_' || typedCharacter == '$' else true

    private fun transitionRuleCompletion(value: String): TransitionRuleCompletion {
        val expressionStart = lastLogicalRuleBoundary(value)
        val comparisonBoundary = lastComparisonBoundary(value, expressionStart)
        // A comparison operator after the last logical boundary means the cursor sits on a
        // right-hand value, so no name completion is offered and the token start is the end of the
        // text.
        if (comparisonBoundary >= expressionStart) {
            return TransitionRuleCompletion("", false, false, value.length)
        }
        // The token starts after spaces, e.g. "a && sp" gives boundary 4, token start 5 and token
        // "sp"; the last flag is true only when nothing but blanks precedes the token.
        val tokenStart = skipSpaces(value, expressionStart)
        val token = value.substring(tokenStart).trim()
        return TransitionRuleCompletion(token, true, value.substring(0, tokenStart).isBlank(), tokenStart)
    }

    private fun insertTransitionRuleSuggestion(value: String, insert: String, cursor: Int): Pair<String, Int> {
        val safeCursor = cursor.coerceIn(0, value.length)
        // Only text before the cursor decides the token start, so the completion matches what the
        // user typed up to the cursor.
        val context = transitionRuleCompletion(value.substring(0, safeCursor))
        val tokenStart = context.tokenStart.coerceIn(0, value.length)
        // The replaced span also runs forward over the token characters after the cursor, so
        // completing inside "spe|ed" replaces the whole word instead of leaving "ed".
        val tokenEnd = transitionRuleTokenEnd(value, safeCursor)
        val nextValue = value.substring(0, tokenStart) + insert + value.substring(tokenEnd)
        // The cursor lands right after the inserted text, e.g. "a && sp" with insert "speed" gives
        // "a && speed" and cursor 10.
        return nextValue to (value.substring(0, tokenStart) + insert).length
    }

    private fun transitionRuleTokenEnd(value: String, cursor: Int): Int {
        var index = cursor.coerceIn(0, value.length)
        while (index < value.length && isTransitionRuleTokenChar(value[index])) index++
        return index
    }

    private fun isTransitionRuleTokenChar(ch: Char): Boolean =
        ch.isLetterOrDigit() || ch == '_' || ch == '.' || ch == ':' || ch == '$' || ch == '/' || ch == '-'

    // Index just past the last "&&", "||", "(" or unary "!" in the rule.
    private fun lastLogicalRuleBoundary(value: String): Int {
        var boundary = 0
        var index = 0
        while (index < value.length) {
            when {
                value.startsWith("&&", index) || value.startsWith("||", index) -> {
                    boundary = index + 2
                    index += 2
                }
                // A '!' that begins "!=" is a comparison, not negation, so it does not start a new
                // operand here.
                value[index] == '(' || (value[index] == '!' && !value.startsWith("!=", index)) -> {
                    boundary = index + 1
                    index++
                }
                else -> index++
            }
        }
        return boundary
    }

    // Index just past the last comparison operator at or after start, or -1 if there is none.
    private fun lastComparisonBoundary(value: String, start: Int): Int {
        var boundary = -1
        var index = start.coerceAtLeast(0)
        while (index < value.length) {
            // Two-character operators are tested before the single '>' and '<', so ">=" counts as
            // one operator ending two past its start and is not split into '>' then '='.
            val two = if (index + 1 < value.length) value.substring(index, index + 2) else ""
            when {
                two in setOf(">=", "<=", "==", "!=") -> {
                    boundary = index + 2
                    index += 2
                }
                value[index] == '>' || value[index] == '<' -> {
                    boundary = index + 1
                    index++
                }
                else -> index++
            }
        }
        return boundary
    }

    private fun skipSpaces(value: String, start: Int): Int {
        var index = start.coerceIn(0, value.length)
        while (index < value.length && value[index].isWhitespace()) index++
        return index
    }

    private fun resetFieldSuggestionSelection() {
        fieldSuggestionPopup.reset()
    }

    /**
     * A stored cursor is clamped to the current value length, because the value may have shrunk
     * since the cursor was saved; with no stored cursor, the end of the value is used.
     */
    private fun fieldCursor(key: String): Int = fieldCursors[key]?.coerceIn(0, getFieldValue(key).length) ?: getFieldValue(key).length

    private fun fieldSelectionRange(key: String): Pair<Int, Int>? {
        // The selection is shown only while the field has focus.
        return if (focusedField == key) TextFieldEdit.range(fieldSelections[key], getFieldValue(key).length) else null
    }

    private fun clearFieldSelection(key: String) {
        fieldSelections.remove(key)
    }

    private fun selectAllFieldText(key: String) {
        val length = getFieldValue(key).length
        fieldSelections[key] = 0 to length
        fieldCursors[key] = length
    }

    private fun copyFieldSelection(key: String) {
        val selected = TextFieldEdit.selectedText(getFieldValue(key), fieldSelections[key])
        if (selected.isNotEmpty()) getMc().keyboardHandler.setClipboard(selected)
    }

    private fun cutFieldSelection(key: String) {
        copyFieldSelection(key)
        val value = getFieldValue(key)
        val edit = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], "")
        // If nothing was removed, for example when there is no selection, the value and cursor are
        // left as they are.
        if (edit.value == value) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun setFieldCursor(key: String, index: Int) {
        fieldCursors[key] = index.coerceIn(0, getFieldValue(key).length)
        clearFieldSelection(key)
    }

    private fun setFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double, mouseY: Double) {
        clearFieldSelection(key)
        if (key == "transition:rule") {
            setMultilineFieldCursorFromMouse(key, rect, mouseX, mouseY)
            return
        }
        val value = getFieldValue(key)
        val scroll = fieldHorizontalScrolls[key] ?: 0
        val localX = mouseX.roundToInt() - rect.x - 4
        fieldCursors[key] = SingleLineFieldViewport.cursorFromMouse(font, value, scroll, localX)
    }

    private fun setMultilineFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double, mouseY: Double) {
        val value = getFieldValue(key)
        val maxWidth = (rect.width - 8).coerceAtLeast(12)
        val lines = fieldVisualLines(value, maxWidth)
        // Rows are 11 px high after a 4 px inset top and bottom, and between 1 and 5 are visible.
        val visibleLines = ((rect.height - 8) / 11).coerceAtLeast(1).coerceAtMost(5)
        val scroll = (fieldLineScrolls[key] ?: 0).coerceIn(0, (lines.size - visibleLines).coerceAtLeast(0))
        // A click above or below the text snaps to the first or last visible row.
        val row = ((mouseY.roundToInt() - rect.y - 4) / 11).coerceIn(0, visibleLines - 1)
        // This still fails when lines is empty, because lines.last() has nothing to return.
        val line = lines.getOrElse((scroll + row).coerceIn(0, lines.lastIndex)) { lines.last() }
        var relative = (mouseX.roundToInt() - rect.x - 4).coerceAtLeast(0)
        var index = line.start
        while (index < line.end) {
            // The cursor goes before the first character whose right edge passes the click, so a
            // click on a glyph lands on its left side.
            if (font.width(value.substring(line.start, index + 1)) > relative) break
            index++
        }
        fieldCursors[key] = index.coerceIn(0, value.length)
    }

    private fun moveFieldCursor(key: String, delta: Int) {
        setFieldCursor(key, fieldCursor(key) + delta)
    }

    private fun moveMultilineFieldCursorLine(key: String, delta: Int): Boolean {
        if (key != "transition:rule") return false
        val value = getFieldValue(key)
        val maxWidth = (sidebarContentWidth() - 8).coerceAtLeast(12)
        val lines = fieldVisualLines(value, maxWidth)
        // For the rule field the key is always handled, even when nothing moves, so the caller
        // does not fall back to single-line handling.
        if (lines.isEmpty()) return true
        val cursor = fieldCursor(key)
        val lineIndex = visualLineIndexForCursor(lines, cursor)
        val nextLineIndex = (lineIndex + delta).coerceIn(0, lines.lastIndex)
        if (nextLineIndex == lineIndex) return true
        val currentLine = lines[lineIndex]
        // Vertical moves keep the pixel column, not the character offset, so the cursor stays in
        // line across lines of proportional text.
        val localX = multilineCursorLocalX(value, currentLine, cursor)
        setFieldCursor(key, multilineCursorIndexForX(value, lines[nextLineIndex], localX))
        return true
    }

    private fun multilineCursorLocalX(value: String, line: FieldVisualLine, cursor: Int): Int {
        val safeCursor = cursor.coerceIn(line.start, line.end)
        return font.width(value.substring(line.start, safeCursor))
    }

    private fun multilineCursorIndexForX(value: String, line: FieldVisualLine, localX: Int): Int {
        var index = line.start
        while (index < line.end) {
            if (font.width(value.substring(line.start, index + 1)) > localX) break
            index++
        }
        return index.coerceIn(0, value.length)
    }

    private fun insertFieldText(key: String, text: String) {
        if (text.isEmpty()) return
        val value = getFieldValue(key)
        val edit = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], text)
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun deleteFieldTextBeforeCursor(key: String) {
        val value = getFieldValue(key)
        val edit = TextFieldEdit.deleteBefore(value, fieldCursor(key), fieldSelections[key])
        // A no-op delete, such as backspace at position 0 with no selection, changes nothing and
        // keeps any selection.
        if (edit.value == value && edit.cursor == fieldCursor(key)) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun deleteFieldTextAfterCursor(key: String) {
        val value = getFieldValue(key)
        val edit = TextFieldEdit.deleteAfter(value, fieldCursor(key), fieldSelections[key])
        if (edit.value == value && edit.cursor == fieldCursor(key)) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun drawSingleLineFieldValue(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        val textWidth = (rect.width - 8).coerceAtLeast(1)
        val scroll = if (focusedField == key) {
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(key),
                fieldHorizontalScrolls[key] ?: 0,
                textWidth
            )
        } else {
            0
        }.also { fieldHorizontalScrolls[key] = it }
        SingleLineFieldViewport.drawText(
            graphics,
            font,
            value,
            rect.x, rect.y, rect.width, rect.height,
            -1,
            scroll,
            fieldSelectionRange(key)?.first,
            fieldSelectionRange(key)?.second
        )
    }

    private fun drawFieldCursor(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        // Blinks with a 500 ms period.
        if (focusedField != key || System.currentTimeMillis() / 500L % 2L != 0L) return
        val cursor = fieldCursor(key).coerceIn(0, value.length)
        val scroll = fieldHorizontalScrolls[key] ?: 0
        val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, rect.x, rect.width)
        graphics.fill(cursorX, rect.y + 3, cursorX + 1, rect.y + rect.height - 3, -1)
    }

    private fun drawMultilineFieldCursor(
        graphics: GuiGraphics,
        key: String,
        rect: Rect,
        value: String,
        lines: List<FieldVisualLine>,
        visibleLines: Int,
        scroll: Int
    ) {
        if (focusedField != key || System.currentTimeMillis() / 500L % 2L != 0L) return
        val cursor = fieldCursor(key).coerceIn(0, value.length)
        val lineIndex = visualLineIndexForCursor(lines, cursor)
        // A cursor on a line scrolled out of view is not drawn.
        if (lineIndex < scroll || lineIndex >= scroll + visibleLines) return
        val line = lines[lineIndex]
        val safeCursor = cursor.coerceIn(line.start, line.end)
        // The cursor is kept inside the field's inner edges so long lines do not draw it over the
        // border.
        val cursorX = (rect.x + 4 + font.width(value.substring(line.start, safeCursor))).coerceIn(rect.x + 4, rect.x + rect.width - 3)
        val lineY = rect.y + 4 + (lineIndex - scroll) * 11
        graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + font.lineHeight, -1)
    }

    private fun drawMultilineFieldSelection(
        graphics: GuiGraphics,
        key: String,
        rect: Rect,
        value: String,
        lines: List<FieldVisualLine>,
        visibleLines: Int,
        scroll: Int
    ) {
        val (selectionStart, selectionEnd) = fieldSelectionRange(key) ?: return
        for (row in 0 until visibleLines) {
            val line = lines.getOrNull(scroll + row) ?: break
            // The selection is clipped to each visual line, so a selection over several lines gets
            // one band per row.
            val start = selectionStart.coerceAtLeast(line.start).coerceAtMost(line.end)
            val end = selectionEnd.coerceAtLeast(line.start).coerceAtMost(line.end)
            if (end <= start) continue
            val x0 = rect.x + 4 + font.width(value.substring(line.start, start))
            val x1 = rect.x + 4 + font.width(value.substring(line.start, end))
            val y = rect.y + 4 + row * 11
            // Every band is at least 1 px wide, so an empty part still shows.
            graphics.fill(x0, y - 1, x1.coerceAtLeast(x0 + 1), y + font.lineHeight, 0x995F7EA6.toInt())
        }
    }

    private fun drawSidebarString(graphics: GuiGraphics, text: String, x: Int, logicalY: Int, color: Int) {
        val screenY = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(screenY, font.lineHeight)) {
            graphics.drawString(font, text, x, screenY, color, false)
        }
    }

    private fun renderSidebarScrollbar(graphics: GuiGraphics) {
        val viewportTop = sidebarViewportTop()
        val viewportBottom = sidebarViewportBottom()
        val viewportH = (viewportBottom - viewportTop).coerceAtLeast(1)
        val trackX = sidebarWidth() - 5
        graphics.fill(trackX, viewportTop + 2, trackX + 3, viewportBottom - 2, 0x552A2A2A)
        // With nothing to scroll, the whole track is filled as the thumb.
        if (sidebarScrollMax <= 0.0) {
            graphics.fill(trackX, viewportTop + 2, trackX + 3, viewportBottom - 2, 0x665B6270)
            return
        }
        val contentH = (viewportH + sidebarScrollMax).coerceAtLeast(viewportH.toDouble())
        // The thumb is the viewport's share of the content, at least 24 px and at most the
        // viewport. For example, with a viewport of 200 and a max scroll of 600 the share gives
        // 50.
        val thumbH = (viewportH / contentH * viewportH).toInt().coerceIn(24, viewportH)
        val travel = (viewportH - thumbH).coerceAtLeast(1)
        // Scroll from 0 to the maximum maps the thumb top across the free track.
        val thumbY = viewportTop + (sidebarScroll / sidebarScrollMax * travel).toInt()
        graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF5B6270.toInt())
    }

    private fun drawButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        active: Boolean = false,
        action: () -> Unit
    ) {
        val color = if (rect.contains(mouseX, mouseY)) 0xFF3A4350.toInt() else 0xFF2A3038.toInt()
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        border(graphics, rect.x, rect.y, rect.width, rect.height, if (active) 0xFFE5E5E5.toInt() else 0xFF56616E.toInt())
        graphics.drawString(font, fitText(text, rect.width - 12), rect.x + 6, rect.y + 6, 0xFFE8EAED.toInt(), false)
        // Each hit keeps the clip active at draw time, so clicks on buttons scrolled out of a
        // clipped area can be tested against that clip.
        buttons += ButtonHit(rect, activeClip, action)
    }

    private fun drawTopBarButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        action: () -> Unit
    ) {
        val hovered = rect.contains(mouseX, mouseY)
        val color = if (hovered) 0xFF3B3B3D.toInt() else 0x00121212
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        if (hovered) border(graphics, rect.x, rect.y, rect.width, rect.height, 0xFF4A4A4A.toInt())
        graphics.drawString(font, text, rect.x + rect.width / 2 - font.width(text) / 2, rect.y + 6, 0xFFE6E6E6.toInt(), false)
        // Top-bar hits record no clip, so they are never clipped.
        buttons += ButtonHit(rect, null, action)
    }

    /**
     * Width is label plus 18 px padding, clamped to 24..92; longer labels are not shortened here.
     */
    private fun topBarButtonWidth(label: String): Int = (font.width(label) + 18).coerceIn(24, 92)
}
