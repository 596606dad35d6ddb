package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * Lays out, hit-tests and draws a [ContextMenu]: entries of a fixed width and height from the
 * menu's point down, as many as fit above the screen's bottom, scrolled by scrollOffset; an open
 * submenu stands beside the entry that opened it.
 */
object AnimationEditorContextMenuOverlay {
    const val MENU_WIDTH = 160
    const val ROW_HEIGHT = 14
    private const val SCREEN_MARGIN = 4

    /** What a click did: whether it was taken, the status to show, the menu left open and the entry to run. */
    data class ClickResult(
        val consumed: Boolean,
        val status: String?,
        val nextMenu: ContextMenu?,
        val action: ContextAction?,
    )

    /**
     * Keeps the menu width plus margin on screen but never left of 0; on a narrower screen it sits
     * at 0 and overflows right.
     */
    fun coerceX(x: Int, screenWidth: Int): Int =
        x.coerceAtMost(screenWidth - MENU_WIDTH - SCREEN_MARGIN).coerceAtLeast(0)

    fun scroll(menu: ContextMenu, screenHeight: Int, scrollY: Double): ContextMenu {
        /**
         * Zero scroll returns the same menu, keeping an open submenu.
         */
        if (scrollY == 0.0) return menu
        /**
         * With 20 entries and 12 visible rows, the offset ranges from 0 to 8.
         */
        val maxOffset = (menu.actions.size - visibleCount(menu, screenHeight)).coerceAtLeast(0)
        /**
         * Scrolling up moves one entry toward the start; any scroll closes the submenu, since its
         * anchor row moved.
         */
        val next = (menu.scrollOffset + if (scrollY > 0.0) -1 else 1).coerceIn(0, maxOffset)
        return menu.copy(scrollOffset = next, child = null)
    }

    fun hover(menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Int, mouseY: Int): ContextMenu {
        val child = menu.child
        // The submenu is hit-tested first, as it may overlap the parent.
        if (child != null && entryAt(child, screenHeight, mouseX.toDouble(), mouseY.toDouble()) != null) {
            return menu.copy(child = hover(child, screenWidth, screenHeight, mouseX, mouseY))
        }
        val index = entryAt(menu, screenHeight, mouseX.toDouble(), mouseY.toDouble()) ?: return menu
        val entry = menu.actions[index]
        if (entry.children.isEmpty() || !entry.enabled) return menu.copy(child = null)
        // The same list instance means this submenu is already open; keeping it preserves its
        // scroll and nested submenu.
        if (child != null && child.actions === entry.children) return menu
        return menu.copy(child = submenu(menu, index, screenWidth))
    }

    fun click(menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Double, mouseY: Double): ClickResult {
        val child = menu.child
        if (child != null && entryAt(child, screenHeight, mouseX, mouseY) != null) {
            val inner = click(child, screenWidth, screenHeight, mouseX, mouseY)
            // When the click inside the submenu closes it, the whole menu closes.
            return inner.copy(nextMenu = inner.nextMenu?.let { menu.copy(child = it) })
        }
        val index = entryAt(menu, screenHeight, mouseX, mouseY)
            // A click beside the menu closes it.
            ?: return ClickResult(consumed = true, status = null, nextMenu = null, action = null)
        val entry = menu.actions[index]
        return when {
            // A disabled entry keeps the menu open and shows its reason as the status.
            !entry.enabled -> ClickResult(true, entry.disabledReason, menu, null)
            entry.children.isNotEmpty() -> ClickResult(true, null, menu.copy(child = submenu(menu, index, screenWidth)), null)
            else -> ClickResult(true, null, null, entry)
        }
    }

    /** Draws the menu and its open submenu; returns the disabled reason of the entry under the pointer, if any. */
    fun render(
        graphics: GuiGraphics,
        font: Font,
        menu: ContextMenu,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ): String? {
        val count = visibleCount(menu, screenHeight)
        val shown = menu.actions.drop(menu.scrollOffset).take(count)
        graphics.fill(menu.x - 1, menu.y - 1, menu.x + MENU_WIDTH + 1, menu.y + shown.size * ROW_HEIGHT + 1, 0xFF3A3F47.toInt())
        graphics.fill(menu.x, menu.y, menu.x + MENU_WIDTH, menu.y + shown.size * ROW_HEIGHT, 0xF01B1D22.toInt())
        var tooltip: String? = null
        shown.forEachIndexed { slot, entry ->
            val top = menu.y + slot * ROW_HEIGHT
            val hovered = mouseX >= menu.x && mouseX < menu.x + MENU_WIDTH && mouseY >= top && mouseY < top + ROW_HEIGHT
            if (hovered) {
                graphics.fill(menu.x, top, menu.x + MENU_WIDTH, top + ROW_HEIGHT, 0xFF2F4A66.toInt())
                // Only a disabled entry that has a reason yields a tooltip.
                if (!entry.enabled && entry.disabledReason != null) tooltip = entry.disabledReason
            }
            val color = when {
                !entry.enabled -> 0xFF6E737A.toInt()
                entry.label in menu.selectedLabels -> 0xFFF0B35A.toInt()
                else -> 0xFFD8D8D8.toInt()
            }
            graphics.drawString(font, entry.label, menu.x + 6, top + 3, color, false)
            if (entry.children.isNotEmpty()) {
                graphics.drawString(font, ">", menu.x + MENU_WIDTH - 10, top + 3, color, false)
            }
        }
        val child = menu.child ?: return tooltip
        // A tooltip from the submenu wins over the parent's.
        return render(graphics, font, child, screenWidth, screenHeight, mouseX, mouseY) ?: tooltip
    }

    /**
     * At least one row even when the menu starts low: height 240 and y 100 give (240 - 4 - 100) /
     * 14 = 9 rows.
     */
    private fun visibleCount(menu: ContextMenu, screenHeight: Int): Int =
        ((screenHeight - SCREEN_MARGIN - menu.y) / ROW_HEIGHT).coerceIn(1, menu.actions.size.coerceAtLeast(1))

    /** The index in menu.actions of the entry at the point, or null beside the menu. */
    private fun entryAt(menu: ContextMenu, screenHeight: Int, mouseX: Double, mouseY: Double): Int? {
        // No lower bound here; the slot check below cuts off rows past the visible ones.
        if (mouseX < menu.x || mouseX >= menu.x + MENU_WIDTH || mouseY < menu.y) return null
        val slot = ((mouseY - menu.y) / ROW_HEIGHT).toInt()
        if (slot >= visibleCount(menu, screenHeight)) return null
        // A slot past the last entry of a short list gives null.
        return (menu.scrollOffset + slot).takeIf { it < menu.actions.size }
    }

    /** The submenu of the entry at index, beside the menu on the right, or on the left where the right has no room. */
    private fun submenu(menu: ContextMenu, index: Int, screenWidth: Int): ContextMenu {
        // Uses the row's visible slot, so the submenu lines up with the scrolled row.
        val top = menu.y + (index - menu.scrollOffset) * ROW_HEIGHT
        val right = menu.x + MENU_WIDTH
        val x = if (right + MENU_WIDTH + SCREEN_MARGIN <= screenWidth) right else (menu.x - MENU_WIDTH).coerceAtLeast(0)
        // The submenu shares the parent's selected labels and starts unscrolled.
        return ContextMenu(x, top, menu.actions[index].children, menu.selectedLabels)
    }
}
