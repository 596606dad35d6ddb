package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

object PlayerGuide {
    private const val ASSET_DIRECTORY = "guide"

    private class GuideDialog : Dialog() {
        private val position: ReadingPosition
        private val template: JsonObject
        private var currentPage = 0
        private var selectedNumber: String? = null
        private var unit = 0f
        private var readerWidth = 0f
        private var readerHeight = 0f
        private val pages: List<Page>
        private var readingEditorial: JsonObject? = null
        private var expandedImage = false
        private var zoomFactor = 0f
        private var zoomSize: Pair<Float, Float>
        private val menus: LinkedHashMap<String, UIElement>
        private val contents: GuideScroller
        private val tutorialContents: GuideScroller
        private val body: UIElement
        private val reader: UIElement
        private val articleScroll: GuideScroller
        private var detailsButton: Button? = null
        private var detailsAction: (() -> Unit)? = null
        private val zoom: GuideScroller
        private val zoomTools: UIElement
        private val backButton: Button

        private fun resizeReader() {
            // Layout waits until the overlay and reader have real sizes, because every size below
            // is derived from them.
            if (overlay.sizeWidth <= 0 || reader.sizeHeight <= 0) return
            // A new GUI scale rebuilds the page; a new reader size only re-lays it out.
            val factor = 4f / Minecraft.getInstance().window.guiScale.toFloat()
            // unit is 4 / GUI scale, so GUI scale 2 gives unit 2 and scale 4 gives 1. A changed
            // scale restyles and rebuilds the current page, which calls back here, so the
            // re-layout below is skipped on that pass.
            if (unit != factor) {
                unit =
                    factor
                applyScale(overlay)
                showPage(currentPage)
                return
            }
            val outerWidth = reader.contentWidth
            val outerHeight = reader.contentHeight
            // Same reader size as the last pass means nothing to re-lay out; this keeps repeated
            // resize events cheap.
            if (outerWidth == readerWidth && outerHeight == readerHeight) return
            readerWidth = outerWidth
            readerHeight = outerHeight
            listOf(contents, tutorialContents, zoom, articleScroll).forEach {
                it.setWheelStep(32f * unit)
                it.verticalScroller.layout {
                    it.width(1.25f * unit).minWidth(0f).marginLeft(0f)
                }
                it.verticalScroller.scrollContainer.layout { it.paddingAll(0f).minWidth(0f) }
                it.verticalScroller.scrollBar.layout {
                    it.minWidth(0f).paddingAll(0f).minHeight(12f * unit)
                }
            }
            // An illustrated page puts its editorial canvas first in body and fills the whole
            // reader with it. The page must have an illustrated layout, or the !! throws.
            body.children.firstOrNull()?.takeIf { it.id == "player-guide-editorial" }?.let { canvas ->
                body.layout { it.width(outerWidth).height(outerHeight).marginAll(0f) }
                sizeEditorial(
                    canvas,
                    pages[currentPage].illustrated!!.getAsJsonObject("layout"),
                    outerWidth,
                    outerHeight,
                )
                return
            }
            // Article pages size the header, the article and each block to the reader width.
            if (body.hasClass("guide-article")) {
                body.layout { it.width(outerWidth).height(outerHeight).marginAll(0f) }
                val header = body.children.first()
                header.children.last().layout { it.width(outerWidth) }
                val article = articleScroll.viewContainer.children.firstOrNull() ?: return
                article.layout { it.width(outerWidth) }
                article.children.forEach {
                    if (it.hasClass("guide-reading-interface-canvas")) {
                        // Canvas blocks exist only while readingEditorial is set; checkNotNull
                        // throws otherwise.
                        val design = checkNotNull(readingEditorial)
                        // The canvas keeps the template's aspect. For example, an 800x450 reader
                        // with a 1600x900 template scales by 0.5, so a design height of 600
                        // becomes 300.
                        val fittedHeight =
                            minOf(
                                outerWidth / template["width"].asFloat,
                                outerHeight / template["height"].asFloat,
                            ) * design["height"].asFloat
                        sizeEditorial(it, design, outerWidth, fittedHeight)
                        it.layout { it.marginLeft(0f) }
                    } else {
                        val isSection =
                            it.hasClass("guide-article-section")
                        val scale = articleScale()
                        // Sections sit less indented than other blocks. At scale 1, a section gets
                        // 33 and other blocks get 61, both times unit.
                        val offset =
                            if (isSection) {
                                8f + 25f * scale
                            } else {
                                16f + 45f * scale
                            }
                        it.layout {
                            it.width((if (isSection) 1328f * scale else articleWidth()) * unit)
                                .marginLeft(offset * unit)
                        }
                    }
                }
                return
            }
            // The width is capped both by the reader minus 12 units and by a quarter of the window
            // width minus 156 fixed units, whichever is narrower.
            val contentWidth =
                min(
                    outerWidth - 12f * unit,
                    (Minecraft.getInstance().window.width / 4f - 78f - 66f - 12f) * unit,
                )
            body.layout { it.width(contentWidth).marginAll(6f * unit) }
            // Rows after the first child are given the same width, so the content column lines up.
            val row = body.children.getOrNull(1) ?: return
            row.children.forEach { it.layout { it.width(contentWidth) } }
        }

        /**
         * Gives the pixel width of text in the guide font at reading size, taken as 20 over the
         * font's 9, times the article scale.
         */
        private fun readingText(text: String) = Minecraft.getInstance().font.width(Component.literal(text).withStyle { it.withFont(resource(ASSET_DIRECTORY)) }) * 20f * articleScale() / 9f

        private fun openImage(panel: Panel) {
            val fullImage = panel.fullFile
            expandedImage = true
            zoom.setDisplay(true)
            zoomTools.setDisplay(true)
            backButton.children.filterIsInstance<TextElement>().first {
                it.hasClass(
                    "guide-button-text",
                )
            }.setText(Component.literal("返回说明"))
            zoom.clearAllScrollViewChildren()
            // The zoom starts at 1 and from the top-left corner on every open, so nothing carries
            // over from the previous image.
            zoomSize = panel.fullWidth to panel.fullHeight
            zoomFactor = 1f
            zoom.addScrollViewChild(
                UIElement().apply {
                    id = "player-guide-full-image"
                    layout { it.flexShrink(0f) }
                    style {
                        it.backgroundTexture(
                            SpriteTexture.of(
                                resource("$ASSET_DIRECTORY/${panel.folder}/$fullImage"),
                            ),
                        )
                    }
                },
            )
            zoom.verticalScroller.normalizedValue = 0f
            zoom.horizontalScroller.normalizedValue = 0f
            // applyScale runs before resizeImage, so the tools have their size before the image is
            // fitted.
            applyScale(zoomTools)
            resizeImage()
        }

        private fun resizeImage() {
            zoom.cancelScroll()
            val view = zoom.viewPort
            // With no viewport size yet, the fit would divide into nothing useful, so the image
            // keeps its old size.
            if (view.contentWidth <= 0 ||
                view.contentHeight <= 0
            ) {
                return
            }
            // The image fits the viewport with a 4-unit margin on each side and is never drawn
            // larger than 1 / GUI scale. At GUI scale 2 it is capped at 0.5.
            val baseScale =
                min(
                    (view.contentWidth - 8f * unit) / zoomSize.first,
                    min(
                        (view.contentHeight - 8f * unit) / zoomSize.second,
                        1f / Minecraft.getInstance().window.guiScale.toFloat(),
                    ),
                )
            val width = zoomSize.first * baseScale * zoomFactor
            val height = zoomSize.second * baseScale * zoomFactor
            // The container is at least the viewport size, so a small image stays centred instead
            // of collapsing the scroll area.
            zoom.viewContainer.layout {
                it.width(maxOf(view.contentWidth, width)).height(maxOf(view.contentHeight, height))
            }
            zoom.viewContainer.children.firstOrNull()?.layout { it.width(width).height(height) }
        }

        fun readingKey(key: Int) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                back()
                return
            }
            // Outside zoom, keys drive the reading view. Inside zoom, only the arrows act, panning
            // the image.
            if (!expandedImage) {
                val details = detailsButton
                if (key == GLFW.GLFW_KEY_TAB && details != null) {
                    details.focus()
                    articleScroll.cancelScroll()
                    val view = articleScroll.viewPort
                    // The scroll position is normalized, so the pixel distance needed to bring the
                    // details button into view is divided by the scrollable range. A range of 0
                    // means everything is visible and nothing moves.
                    val range = articleScroll.containerHeight - view.contentHeight
                    val delta =
                        when {
                            details.positionY < view.contentY -> details.positionY - view.contentY
                            details.positionY + details.sizeHeight >
                                view.contentY + view.contentHeight -> {
                                details.positionY + details.sizeHeight - view.contentY -
                                    view.contentHeight
                            }

                            else -> {
                                0f
                            }
                        }
                    if (range > 0f) {
                        articleScroll.verticalScroller.normalizedValue =
                            (articleScroll.verticalScroller.normalizedValue + delta / range).coerceIn(0f, 1f)
                    }
                    return
                }
                if (key in listOf(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE) &&
                    details != null
                ) {
                    // The focused element can be a child of the details button, so ancestors are
                    // walked up to it.
                    var focused = modularUI?.focusedElement
                    while (focused != null) {
                        if (focused === details) {
                            detailsAction?.invoke()
                            return
                        }
                        focused = focused.parent
                    }
                }
                // While reading, up and down scroll the article first. They turn pages only when
                // the article has no scroll range, and fall through to the page-turn keys below.
                if (body.hasClass("guide-reading") && key in listOf(GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN)) {
                    val range = articleScroll.containerHeight - articleScroll.viewPort.contentHeight
                    if (range > 0f) {
                        articleScroll.cancelScroll()
                        val direction = if (key == GLFW.GLFW_KEY_UP) -1 else 1
                        // Each key press moves 32 units, the same as the wheel step.
                        articleScroll.verticalScroller.normalizedValue =
                            (
                                articleScroll.verticalScroller.normalizedValue +
                                    direction * 32f *
                                    unit / range
                                ).coerceIn(0f, 1f)
                        return
                    }
                }
                when (key) {
                    GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                        turn(1)
                    }

                    GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                        turn(-1)
                    }

                    GLFW.GLFW_KEY_HOME -> {
                        showPage(0, true)
                    }

                    GLFW.GLFW_KEY_END -> {
                        showPage(pages.lastIndex, true)
                    }
                }
                return
            }
            // Each arrow press pans 12% of the scroll range, clamped to the edges.
            val horizontal = key in listOf(GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT)
            val direction =
                when (key) {
                    GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> {
                        -1
                    }

                    GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> {
                        1
                    }

                    else -> {
                        return
                    }
                }
            zoom.cancelScroll()
            (if (horizontal) zoom.horizontalScroller else zoom.verticalScroller).normalizedValue =
                (
                    (
                        if (horizontal) {
                            zoom.horizontalScroller
                        } else {
                            zoom.verticalScroller
                        }.normalizedValue + direction * 0.12f
                    ).coerceIn(0f, 1f)
                )
        }

        /**
         * Escape first leaves the zoomed image. Only a second back saves the reading position and
         * closes the dialog.
         */
        fun back() {
            if (expandedImage) {
                zoom.cancelScroll()
                expandedImage = false
                zoom.setDisplay(false)
                zoomTools.setDisplay(false)
                backButton.children.filterIsInstance<TextElement>().first {
                    it.hasClass(
                        "guide-button-text",
                    )
                }.setText(Component.literal("返回工作区"))
                return
            }
            // The article offset is kept only for pages shown in reading mode, keyed by page
            // index.
            if (body.hasClass("guide-reading")) {
                position.articleOffsets[currentPage] = articleScroll.verticalScroller.normalizedValue
            }
            position.page = currentPage
            position.directory = contents.verticalScroller.normalizedValue
            position.selected = selectedNumber
            position.tutorials = tutorialContents.verticalScroller.normalizedValue
            // Only the menus currently shown are remembered as expanded.
            position.expanded =
                menus.filterValues { it.isDisplayed }
                    .keys
                    .toSet()
            position.saved = true
            close()
        }

        private companion object {
            /**
             * A block with no image never repeats the hero. Images are compared by imageKey, not
             * by their raw file name.
             */
            fun repeatsHero(heroImage: String?, block: PlayerGuideDocument.Block): Boolean =
                block.image?.let {
                    PlayerGuideDocument.imageKey(it) == heroImage?.let(PlayerGuideDocument::imageKey)
                } ?: false

            fun updateCaption(toggle: Button, dialog: GuideDialog, key: String, page: Page) {
                // single throws unless the toggle holds exactly one button-text element. The sign
                // shows whether this key's details are open.
                toggle.children.filterIsInstance<TextElement>().single { it.hasClass("guide-button-text") }
                    .setText(
                        Component.literal(
                            (if (key in dialog.position.details) "−  " else "＋  ") + page.detailsTitle,
                        ),
                    )
            }
        }
    }
}
