/*
 * Draws the bar's background and bottom rule, then places the command buttons from the right edge.
 * Each button is as wide as its label plus padding and is registered through addButton as it is
 * drawn. The tree's name and save state are then fitted into whatever width the buttons leave on
 * the left. Because the buttons are rebuilt on every render, their hit areas follow the label
 * widths and the screen width.
 */
package cn.velvatec.tools.blueprint.client.state_tree.panel

import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/** The editor's top bar: the tree's name and save state on the left, the command buttons on the right. */
class StateTreeEditorTopBar(
    private val width: () -> Int,
    private val topBarHeight: Int,
    private val font: () -> Font,
    private val uiTools: StateTreeEditorUiTools,
    private val documentName: () -> String,
    private val saveStateText: () -> String,
    private val addButton: (StateTreeEditorButton) -> Unit,
) {
    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val font = font()
        val width = width()
        guiGraphics.fill(0, 0, width, topBarHeight, 0xFF202225.toInt())
        // A one pixel black line along the bar's lower edge.
        guiGraphics.fill(0, topBarHeight - 1, width, topBarHeight, 0xFF000000.toInt())
        // Buttons are laid out from the right edge leftwards, in reverse of BUTTONS.
        var right = width - 6
        // Buttons sit 4 pixels below the top and end 4 pixels above the bottom.
        val buttonH = topBarHeight - 8
        for (id in BUTTONS.reversed()) {
            val label = StateTreeEditorLabels.text("button.$id")
            // The 12 extra pixels give 6 pixels of padding on each side, which matches the text x
            // of button.x + 6.
            val w = font.width(label) + 12
            val button = StateTreeEditorButton(id, right - w, 4, w, buttonH, label)
            val hovered = button.contains(mouseX.toDouble(), mouseY.toDouble())
            guiGraphics.fill(button.x, button.y, button.x + w, button.y + buttonH, if (hovered) 0xFF3A3F47.toInt() else 0xFF2C3036.toInt())
            uiTools.border(guiGraphics, button.x, button.y, w, buttonH, 0xFF4A4F57.toInt())
            guiGraphics.drawString(font, label, button.x + 6, button.y + (buttonH - 8) / 2, 0xFFE6E6E6.toInt())
            addButton(button)
            // Example: with a width of 400 and a 30 pixel label, the first button spans 352 to
            // 394, and right becomes 348 for the next one.
            right -= w + 4
        }
        val title = "${documentName()}  ${saveStateText()}"
        // The title starts at x 8 and may extend to 8 pixels short of the leftmost button. The
        // limit floors at 0 when the buttons fill the bar.
        guiGraphics.drawString(font, uiTools.fitText(title, (right - 16).coerceAtLeast(0)), 8, (topBarHeight - 8) / 2, 0xFFE6E6E6.toInt())
    }

    private companion object {
        val BUTTONS = listOf(
            StateTreeEditorCommandHandler.BACK,
            StateTreeEditorCommandHandler.BINDING,
            StateTreeEditorCommandHandler.UNDO,
            StateTreeEditorCommandHandler.REDO,
            StateTreeEditorCommandHandler.LAYOUT,
            StateTreeEditorCommandHandler.SAVE,
        )
    }
}
