/*
 * Paints the command bar: a background fill, the short title, and, when the layout leaves room,
 * the animation name with a saved or unsaved status. Widths come from the Host's measurement, the
 * same one used for drawing, so the text matches the computed geometry. The layout's button
 * rectangles are not drawn here.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

class AnimationEditorCommandBarRenderer(
    private val host: Host,
) {
    fun render(graphics: GuiGraphics, rect: Rect, state: AnimationEditorCommandBarState) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF2D2D30.toInt())
        val title = aeText("title.short")
        // The save label's width feeds into the layout, so switching to the dirty label can change
        // the Save button's width.
        val saveText = if (state.dirty) aeText("command.save_dirty") else aeText("command.save")
        val geometry = AnimationEditorCommandBarLayout.compute(
            rect = rect,
            titleWidth = host.uiTextWidth(title),
            saveTextWidth = host.uiTextWidth(saveText),
            ellipsisWidth = host.uiTextWidth("..."),
        )

        host.drawUiString(graphics, title, geometry.titleX, geometry.titleY, 0xFFD7D7D7.toInt(), false)
        geometry.nameRect?.let { nameRect ->
            val status = if (state.dirty) aeText("status.unsaved_short") else aeText("status.saved_short")
            val statusColor = if (state.dirty) 0xFFC58A3A.toInt() else 0xFFA8A8A8.toInt()
            // The status sits 18 px in from the name area's right edge. The name is then fitted
            // into the space that ends 6 px before the status.
            val statusX = nameRect.right - host.uiTextWidth(status) - 18
            host.drawUiString(graphics, status, statusX, nameRect.y, statusColor, false)
            host.drawUiString(graphics, host.fitText(state.animationName, statusX - 6 - nameRect.x), nameRect.x, nameRect.y, 0xFFD7D7D7.toInt(), false)
        }
    }

    interface Host {
        fun uiTextWidth(text: String): Int

        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)

        fun fitText(value: String, maxWidth: Int): String
    }
}
