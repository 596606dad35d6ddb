package cn.velvatec.tools.blueprint.client.state_tree.panel

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * The left sidebar below the top bar: its resizable width, its scrolled details viewport and the
 * header and scrollbar drawn in it.
 */
class StateTreeEditorSidebarUi(
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val font: () -> Font,
    private val topBarHeight: Int = 26,
) {
    /** The sidebar's width in pixels; the canvas starts at its right edge. */
    var width: Int = DEFAULT_WIDTH
        private set

    /** How far the details are scrolled up, in pixels. */
    var scrollOffset: Double = 0.0
        private set

    private var contentBottom = 0

    /** Keeps the width between the minimum and half the screen. */
    fun clampWidth() {
        // The maximum never falls below MIN_WIDTH. On a screen 300 wide, half is 150, so the width
        // is held at 180.
        width = width.coerceIn(MIN_WIDTH, maxWidth())
    }

    fun resizeTo(mouseX: Int) {
        width = mouseX.coerceIn(MIN_WIDTH, maxWidth())
    }

    private fun maxWidth(): Int = (screenWidth() / 2).coerceAtLeast(MIN_WIDTH)

    fun viewportTop(): Int = topBarHeight

    fun viewportBottom(): Int = screenHeight()

    fun detailsTop(): Int = viewportTop()

    /** Where the inspector's content starts, below the details header. */
    fun detailsContentTop(): Int = detailsTop() + HEADER_HEIGHT

    /** The usable width inside the sidebar, without the scrollbar and resize handle. */
    fun detailsWidth(): Int = width - SCROLLBAR_WIDTH - HANDLE_WIDTH

    fun inside(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= 0 && mouseX < width && mouseY >= viewportTop() && mouseY < viewportBottom()

    fun onResizeHandle(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= width - HANDLE_WIDTH && mouseX < width + HANDLE_WIDTH && mouseY >= viewportTop() && mouseY < viewportBottom()

    /** An unscrolled y moved by the current scroll. */
    fun scrolledY(y: Int): Int = y - scrollOffset.toInt()

    /** Scrolls by whole steps of the mouse wheel. */
    fun scrollBy(scrollY: Double) {
        // A positive scrollY moves the offset back toward 0, and one notch is 18 px.
        scrollOffset = (scrollOffset - scrollY * SCROLL_STEP).coerceIn(0.0, maxScroll().toDouble())
    }

    /** Records where the content ends (unscrolled) and clamps the scroll to it. */
    fun updateScroll(contentBottom: Int) {
        this.contentBottom = contentBottom
        // Clamping here pulls the offset back once the content has shrunk.
        scrollOffset = scrollOffset.coerceIn(0.0, maxScroll().toDouble())
    }

    /**
     * Content ending above the screen bottom gives 0, which means no scrolling.
     */
    private fun maxScroll(): Int = (contentBottom - viewportBottom()).coerceAtLeast(0)

    fun renderHeader(guiGraphics: GuiGraphics, y: Int, text: String) {
        guiGraphics.fill(0, y + 1, width - HANDLE_WIDTH, y + HEADER_HEIGHT - 2, 0xFF26292E.toInt())
        guiGraphics.drawString(font(), text, 8, y + (HEADER_HEIGHT - 9) / 2, 0xFFE6E6E6.toInt())
    }

    fun renderResizeHandle(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, resizing: Boolean) {
        val hovered = onResizeHandle(mouseX.toDouble(), mouseY.toDouble())
        val color = if (resizing || hovered) 0xFF60A5FA.toInt() else 0xFF2E3238.toInt()
        guiGraphics.fill(width - HANDLE_WIDTH, viewportTop(), width, viewportBottom(), color)
    }

    /** A thumb sized by the visible share of the content; nothing when everything fits. */
    fun renderScrollbar(guiGraphics: GuiGraphics) {
        val max = maxScroll()
        if (max <= 0) return
        val top = viewportTop()
        val viewport = viewportBottom() - top
        // For example, a viewport of 200 and a max scroll of 100 give a thumb of 200 * 200 / 300 =
        // 133. The thumb is never shorter than 12.
        val thumb = (viewport.toDouble() * viewport / (viewport + max)).toInt().coerceAtLeast(12)
        // The thumb travels only viewport - thumb, so at max scroll its bottom meets the viewport
        // bottom.
        val y = top + ((viewport - thumb) * (scrollOffset / max)).toInt()
        val x = width - HANDLE_WIDTH - SCROLLBAR_WIDTH
        guiGraphics.fill(x, top, x + SCROLLBAR_WIDTH, top + viewport, 0xFF1A1C20.toInt())
        guiGraphics.fill(x, y, x + SCROLLBAR_WIDTH, y + thumb, 0xFF4A4F57.toInt())
    }

    private companion object {
        const val DEFAULT_WIDTH = 260
        const val MIN_WIDTH = 180
        const val HEADER_HEIGHT = 20
        const val SCROLLBAR_WIDTH = 4
        const val HANDLE_WIDTH = 3
        const val SCROLL_STEP = 18.0
    }
}
