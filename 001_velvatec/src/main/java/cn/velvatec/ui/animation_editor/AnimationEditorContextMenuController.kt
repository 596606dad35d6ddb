/*
 * Holds at most one open context menu and passes scroll, click and render calls through
 * AnimationEditorContextMenuOverlay. Each call stores the menu the overlay returns as the current
 * one. A click swaps in the overlay's next menu before running any chosen action. Render keeps the
 * hover-updated menu, so later clicks and scrolls start from it.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

class AnimationEditorContextMenuController {
    var menu: ContextMenu? = null
        private set

    val isOpen: Boolean get() = menu != null

    fun open(next: ContextMenu) {
        menu = next
    }

    fun clear() {
        menu = null
    }

    /**
     * Returns false only when no menu is open. Otherwise the overlay works out the new scroll
     * state and the event counts as consumed.
     */
    fun scroll(screenHeight: Int, scrollY: Double): Boolean {
        val currentMenu = menu ?: return false
        menu = AnimationEditorContextMenuOverlay.scroll(currentMenu, screenHeight, scrollY)
        return true
    }

    fun click(
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Double,
        mouseY: Double
    ): ContextMenuControllerClickResult {
        // With no menu open, the click is reported as not consumed and nothing else happens.
        val currentMenu = menu ?: return ContextMenuControllerClickResult(consumed = false)
        val result = AnimationEditorContextMenuOverlay.click(
            menu = currentMenu,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            mouseX = mouseX,
            mouseY = mouseY
        )
        // The menu is replaced before dispatch, so dispatch gets the pre-click menu as
        // previousMenu to compare positions against.
        menu = result.nextMenu
        result.action?.let { dispatch(it, currentMenu) }
        return ContextMenuControllerClickResult(result.consumed, result.status)
    }

    fun render(
        graphics: GuiGraphics,
        font: Font,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Int,
        mouseY: Int
    ): String? {
        val currentMenu = menu ?: return null
        val hovered = AnimationEditorContextMenuOverlay.hover(
            menu = currentMenu,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            mouseX = mouseX,
            mouseY = mouseY
        )
        // Storing the hovered result makes later clicks and scrolls see the same menu state that
        // was just drawn.
        menu = hovered
        return AnimationEditorContextMenuOverlay.render(
            graphics = graphics,
            font = font,
            menu = hovered,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            mouseX = mouseX,
            mouseY = mouseY
        )
    }

    private fun dispatch(action: ContextAction, previousMenu: ContextMenu) {
        // Clearing first means an action that opens nothing leaves the menu closed, while an
        // action that opens one replaces it.
        clear()
        action.action()
        // An action that reopens a menu at the same spot keeps the previous scroll position.
        val reopened = menu ?: return
        // Both coordinates must match exactly. For example, a menu reopened at x=40, y=60 after
        // one at 40, 60 keeps the old scrollOffset, but one at 41, 60 keeps its own.
        if (reopened.x == previousMenu.x && reopened.y == previousMenu.y) {
            menu = reopened.copy(scrollOffset = previousMenu.scrollOffset)
        }
    }
}
