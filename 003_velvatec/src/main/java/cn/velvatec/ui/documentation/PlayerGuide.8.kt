package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PlayerGuide {
    internal class GuideDialog : Dialog() {
        private val position: ReadingPosition
        private val articleScroll: GuideScroller
        private var restoreArticlePixels: Float? = null
        private var detailsAction: (() -> Unit)? = null
        private var detailsButton: Button? = null
        private val next: Button
        private val body: UIElement

        var unit: Float = (Minecraft.getInstance().window.guiScale / 4.0).toFloat()

        private fun addReadingDetails(parent: UIElement, page: Page) {
            // The key combines the entry number and the details title, so the open state in
            // position.details is tracked per page and survives rebuilding the page.
            val detailKey = "${page.entry.number}/${page.detailsTitle}"
            val details = UIElement().apply {
                setId("player-guide-details")
                addClass("guide-reading-details")
            }.also { parent.addChild(it) }
            val extra = UIElement().apply {
                setId("player-guide-details-content")
                addClass("guide-reading-extra")
                // Details that were opened earlier stay visible when the page is rebuilt.
                setDisplay(detailKey in position.details)
            }
            // The action closure and the initial caption update both refer to the toggle before
            // the action() call returns it.
            lateinit var toggle: Button
            // Expands or collapses the details while remembering the article's scroll offset.
            detailsAction = {
                restoreArticlePixels = articleScroll.verticalScroller.normalizedValue *
                    (articleScroll.containerHeight - articleScroll.viewPort.contentHeight).coerceAtLeast(0f)
                val opening = detailKey !in position.details
                if (opening) position.details.add(detailKey) else position.details.remove(detailKey)
                extra.setDisplay(opening)
                updateReadingDetailsCaption(toggle, detailKey, page)
                toggle.focus()
                articleScroll.cancelScroll()
            }
            // The click calls through detailsAction, so the handler always runs the action
            // currently stored for this dialog.
            toggle = action("player-guide-details-toggle", page.detailsTitle) { detailsAction?.invoke() }.apply {
                addClass("guide-details-toggle")
                detailsButton = this
                updateReadingDetailsCaption(this, detailKey, page)
            }
            details.addChild(toggle)
            details.addChild(extra)
            addReadingBlocks(extra, page.details, "-detail")
        }

        private fun addReadingBlocks(parent: UIElement, blocks: List<PlayerGuideDocument.Block>, suffix: String) {
            blocks.forEachIndexed { index, block ->
                val heading = block.lead
                // A block with a lead renders its text as a heading with the lead beneath it. A
                // lead takes priority over an image.
                if (heading != null) {
                    parent.addChild(text(block.text, "guide-detail-heading"))
                    parent.addChild(text(heading, "guide-detail-lead"))
                } else if (block.image != null) {
                    addReadingFigure(parent, scenePanel(block.image), "$suffix-$index")
                } else {
                    // Markdown table rows become flex rows of equal cells; the separator row is skipped.
                    PlayerGuideDocument.tableCells(block.text)?.takeIf { cells ->
                        cells.all { it.matches(Regex(":?-+:?")) }
                    }?.let { return@forEachIndexed }
                    // Rows whose cells are all dashes with optional colons, as in a Markdown
                    // separator row, return early above. Any other text that is not a table row
                    // falls back to plain guide text.
                    PlayerGuideDocument.tableCells(block.text)?.let { rowValues ->
                        UIElement().apply {
                            addClass("guide-table-row")
                            style { it.backgroundTexture(ColorRectTexture(0xFF202329.toInt())) }
                            rowValues.forEach { elementText ->
                                addChild(text(elementText, "guide-table-cell").apply {
                                    // minWidth 0 lets cells shrink below their text width, so
                                    // every cell in a row gets an equal flex share.
                                    layout { it.flex(1.0f).minWidth(0.0f) }
                                })
                            }
                        }.also { parent.addChild(it) }
                    } ?: parent.addChild(text(block.text, "guide-text"))
                }
            }
        }

        private fun showInterface(page: Page) {
            val illustrated = page.illustrated!!
            // Pages whose data has a "layout" object use the editorial renderer and skip this
            // interface layout entirely.
            illustrated.takeIf { it.has("layout") }?.let {
                showEditorial(it.getAsJsonObject("layout"))
                return
            }
            val heading = page.entry.section.heading
            body.addClass("guide-interface")
            body.addChild(UIElement().apply {
                addClass("guide-interface-header")
                addChild(text(PlayerGuideDocument.chapters.getValue(heading.chapter), "guide-interface-title"))
                addChild(text(if (heading.anchor == null) heading.title else "总览", "guide-interface-topic"))
            })
            val content = UIElement().apply { addClass("guide-content-row") }.also { body.addChild(it) }
            // 副标题独占正文内容列首行——`content` 此刻还是空的，正好成为它
            // 的第一个子元素，排在所有图片行之前。
            content.addChild(text(illustrated.get("subtitle").asString, "guide-interface-subtitle"))

            // All image rows are scaled down by one common factor so that
            // together they fit the height left in the window.
            val imageStates = illustrated.getAsJsonArray("images").map { it.asJsonObject }
            // Each image contributes its displayWidth times its aspect ratio, divided by 4.
            // Example: displayWidth 400 on an 800x600 image gives 400*600/800/4 = 75.
            val naturalTotalHeight = imageStates.sumOf {
                (it.get("displayWidth").asFloat * it.get("height").asFloat / it.get("width").asFloat / 4f).toDouble()
            }.toFloat()
            // Window height is divided by 4 into guide units; 104 is reserved for header and
            // chrome, plus 12 per image row for its caption. Example: a height of 1080 with 2
            // images leaves 270 - 104 - 24 = 142.
            val availableHeight = Minecraft.getInstance().window.height / 4f - 104f - imageStates.size * 12f
            // Scale never exceeds 1, so images are only shrunk, never enlarged. If availableHeight
            // is zero or negative, the scale becomes zero or negative as well.
            val scale = minOf(1f, availableHeight / naturalTotalHeight)
            // Note titles cycle through these colors; each note declares its
            // vertical anchor (anchorY) for the row's leader lines.
            val markerColors = listOf(0xFF72BFC9.toInt(), 0xFFB2C68C.toInt(), 0xFFDEBC65.toInt())
            imageStates.forEachIndexed { index, state ->
                val leaders = mutableListOf<Pair<Float, UIElement>>()
                // The row's draw override needs the picture, but the picture is created later.
                // lateinit defers the assignment, and the picture is set before the row is ever
                // drawn.
                lateinit var picture: UIElement
                val row = object : UIElement() {
                    // Draws a leader line from the picture to each note at the note's anchor.
                    override fun drawBackgroundAdditional(guiContext: GUIContext) {
                        super.drawBackgroundAdditional(guiContext)
                        leaders.forEachIndexed { leaderIndex, (anchorY, note) ->
                            val y = (picture.positionY + anchorY * unit).toInt()
                            // The one-pixel-high line runs from the picture's right edge to the
                            // note's left edge. Its color matches the note title because both use
                            // the same index modulo.
                            guiContext.graphics.fill(
                                (picture.positionX + picture.sizeWidth).toInt(), y,
                                note.positionX.toInt(), y + 1,
                                markerColors[leaderIndex % markerColors.size]
                            )
                        }
                    }
                }.also {
                    it.addClass("guide-interface-row")
                    content.addChild(it)
                }
                // displayWidth here is in guide units after scaling. The picture uses this value,
                // while the column width uses the clamped imageWidth.
                val displayWidth = state.get("displayWidth").asFloat / 4f * scale
                // The pictures column is at least 120 units wide even when the scaled image is
                // narrower, so the caption and the notes column keep a stable layout.
                val imageWidth = maxOf(120f, displayWidth)
                val pictures = UIElement().apply {
                    addClass("guide-interface-pictures")
                    layout { it.width(imageWidth * unit).flexShrink(0f) }
                }.also { row.addChild(it) }
                // The full-size file and dimensions fall back to the thumbnail's values when the
                // data gives none.
                val panel = Panel(
                    state.get("file").asString, state.get("width").asFloat, state.get("height").asFloat,
                    emptyList(), emptyList(), index == 0, "interfaces",
                    fullFile = state.get("fullFile")?.asString ?: state.get("file").asString,
                    fullWidth = state.get("fullWidth")?.asFloat ?: state.get("width").asFloat,
                    fullHeight = state.get("fullHeight")?.asFloat ?: state.get("height").asFloat
                )
                // Two overview pages keep fixed image ids instead of ids derived from the file name.
                val alias = when {
                    heading.chapter == "main" && heading.title == "资产目录" -> "main-assets"
                    heading.chapter == "main" && heading.title == "新建资产" -> "asset-create"
                    else -> panel.file.removeSuffix(".png")
                }
                val figure = UIElement().apply { addClass("guide-interface-figure") }
                picture = UIElement().apply {
                    // The first image uses the bare alias. Later images get a "-detail-N" suffix
                    // so that ids stay unique within a page.
                    setId("player-guide-image-" + alias + (if (index == 0) "" else "-detail-$index"))
                    addClass("guide-image")
                    layout { it.width(displayWidth * unit).height(displayWidth * panel.height / panel.width * unit) }
                    style {
                        it.backgroundTexture(
                            SpriteTexture.of(PlayerGuide.resource("guide/interfaces/" + state.get("file").asString))
                        )
                    }
                    addEventListener("mouseClick") { openImage(panel) }
                }
                figure.addChild(picture)
                figure.addChild(text(state.get("caption").asString, "guide-interface-caption"))
                pictures.addChild(figure)

                val copyColumn = UIElement().apply {
                    addClass("guide-copy")
                    addClass("guide-interface-copy")
                    layout { it.minHeight(displayWidth * panel.height / panel.width * unit) }
                }.also { row.addChild(it) }
                // Width left for the note prose beside the pictures.
                val notesColumnWidth = Minecraft.getInstance().window.width / 4f - 78f - 66f -
                    12f - imageWidth - 20f - 1f
                state.getAsJsonArray("notes").forEachIndexed { noteIndex, noteElement ->
                    val note = noteElement.asJsonObject
                    val candidate = note.get("text").asString
                    val noteView = UIElement().apply { addClass("guide-interface-note") }
                    // The prefix is either a bold lead such as **x**, optionally followed by a
                    // full-width or ASCII colon, or one of three fixed words followed by a
                    // full-width colon. Only the prose after the prefix is kept, because the title
                    // is shown separately.
                    val prefix = Regex("^\\*\\*([^*]+)\\*\\*[：:]?|^(加载|打包|卸载)：").find(candidate)
                    val title = note.get("title").asString
                    noteView.addChild(text(title, "guide-interface-note-title").apply {
                        setText(
                            Component.literal(title).withStyle { it.withColor(markerColors[noteIndex % markerColors.size]) }
                        )
                    })
                    // Bold and code markers are stripped because the prose is wrapped and rendered
                    // as plain text.
                    val prose = (prefix?.let { candidate.substring(it.value.length) } ?: candidate).replace("**", "").replace("`", "")
                    noteView.addChild(text(PlayerGuideDocument.wrapReadingText(prose, notesColumnWidth) {
                        Minecraft.getInstance().font.width(it).toFloat()
                    }, "guide-interface-prose"))
                    copyColumn.addChild(noteView)
                    leaders += note.get("anchorY").asFloat to noteView
                }
            }
        }

    }
}
