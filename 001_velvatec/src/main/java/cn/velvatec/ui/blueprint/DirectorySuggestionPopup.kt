/*
 * Renders and drives a suggestion list anchored to a text field, built entirely from callbacks, so
 * the owner supplies the font, screen limits, anchor, entries and accept action. Every call
 * rebuilds the row list from entries(), so render, scroll, acceptAt and handleKey work on the
 * current entries. The popup keeps only a highlighted index and a scroll offset, which reset() and
 * every accept set back to zero. With no anchor or no rows it has no bounds, and render, scroll,
 * acceptAt and handleKey then do nothing and report the event unhandled.
 */
package cn.velvatec.ui.blueprint

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * Looks up a label under the directory popup's translation prefix.
 */
private fun directorySuggestionText(key: String): String =
    Component.translatable("screen.dbe_npc.animation_graph.suggestion_directory.$key").string

/**
 * Suggestion list drawn under (or above) a text field, with the entries sorted into their group
 * "directories". With details shown, each group gets a header row and its entries below it; without,
 * every row is flat and carries its group in front of the title.
 */
class DirectorySuggestionPopup<T>(
    private val font: () -> Font,
    private val viewportRight: () -> Int,
    private val viewportBottom: () -> Int,
    private val topBarBottom: () -> Int,
    private val anchor: () -> Anchor?,
    private val entries: () -> List<Entry<T>>,
    private val fitText: (String, Int) -> String,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val accept: (T) -> Unit,
    private val showDetails: () -> Boolean = { true },
    private val scissorStart: (Int) -> Int = { it },
    private val scissorEnd: (Int) -> Int = { it },
    private val maxSuggestions: Int = 200,
    private val showIcon: () -> Boolean = { false },
) {
    // Screen rectangle of the field the popup attaches to.
    data class Anchor(val left: Int, val top: Int, val width: Int, val height: Int)

    // One candidate; value is what accept receives.
    data class Entry<T>(val group: String, val title: String, val description: String, val value: T)

    // A header row has only header set and an entry row only entry, as rows() builds them.
    private class Row<T>(val header: String?, val entry: Entry<T>?)

    // Right and bottom edges are excluded.
    private data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int) {
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    // Index into the selectable entry rows, not into all rows.
    private var selectedIndex = 0
    // Number of rows scrolled off the top.
    private var scrollRows = 0

    fun reset() {
        selectedIndex = 0
        scrollRows = 0
    }

    // Entries past maxSuggestions are not shown; render then notes below the panel that more
    // exist.
    private fun visibleEntries(): List<Entry<T>> = entries().take(maxSuggestions)

    // Groups keep the order in which each first appears, and entries keep their original order
    // inside a group; a blank group gets no header row.
    private fun rows(list: List<Entry<T>>): List<Row<T>> {
        if (!showDetails()) return list.map { Row(null, it) }
        val rows = mutableListOf<Row<T>>()
        list.groupBy { it.group }.forEach { (group, grouped) ->
            if (group.isNotBlank()) rows += Row(group, null)
            grouped.forEach { rows += Row(null, it) }
        }
        return rows
    }

    // Prefers room below the field and opens above only when below is both too small and smaller
    // than above. E.g. field top 100 and height 18, 15 rows, bottom 232, top limit 30: 144 px
    // wanted, 112 below, 68 above, so it opens below at 112 px, showing 7 rows.
    private fun bounds(rowCount: Int): Bounds? {
        val anchor = anchor() ?: return null
        if (rowCount <= 0) return null
        val right = viewportRight()
        val bottom = viewportBottom()
        // At least 160 px or the field's width, but no wider than the viewport less 4.
        val width = maxOf(anchor.width, PANEL_MIN_WIDTH).coerceAtMost(maxOf(PANEL_MIN_WIDTH, right - 4))
        val below = anchor.top + anchor.height + 2
        val wanted = minOf(rowCount, MAX_VISIBLE_ROWS) * ROW_HEIGHT + 4
        val roomBelow = bottom - below
        val roomAbove = anchor.top - 2 - topBarBottom()
        val height: Int
        val y: Int
        if (roomBelow >= wanted || roomBelow >= roomAbove) {
            height = minOf(wanted, maxOf(ROW_HEIGHT + 4, roomBelow))
            y = below
        } else {
            height = minOf(wanted, maxOf(ROW_HEIGHT + 4, roomAbove))
            y = anchor.top - 2 - height
        }
        // Shifted left to stay on screen, but never past x 0.
        val x = anchor.left.coerceAtMost(right - width).coerceAtLeast(0)
        return Bounds(x, y, width, height)
    }

    // At least one row, even in a very small panel.
    private fun visibleRowCount(bounds: Bounds): Int = maxOf(1, (bounds.height - 4) / ROW_HEIGHT)

    private fun selectableIndices(rows: List<Row<T>>): List<Int> = rows.indices.filter { rows[it].entry != null }

    // Clamps highlight and scroll on every frame, since the entry list may have changed. Draws at
    // z 400 inside a scissor; header rows are drawn as plain group text and are never highlighted.
    fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val list = visibleEntries()
        val rows = rows(list)
        val bounds = bounds(rows.size) ?: return
        val font = font()
        val selectable = selectableIndices(rows)
        selectedIndex = selectedIndex.coerceIn(0, maxOf(0, selectable.lastIndex))
        val visible = visibleRowCount(bounds)
        scrollRows = scrollRows.coerceIn(0, maxOf(0, rows.size - visible))
        graphics.pose().pushPose()
        graphics.pose().translate(0f, 0f, 400f)
        graphics.fill(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, BACKGROUND)
        border(graphics, bounds.x, bounds.y, bounds.width, bounds.height, BORDER)
        graphics.enableScissor(scissorStart(bounds.x), scissorStart(bounds.y), scissorEnd(bounds.x + bounds.width), scissorEnd(bounds.y + bounds.height))
        val selectedRow = selectable.getOrNull(selectedIndex)
        val textLeft = bounds.x + 4 + if (showIcon()) ICON_WIDTH else 0
        val textWidth = bounds.x + bounds.width - 4 - textLeft
        for (offset in 0 until visible) {
            val index = scrollRows + offset
            val row = rows.getOrNull(index) ?: break
            val rowY = bounds.y + 2 + offset * ROW_HEIGHT
            val entry = row.entry
            if (entry == null) {
                graphics.drawString(font, fitText(row.header.orEmpty(), bounds.width - 8), bounds.x + 4, rowY + 3, GROUP_COLOR, false)
                continue
            }
            val hovered = mouseX >= bounds.x && mouseX < bounds.x + bounds.width && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT
            if (index == selectedRow || hovered) {
                graphics.fill(bounds.x + 1, rowY, bounds.x + bounds.width - 1, rowY + ROW_HEIGHT, if (index == selectedRow) SELECTED else HOVER)
            }
            if (showIcon()) {
                graphics.fill(bounds.x + 4, rowY + 4, bounds.x + ICON_WIDTH, rowY + ROW_HEIGHT - 4, GROUP_COLOR)
            }
            // Without details each title carries its group in front, as "group | title".
            val title = if (showDetails() || entry.group.isBlank()) entry.title else "${entry.group} | ${entry.title}"
            val indent = if (showDetails() && entry.group.isNotBlank()) 6 else 0
            val titleText = fitText(title, textWidth - indent)
            graphics.drawString(font, titleText, textLeft + indent, rowY + 3, TITLE_COLOR, false)
            // A description appears only when more than 24 px remain after the title.
            if (showDetails() && entry.description.isNotBlank()) {
                val used = font.width(titleText) + indent + 8
                if (textWidth - used > 24) {
                    graphics.drawString(font, fitText(entry.description, textWidth - used), textLeft + used, rowY + 3, DESCRIPTION_COLOR, false)
                }
            }
        }
        graphics.disableScissor()
        // Notes below the panel that entries were cut off by maxSuggestions.
        if (list.size < entries().size) {
            graphics.drawString(font, directorySuggestionText("more"), bounds.x + 4, bounds.y + bounds.height + 2, DESCRIPTION_COLOR, false)
        }
        graphics.pose().popPose()
    }

    // Consumes wheel events over the panel: whole notches move up to 3 rows, and any nonzero
    // scroll that truncates to 0 moves one row. E.g. 0.5 scrolls up one row and 5.0 three.
    fun scroll(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        val rows = rows(visibleEntries())
        val bounds = bounds(rows.size) ?: return false
        if (!bounds.contains(mouseX, mouseY)) return false
        val maxScroll = maxOf(0, rows.size - visibleRowCount(bounds))
        scrollRows = (scrollRows - scrollY.toInt().coerceIn(-3, 3).let { if (it == 0 && scrollY != 0.0) (if (scrollY > 0) 1 else -1) else it }).coerceIn(0, maxScroll)
        return true
    }

    // Maps the click to a row; a click on a header or on empty space below the rows is consumed
    // without accepting.
    fun acceptAt(mouseX: Double, mouseY: Double): Boolean {
        val rows = rows(visibleEntries())
        val bounds = bounds(rows.size) ?: return false
        if (!bounds.contains(mouseX, mouseY)) return false
        val offset = ((mouseY - bounds.y - 2) / ROW_HEIGHT).toInt()
        val entry = rows.getOrNull(scrollRows + offset)?.entry ?: return true
        accept(entry.value)
        reset()
        return true
    }

    // Down and Up wrap around the selectable rows; Enter accepts the highlighted entry and resets.
    // Other keys are left to the caller.
    fun handleKey(keyCode: Int): Boolean {
        val rows = rows(visibleEntries())
        val bounds = bounds(rows.size) ?: return false
        val selectable = selectableIndices(rows)
        if (selectable.isEmpty()) return false
        when (keyCode) {
            GLFW.GLFW_KEY_DOWN -> selectedIndex = (selectedIndex + 1).mod(selectable.size)
            GLFW.GLFW_KEY_UP -> selectedIndex = (selectedIndex - 1).mod(selectable.size)
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                val entry = rows[selectable[selectedIndex.coerceIn(0, selectable.lastIndex)]].entry ?: return false
                accept(entry.value)
                reset()
                return true
            }
            else -> return false
        }
        // Keeps the selected row in view.
        val row = selectable[selectedIndex]
        val visible = visibleRowCount(bounds)
        if (row < scrollRows) scrollRows = row
        if (row >= scrollRows + visible) scrollRows = row - visible + 1
        return true
    }

    // Row height, visible-row cap and minimum width drive the placement math in bounds().
    private companion object {
        const val ROW_HEIGHT = 14
        const val MAX_VISIBLE_ROWS = 10
        const val PANEL_MIN_WIDTH = 160
        const val ICON_WIDTH = 10
        const val BACKGROUND = 0xF0101418.toInt()
        const val BORDER = 0xFF3A4450.toInt()
        const val SELECTED = 0xFF2C4A6E.toInt()
        const val HOVER = 0x802C3A4A.toInt()
        const val GROUP_COLOR = 0xFF8FA8C0.toInt()
        const val TITLE_COLOR = 0xFFE8EEF4.toInt()
        const val DESCRIPTION_COLOR = 0xFF9AA4AE.toInt()
    }
}
