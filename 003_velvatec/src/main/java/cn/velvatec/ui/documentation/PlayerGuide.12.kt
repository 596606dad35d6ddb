package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PlayerGuide {
    internal class GuideDialog : Dialog() {
        private data class Item(
            val entry: PlayerGuideDocument.OutlineEntry,
            val block: PlayerGuideDocument.Block,
            val panel: Panel? = null,
            val step: PlayerGuideDocument.Block? = null,
        )

        /**
         * Optional parts default to null or empty, so a page may hold only its entry and items.
         */
        private data class Page(
            val entry: PlayerGuideDocument.OutlineEntry,
            val items: List<Item>,
            val illustrated: JsonObject? = null,
            val hero: Panel? = null,
            val readingTitle: PlayerGuideDocument.Block? = null,
            val prose: List<PlayerGuideDocument.Block> = emptyList(),
            val details: List<PlayerGuideDocument.Block> = emptyList(),
            val detailsTitle: String = "",
        )

        /**
         * The full-size fields default to the base file and size. A panel without a separate full
         * view therefore shows the same image at the same dimensions.
         */
        private data class Panel(
            val file: String,
            val width: Float,
            val height: Float,
            val notes: List<String>,
            val colors: List<Int>,
            val overview: Boolean,
            val folder: String = "panels",
            val scene: JsonObject? = null,
            val fullFile: String = file,
            val fullWidth: Float = width,
            val fullHeight: Float = height,
        )

        companion object {
            /**
             * Scales the guide font's width by 5/9, so a string the font measures at 90 units
             * yields 50. Text in the "guide" font style is measured, so layout must use this
             * rather than the default font width.
             */
            private fun measureWidth(text: String): Float =
                Minecraft.getInstance().font.width(Component.literal(text).withStyle { it.withFont(resource("guide")) }) * 5f / 9f
        }

    }
}
