package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PlayerGuide {
    private const val BODY_TEXT_INSET = 1f
    private const val IMAGE_WIDTH = 1308f
    private const val GAP = 24f
    private const val BLOCK_GAP = 32f
    private const val MENU_GAP_EXPANDED = 3f
    class GuideDialog() : Dialog() {
        private val position: ReadingPosition
        private val outline: List<PlayerGuideDocument.OutlineEntry>
        private val template: JsonObject
        private val pages: List<Page>
        private var restoreDirectory: Boolean
        private var revealNumber: String?
        private var currentPage: Int
        private var unit = 1f
        private val navButtons = LinkedHashMap<String, Button>()
        private val menus = LinkedHashMap<String, UIElement>()
        private val toggles = LinkedHashMap<String, Button>()
        private val contents = GuideScroller()
        private val tutorialContents = GuideScroller()
        private val articleScroll = GuideScroller()
        private var restoreArticle: Float? = null
        private var restoreArticlePixels: Float? = null
        private val next: Button
        private fun articleScale(): Float {
            val window = Minecraft.getInstance().window
            val available = window.width / 4f - 135.25f
            // The scale fits the template into the window in both dimensions, taking the smaller
            // ratio so neither overflows.
            return min((available - 16f) / template["width"].asFloat, (window.height / 4f - 32f) / template["height"].asFloat)
        }
        private fun articleWidth() = IMAGE_WIDTH * articleScale()
        private fun stepTitleWidth(title: String) = (title.length * 28.0f + 12.0f) * articleScale()
        private fun articleItemGap() = GAP * articleScale()
        private fun stepBlockGap(first: Boolean) = if (first) 0f else BLOCK_GAP * articleScale()
        private fun readingText(value: String, width: Float, indent: Boolean = false): String {
            val plain = value.replace("**", "").replace("`", "")
            return PlayerGuideDocument.wrapReadingText(if (indent) PlayerGuideDocument.readingParagraph(plain) else plain, width - BODY_TEXT_INSET) { Minecraft.getInstance().font.width(it) * articleScale() }
        }
        private fun rule(vertical: Boolean = false): UIElement {
            val rule = UIElement()
            rule.addClass(if (vertical) "guide-vertical-rule" else "guide-horizontal-rule")
            rule.style { style -> style.backgroundTexture(ColorRectTexture(0xFF454950.toInt())) }
            return rule
        }
        private fun directoryFor(entry: PlayerGuideDocument.OutlineEntry): GuideScroller = if (PlayerGuideDocument.interfaceChapters.containsKey(entry.section.heading.chapter)) contents else tutorialContents
        override fun drawBackgroundAdditional(context: GUIContext) {
            super.drawBackgroundAdditional(context)
            // A normalized restore only applies once the viewport and container have been laid out
            // with a positive height; until then the value is kept and retried on the next frame.
            restoreArticle?.let { value ->
                if (articleScroll.viewPort.contentHeight > 0f && articleScroll.containerHeight > 0f) {
                    articleScroll.verticalScroller.setNormalizedValue(value)
                    restoreArticle = null
                }
            }
            // Restores an absolute pixel offset by dividing it by the scrollable range, so 120
            // pixels in a range of 480 becomes 0.25; with no scrollable range the position is
            // reset to the top.
            restoreArticlePixels?.let { value ->
                if (articleScroll.viewPort.contentHeight > 0f) {
                    val scrollable = (articleScroll.containerHeight - articleScroll.viewPort.contentHeight).coerceAtLeast(0f)
                    articleScroll.verticalScroller.setNormalizedValue(if (scrollable > 0f) (value / scrollable).coerceIn(0f, 1f) else 0f)
                    restoreArticlePixels = null
                }
            }
            // Both directory scrollers are restored together, gated only on the interface
            // directory having been laid out, and the flag is cleared so the saved position is
            // applied once.
            if (restoreDirectory && contents.viewPort.contentHeight > 0f && contents.containerHeight > 0f) {
                contents.verticalScroller.setNormalizedValue(position.directory)
                tutorialContents.verticalScroller.setNormalizedValue(position.tutorials)
                restoreDirectory = false
            }
            // Scroll the directory just far enough to bring the selected entry into view.
            val target = revealNumber
            if (target != null) {
                val button = navButtons[target]
                if (button != null) {
                    val entry = outline.first { it.number == target }
                    val scroller = directoryFor(entry)
                    val viewport = scroller.viewPort
                    // Returning here leaves revealNumber set, so the reveal is attempted again on
                    // a later frame once the button and viewport have a size.
                    if (viewport.contentHeight <= 0f || button.sizeHeight <= 0f) return
                    val scrollable = scroller.containerHeight - viewport.contentHeight
                    val delta = when {
                        // A positive delta scrolls down just enough to align the button's bottom
                        // edge, and a negative one scrolls up to its top edge; a fully visible
                        // button gives zero and no scroll.
                        button.positionY < viewport.contentY -> button.positionY - viewport.contentY
                        button.positionY + button.sizeHeight > viewport.contentY + viewport.contentHeight -> button.positionY + button.sizeHeight - viewport.contentY - viewport.contentHeight
                        else -> 0f
                    }
                    if (scrollable > 0f && delta != 0f) {
                        // Any scroll animation in progress is cancelled first so it does not
                        // override the jump.
                        scroller.cancelScroll()
                        // The pixel delta is converted to a normalized step, so with 400
                        // scrollable pixels a delta of 40 adds 0.1.
                        scroller.verticalScroller.setNormalizedValue((scroller.verticalScroller.normalizedValue + delta / scrollable).coerceIn(0f, 1f))
                    }
                    revealNumber = null
                }
            }
        }
        private fun action(id: String, caption: String, click: () -> Unit): Button = Button().apply {
            setId(id)
            addClass("guide-button")
            noText()
            // Replacing the first space with a non-breaking space keeps the first two words of a
            // caption on one line when it wraps.
            addChild(text(caption.replaceFirst(' ', '\u00a0'), "guide-button-text"))
            setOnClick { click() }
            // Only navigation and overview buttons get a selection stripe; it starts hidden.
            if (id.startsWith("player-guide-nav-") || id.startsWith("player-guide-overview-")) {
                val stripe = UIElement()
                stripe.addClass("guide-selection-stripe")
                stripe.setDisplay(false)
                stripe.style { style -> style.backgroundTexture(ColorRectTexture(0xFF858E9B.toInt())) }
                addChild(stripe)
            }
        }
        private fun text(value: String, css: String) = TextElement().apply {
            addClass(css)
            val formatted = Component.empty()
            var previous = 0
            // Bold and code spans are recoloured for display, and their markers are dropped from
            // the text.
            for (match in Regex("""\*\*([^*]+)\*\*|`([^`]+)`""").findAll(value)) {
                formatted.append(value.substring(previous, match.range.first))
                formatted.append(Component.literal(match.groupValues[1].ifEmpty { match.groupValues[2] }).withStyle { it.withColor(0xF0F2F6) })
                previous = match.range.last + 1
            }
            formatted.append(value.substring(previous))
            // Body text ignores the styled component and is shown as plain, pre-wrapped text
            // indented to the article width.
            setText(if (css == "guide-text") Component.literal(readingText(value, articleWidth(), true)) else formatted)
            textStyle { it.font(resource("guide")).adaptiveHeight(true).textWrap(TextWrap.WRAP).textShadow(false) }
        }
        private fun setExpanded(number: String, expanded: Boolean) {
            menus[number]?.setDisplay(expanded)
            menus[number]?.parent?.let { if (expanded) it.addClass("expanded") else it.removeClass("expanded") }
            menus[number]?.parent?.let { parent ->
                if (parent.hasClass("guide-left-root")) parent.layout { it.marginBottom(if (expanded) MENU_GAP_EXPANDED * unit else 4.75f * unit) }
                if (parent.hasClass("guide-right-root")) parent.layout { it.marginBottom(if (expanded) 45f / 12f * unit else 90f / 12f * unit) }
            }
            toggles[number]?.children?.let { children ->
                val label = children.filterIsInstance<TextElement>().find { it.hasClass("guide-button-text") }
                label?.setText(Component.literal(if (expanded) "⌄" else "›"))
            }
        }
        fun readingPage() = currentPage + 1 to pages.size
        fun readingTopic(): PageTopicInfo {
            val page = pages[currentPage]
            return PageTopicInfo(
                page.entry.number,
                page.items.map { it.entry.number }.toSet(),
                pages.getOrNull(currentPage + 1)?.entry?.number == page.entry.number,
                page.items.filter { it.block.lead != null }.map { it.block.text }
            )
        }
        private fun pageIndex(entry: PlayerGuideDocument.OutlineEntry) =
            pages.indexOfFirst { page ->
                page.entry.number == entry.number ||
                    (entry.section.content.isEmpty() && page.entry.number.startsWith("${entry.number}."))
            }
        private fun turn(direction: Int) {
            // Turning is clamped to the first and last pages, and no page change happens when the
            // clamped target is the current page.
            val target = (currentPage + direction).coerceIn(0, pages.lastIndex)
            if (target != currentPage) showPage(target)
        }
    }
}
