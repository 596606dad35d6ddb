package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import net.minecraft.network.chat.Component

object PlayerGuide {
    private class GuideDialog : Dialog() {
        private val position = ReadingPosition.load()
        private val readingAssets = readingAssets()

        private val pages = PlayerGuideDocument.entries()
            .mapNotNull(::page)
            .onEach { assert(it.illustrated == null || it.readingTitle == null) }

        private var revealNumber: String? = pages[position.page].entry.number
        private var currentPage = position.page
        private var selectedNumber: String? = pages[position.page].entry.number
        var unit = 1.0f
        private var readerWidth = 0.0f
        private var readingEditorial: JsonObject? = null
        private var expandedImage = false
        private val navButtons = linkedMapOf<String, Button>()
        private val overviewButtons = linkedMapOf<String, Button>()
        /**
         * Maps each number to its prefix before the last dot. Top-level numbers have no dot,
         * produce an empty string and are filtered out, so a missing entry marks a root.
         */
        private val parents = pages.associate { it.entry.number to it.entry.number.substringBeforeLast('.', missingDelimiterValue = "") }
            .filterValues(String::isNotEmpty)
        private val location = Label()
        private val pageLabel = Label()
        private val body = UIElement()
        private val reader = UIElement()
        private val articleScroll = GuideScroller()
        private var restoreArticle: Float? = null
        private var restoreArticlePixels: Float? = null
        private var detailsButton: Button? = null
        private var detailsAction: (() -> Unit)? = null
        private val previous = Button()
        private val next = Button()
        private val directoryLocation = TextElement()

        private fun showPage(index: Int, reveal: Boolean = false, selected: PlayerGuideDocument.OutlineEntry? = null) {
            if (index !in pages.indices) return
            // The scroll position of the page being left is saved before body is cleared, and only
            // when a reading article was showing. Interface pages have no article scroll, so
            // nothing is saved for them.
            if (currentPage >= 0 && body.hasClass("guide-reading")) {
                position.articleOffsets[currentPage] = articleScroll.verticalScroller.normalizedValue
            }
            if (expandedImage) back()
            val page = pages[index]
            // A negative currentPage means no page is shown yet, so the first display does not
            // count as a page change.
            val pageChanged = currentPage >= 0 && currentPage != index
            currentPage = index
            val active = selected ?: page.entry
            val heading = active.section.heading
            selectedNumber = active.number
            // Expanding the ancestors is needed only when a reveal is requested or the page really
            // changed. Walking up parents from "2.3.1" expands "2.3.1", then "2.3", then "2".
            // Top-level numbers are absent from parents, which ends the loop.
            if (reveal || pageChanged) {
                revealNumber = active.number
                var number: String? = active.number
                while (number != null) {
                    setExpanded(number, true)
                    number = parents[number]
                }
            }
            navButtons.forEach { (number, button) ->
                if (number == active.number) button.addClass("selected") else button.removeClass("selected")
                button.children.firstOrNull { it.hasClass("guide-selection-stripe") }?.setDisplay(number == active.number && button.hasClass("guide-subnav"))
                // A button's parent is marked selected when the button's number equals the
                // top-level part of the active number. This highlights the chapter group of a
                // nested entry.
                button.parent?.let { parent ->
                    if (number == active.number.substringBefore('.')) parent.addClass("selected")
                    else parent.removeClass("selected")
                }
            }
            overviewButtons.forEach { (chapter, button) ->
                val selected = heading.anchor != null && heading.chapter == chapter
                if (selected) button.addClass("selected") else button.removeClass("selected")
                button.children.first { it.hasClass("guide-selection-stripe") }.setDisplay(selected)
            }
            val activeHeading = page.entry.section.heading
            val locationText = if (activeHeading.anchor == null) activeHeading.title else "总览"
            location.setText(Component.literal("${PlayerGuideDocument.chapters[activeHeading.chapter]} / ${locationText.replace("预设的导入与导出", "预设导入与导出")}"))
            directoryLocation.setText(Component.literal("界面介绍 / ${PlayerGuideDocument.chapters[page.entry.section.heading.chapter]}"))
            val sectionPages = pages.indices.filter { pages[it].entry.section.heading.chapter == page.entry.section.heading.chapter }
            // The page counter is local to the chapter. If a chapter's pages sit at indices 4, 5
            // and 6, index 5 shows "2 / 3".
            pageLabel.setText(Component.literal("${sectionPages.indexOf(index) + 1} / ${sectionPages.size}"))
            previous.setActive(index > 0)
            next.setActive(index < pages.lastIndex)
            body.clearAllChildren()
            body.removeClass("guide-article")
            body.removeClass("guide-reading")
            body.removeClass("guide-reading-interface")
            readingEditorial = null
            detailsButton = null
            detailsAction = null
            restoreArticle = null
            restoreArticlePixels = null
            reader.style { it.backgroundTexture(ColorRectTexture(0xFF15161A.toInt())) }

            val illustrated = page.illustrated
            // A page with a layout and no details is rendered as a bare interface and returns
            // early, so none of the article state below is set for it.
            if (illustrated != null && page.details.isEmpty()) {
                showInterface(page)
                applyScale(overlay)
                // readerWidth is reset to 0 so that resizeReader treats the width as changed and
                // lays out the new content again.
                readerWidth = 0f
                resizeReader()
                return
            }
            body.removeClass("guide-interface")
            body.addClass("guide-article")
            body.addClass("guide-reading")
            UIElement()
                .setId("player-guide-article-header")
                .addClass("guide-article-header")
                .addChild(text(PlayerGuideDocument.chapters.getValue(page.entry.section.heading.chapter), "guide-article-title"))
                .addChild(UIElement().addClass("guide-article-divider"))
                .addChild(text(if (page.entry.section.heading.anchor == null) page.entry.section.heading.title else "总览", "guide-article-topic"))
                .addChild(UIElement().addClass("guide-article-header-rule"))
                .let(body::addChild)
            articleScroll.clearAllScrollViewChildren()
            articleScroll.cancelScroll()
            body.addChild(articleScroll)
            val row = UIElement()
                .setId("player-guide-reading-content")
                .addClass("guide-article-content")
                .addClass("guide-reading-content")
                .also(articleScroll::addScrollViewChild)
            if (illustrated != null) {
                body.addClass("guide-reading-interface")
                // Works on a deep copy so the 58-unit shift and the text replacements never touch
                // the page's stored layout; showing the same page again would otherwise shift it a
                // second time.
                val design = illustrated.getAsJsonObject("layout").deepCopy()
                val items = design.getAsJsonArray("items")
                val overviews = readingAssets.getAsJsonObject("plans")
                    .getAsJsonObject("${heading.chapter}/${heading.title}")
                    .getAsJsonObject("interfaceSummaries")
                // Iterates from the last index down so that removing a level-0 item does not shift
                // the indices still to be visited; a forward loop would skip the item after each
                // removal.
                for (index in items.size() - 1 downTo 0) {
                    val item = items[index].asJsonObject
                    if (item["level"].asInt == 0) items.remove(index)
                    else {
                        // Every remaining item and every line point is moved up by the same 58
                        // units so connector lines stay attached to their boxes. An item at y 100
                        // ends up at 42.
                        item.addProperty("y", item["y"].asFloat - 58f)
                        if (item.has("text") && overviews != null) {
                            // Only the first summary whose key prefixes the item text replaces it,
                            // so the order of the summary keys decides ties between overlapping
                            // prefixes.
                            overviews.entrySet()
                                .firstOrNull { item["text"].asString.startsWith(it.key) }
                                ?.let { item.addProperty("text", it.value.asString) }
                        }
                    }
                }
                design.getAsJsonArray("lines").forEach { line ->
                    line.asJsonObject.getAsJsonArray("points").forEach { point ->
                        val coordinates = point.asJsonArray
                        coordinates[1] = JsonPrimitive(coordinates[1].asFloat - 58f)
                    }
                }
                // The canvas height is the lowest item bottom plus a 12-unit margin, taken after
                // the shift. For example, y 42 with height 30 gives 84. maxOf throws if every item
                // was level 0 and removed.
                design.addProperty("height", items.maxOf { it.asJsonObject["y"].asFloat + it.asJsonObject["height"].asFloat + 12f })
                readingEditorial = design
                showEditorial(design, row).addClass("guide-reading-interface-canvas")
            } else {
                val commentary = checkNotNull(page.readingTitle)
                row.addChild(UIElement()
                    .addClass("guide-article-section")
                    .addClass("guide-first-step")
                    .setId("player-guide-step-0")
                    .addChild(text(commentary.text, "guide-step-title"))
                    .addChild(text(checkNotNull(commentary.lead), "guide-step-lead")))
                page.hero?.let { addReadingFigure(row, it) }
                addReadingBlocks(row, page.prose, "-primary")
            }
            if (page.details.isNotEmpty()) addReadingDetails(row, page)
            // The saved offset is a normalized scroll value, replayed after layout. Pages never
            // scrolled start at the top.
            restoreArticle = position.articleOffsets[index] ?: 0f
            applyScale(overlay)
            readerWidth = 0f
            resizeReader()
        }

        private fun addReadingFigure(parent: UIElement, panel: Panel, suffix: String = "") {
            UIElement().addClass("guide-native-figure").addClass("guide-reading-figure").also(parent::addChild).let { figure ->
                panel.scene?.let { scene ->
                    val canvas = showEditorial(scene, figure, "player-guide-scene$suffix", suffix)
                    canvas.addClass("guide-reading-scene")
                    // The scene fills the article width, and its height keeps the scene's own
                    // width-to-height ratio.
                    sizeEditorial(canvas, scene, articleWidth() * unit, articleWidth() * unit * scene["height"].asFloat / scene["width"].asFloat)
                } ?: run {
                    // The image is shown at the smallest of the article width, 220, the width that
                    // gives a 120 height, and a quarter of the source width, then scaled by unit.
                    // A 400×200 panel gives min(…, 220, 240, 100) = 100 before scaling.
                    val displayed = minOf(articleWidth(), 220f, 120f * panel.width / panel.height, panel.width / 4f) * unit
                    UIElement()
                        .setId("player-guide-image-${panel.file.removeSuffix(".png")}$suffix")
                        .addClass("guide-image")
                        .layout { it.width(displayed).height(displayed * panel.height / panel.width).flexShrink(0f) }
                        .style { it.backgroundTexture(SpriteTexture.of(resource("guide/${panel.folder}/${panel.file}"))) }
                        .addEventListener("mouseClick") { openImage(panel) }
                        .also(figure::addChild)
                    panel.notes.forEach { figure.addChild(text(it, "guide-native-caption")) }
                }
            }
        }
    }
}
