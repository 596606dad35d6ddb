package cn.velvatec.tools.blueprint.client.state_tree.parent

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * Draws a parent state as a translucent frame with a title band, in the colours the canvas uses
 * for plain states: orange when selected, red badge for the tree entry, blue for a parent entry.
 */
object StateTreeParentFrameRenderer {
    /**
     * x, y, w and h are screen pixels. The outline is drawn through border and borderThick so it
     * matches plain states.
     */
    fun render(
        guiGraphics: GuiGraphics,
        font: Font,
        node: StateTreeEditorNode,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        selected: Boolean,
        stateTreeEntry: Boolean,
        parentEntry: Boolean,
        zoom: Double,
        title: String,
        fitText: (String, Int) -> String,
        border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
        borderThick: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    ) {
        // The band is capped at h, so a frame shorter than the band does not paint below its own
        // bottom.
        val header = StateTreeParentFrameGeometry.headerHeight(zoom).toInt().coerceAtMost(h)
        // Selection wins over the entry colour. A tree entry keeps the grey border and is marked
        // only by its badge.
        val borderColor = when {
            selected -> 0xFFFB923C.toInt()
            parentEntry -> 0xFF3B82F6.toInt()
            else -> 0xFF777777.toInt()
        }
        guiGraphics.fill(x, y, x + w, y + h, 0x33151515)
        guiGraphics.fill(x, y, x + w, y + header, 0xCC1E2430.toInt())
        if (selected) borderThick(guiGraphics, x, y, w, h, borderColor) else border(guiGraphics, x, y, w, h, borderColor)
        var textX = x + 6
        if (stateTreeEntry || parentEntry) {
            val badge = StateTreeEditorLabels.text("canvas.entry_badge")
            val badgeW = font.width(badge) + 6
            // The badge is 11 pixels tall. It is skipped when the band is shorter than that, or
            // when the frame leaves under 12 pixels beside it.
            if (header >= 11 && w > badgeW + 12) {
                val badgeY = y + (header - 11) / 2
                guiGraphics.fill(textX, badgeY, textX + badgeW, badgeY + 11, if (stateTreeEntry) 0xFF7F1D1D.toInt() else 0xFF1D4E7F.toInt())
                guiGraphics.drawString(font, badge, textX + 3, badgeY + 2, 0xFFFFFFFF.toInt(), false)
                // The title starts after the badge plus a 4 pixel gap.
                textX += badgeW + 4
            }
        }
        // The title is drawn only when the band can hold a text line.
        if (header > font.lineHeight && w > textX - x + 12) {
            // Keeps 6 pixels of right padding to match the left. A blank title falls back to the
            // node id.
            val text = fitText(title.ifBlank { node.id }, x + w - 6 - textX)
            guiGraphics.drawString(font, text, textX, y + (header - font.lineHeight) / 2 + 1, 0xFFFFFFFF.toInt(), false)
        }
    }
}
