package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import dev.vfyjxf.taffy.style.TaffyPosition
import kotlin.math.min
import net.minecraft.network.chat.Component

object PlayerGuide {
    private class GuideDialog : Dialog() {
        private val body = UIElement()
        private val next = Button()
        private var unit = -1f

        private fun showEditorial(
            design: JsonObject,
            parent: UIElement = body,
            canvasId: String = "player-guide-editorial",
            imageSuffix: String = "",
        ): UIElement {
            // The interface class is added only for the top-level dialog body, not for nested
            // canvases.
            if (parent === body) body.addClass("guide-interface")
            // Canvas that re-applies the editorial layout whenever its own layout changes.
            val canvas = object : UIElement() {
                override fun onLayoutChanged() {
                    super.onLayoutChanged()
                    val container = this.parent ?: return
                    // Sizing uses the parent's content box rather than the canvas's own box. This
                    // runs on every layout change, so a resize rescales all items.
                    sizeEditorial(this, design, container.contentWidth, container.contentHeight)
                }
            }
            canvas.id = canvasId
            canvas.addClass("guide-editorial")
            parent.addChild(canvas)
            for ((index, value) in design.getAsJsonArray("items").withIndex()) {
                val item = value.asJsonObject
                val element = when {
                    // Items are classified by key: text first, then fill, and anything else is
                    // treated as an image.
                    item.has("text") -> text(item["text"].asString, "guide-editorial-text").also {
                        it.id = "$canvasId-text-$index"
                        it.text = Component.literal(item["text"].asString).withStyle { style ->
                            style.withColor(item["color"].asInt)
                        }
                        it.textStyle { text -> text.adaptiveHeight(true) }
                    }
                    // The fill colour is forced to full alpha, so a JSON value without an alpha
                    // byte, such as 0x336699, is never drawn transparent.
                    item.has("fill") -> UIElement().also { it.style { style -> style.backgroundTexture(ColorRectTexture(item["fill"].asInt or 0xff000000.toInt())) } }
                    else -> UIElement().also {
                        it.id = "player-guide-image-${item["alias"].asString}$imageSuffix"
                        it.addClass("guide-image")
                        // A missing folder falls back to "interfaces". The full-size fields fall
                        // back to the thumbnail's file and size.
                        val folder = item["folder"]?.asString ?: "interfaces"
                        it.style { style -> style.backgroundTexture(SpriteTexture.of(resource("guide/$folder/${item["file"].asString}"))) }
                        val panel = Panel(
                            item["file"].asString,
                            item["sourceWidth"].asFloat,
                            item["sourceHeight"].asFloat,
                            emptyList(),
                            emptyList(),
                            index == 0,
                            kind = folder,
                            fullFile = item["fullFile"]?.asString ?: item["file"].asString,
                            fullSourceWidth = item["fullWidth"]?.asFloat ?: item["sourceWidth"].asFloat,
                            fullSourceHeight = item["fullHeight"]?.asFloat ?: item["sourceHeight"].asFloat,
                        )
                        it.addEventListener("mouseClick") {
                            openImage(panel)
                        }
                    }
                }
                element.addClass("guide-editorial-level-${item["level"].asInt}")
                item["id"]?.let { element.id = "$canvasId-${it.asString}" }
                canvas.addChild(element)
            }
            return canvas
        }

        private fun editorialInset(design: JsonObject, level: Int): Float = when (level) {
            // Insets are stored in quarter units, e.g. subtitleInset 8 with unit 2 gives an offset
            // of 4. Levels other than 1 and 2 get no inset.
            1 -> design["subtitleInset"].asFloat * unit / 4f
            2 -> design["bodyInset"].asFloat * unit / 4f
            else -> 0f
        }

        private fun sizeEditorial(
            canvas: UIElement,
            design: JsonObject,
            width: Float,
            height: Float,
        ) {
            // Letterbox fit: the smaller axis ratio wins, e.g. a 400x300 design in an 800x450
            // container gives min(2, 1.5) = 1.5, so height fills and width has slack.
            val baseScale = min(width / design["width"].asFloat, height / design["height"].asFloat)
            // Indented body items get their own scale so that, after the level-2 inset is taken
            // off the width, they still fit. The scale is capped at baseScale, so body text is
            // never larger than headings.
            val bodyScale = min((width - editorialInset(design, 2)) / design["width"].asFloat, baseScale)
            canvas.layout {
                it.width(width)
                // Height follows baseScale, not the container, so the canvas keeps the design's
                // aspect ratio. flexShrink 0 stops the parent from squeezing it.
                it.height(design["height"].asFloat * baseScale)
                it.flexShrink(0f)
            }
            // Children and items pair up by position, so this relies on showEditorial adding
            // exactly one child per item in array order. zip stops at the shorter list.
            for ((child, value) in canvas.getChildren().zip(design.getAsJsonArray("items"))) {
                val item = value.asJsonObject
                val level = item["level"].asInt
                val scale = if (level == 0) baseScale else bodyScale
                val text = child as? TextElement
                // Text items are shifted down by a quarter of their font size plus one unit.
                val fontTopOffset = text?.let { kotlin.math.round(item["size"].asFloat / 4f) + 1f } ?: 0f
                child.layout {
                    it.positionType(TaffyPosition.ABSOLUTE)
                        .left(item["x"].asFloat * scale + editorialInset(design, level))
                        .top((item["y"].asFloat + fontTopOffset) * scale)
                        .width(if (item["fullWidth"]?.asBoolean == true) width else item["width"].asFloat * scale)
                        .height(item["height"].asFloat * scale)
                        .flexShrink(0f)
                }
                text?.textStyle {
                    it.fontSize(item["size"].asFloat * scale)
                        .lineSpacing(item["leading"].asFloat * scale)
                }
            }
        }
    }
}
