package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import kotlin.math.abs
import kotlin.math.exp

/**
 * Builds the in-game LDLib guide dialog.
 */
class PlayerGuide {
    private class GuideScroller : ScrollerView() {
        var wheelStep = 32F
        private var destination: Float? = null
        private var lastFrame = 0L

        init {
            // A click stops any smooth scroll still in progress.
            addEventListener("mouseDown", { cancelScroll() }, true)
            addEventListener("mouseWheel", { event ->
                // Vertical wheel steps accumulate into a smoothed destination;
                // a step in the opposite direction restarts from the current
                // position. Horizontal steps are applied immediately.
                val verticalRange = containerHeight - viewPort.contentHeight
                // Zero or negative range means the content fits, and dividing by it would give
                // infinite or reversed steps.
                if (event.deltaY != 0F && verticalRange > 0F) {
                    val current = verticalScroller.normalizedValue
                    // The wheel step is in pixels and is converted to a fraction of the scrollable
                    // range. With a 32-pixel step and 640 pixels of overflow, one notch moves the
                    // destination by 0.05.
                    val delta = (-event.deltaY * wheelStep) / verticalRange
                    val pending = destination
                        ?.takeIf { (it - current) * delta >= 0F }
                        ?: current
                    destination = (pending + delta).coerceIn(0F, 1F)
                    // A zero frame time means no animation is running. Stamping it here keeps the
                    // first blend from measuring time since the epoch and jumping straight to the
                    // target.
                    if (lastFrame == 0L) {
                        lastFrame = System.nanoTime()
                    }
                }
                val horizontalRange = containerWidth - viewPort.contentWidth
                if (event.deltaX != 0F && horizontalRange > 0F) {
                    horizontalScroller.setNormalizedValue(
                        (horizontalScroller.normalizedValue -
                            (event.deltaX * wheelStep) / horizontalRange).coerceIn(0F, 1F),
                    )
                }
                // Stop the event here so enclosing scrollers do not also scroll on the same wheel
                // step.
                event.stopPropagation()
            }, true)
        }

        /**
         * Clearing the frame time as well makes the next wheel step restart the clock.
         */
        fun cancelScroll() {
            destination = null
            lastFrame = 0L
        }

        override fun drawBackgroundAdditional(context: GUIContext) {
            destination?.let { target ->
                val now = System.nanoTime()
                // Exponential smoothing with a 35 ms time constant: the fraction of the remaining
                // distance covered depends on elapsed time, not frame count. After 35 ms about 63%
                // is covered, after 70 ms about 86%, so speed is the same at any frame rate.
                val blend = (1.0 - exp(-(now - lastFrame).toDouble() / 35_000_000.0)).toFloat()
                lastFrame = now
                val position = verticalScroller.normalizedValue +
                    (target - verticalScroller.normalizedValue) * blend
                val remainingPixels = abs(target - position) *
                    (containerHeight - viewPort.contentHeight)
                // Below a quarter pixel the remaining gap is invisible, so the value snaps to the
                // target and the animation stops instead of approaching it forever.
                if (remainingPixels < 0.25F) {
                    verticalScroller.setNormalizedValue(target)
                    cancelScroll()
                } else {
                    verticalScroller.setNormalizedValue(position)
                }
            }
            // The scroll position is advanced before drawing so this frame already shows the new
            // offset.
            super.drawBackgroundAdditional(context)
        }
    }

    class GuideDialog : Dialog() {
        private lateinit var position: ReadingPosition
        private lateinit var palette: List<Int>
        private lateinit var outline: List<PlayerGuideDocument.OutlineEntry>
        private lateinit var interfaces: List<JsonObject>
        private lateinit var template: JsonObject
        private lateinit var readingAssets: JsonObject
        private lateinit var pages: List<Page>
        private var restoreDirectory = true
        private var revealNumber: String? = null
        private var currentPage = 0
        private var selectedNumber: String? = null
        var unit = 3.2F
        /**
         * Sizes are set from the initial unit only. Changing unit afterwards does not resize
         * these.
         */
        private var readerWidth = 92F * unit
        private var readerHeight = 50F * unit
        private var wheelAmount = 0.0
        private var lastWheel = 0L
        private var wheelDirection = 0
        private var wheelTurned = false
        private var wheelCanTurn = false
        private var readingEditorial: JsonObject? = null
        private var expandedImage = false
        private var zoomFactor = 1F
        private lateinit var zoomSize: Pair<Float, Float>
        private lateinit var navButtons: LinkedHashMap<String, Button>
        private lateinit var overviewButtons: LinkedHashMap<String, Button>
        private lateinit var menus: LinkedHashMap<String, UIElement>
        private lateinit var toggles: LinkedHashMap<String, Button>
        private lateinit var parents: Map<String, String>
        private lateinit var contents: GuideScroller
        private lateinit var tutorialContents: GuideScroller
        private lateinit var location: Label
        private lateinit var pageLabel: Label
        private lateinit var body: UIElement
        private lateinit var reader: UIElement
        private lateinit var articleScroll: GuideScroller
        private var restoreArticle: Float? = null
        private var restoreArticlePixels: Float? = null
        private var detailsButton: Button? = null
        private var detailsAction: (() -> Unit)? = null
        private lateinit var zoom: GuideScroller
        private lateinit var zoomTools: UIElement
        private lateinit var backButton: Button
        private lateinit var previous: Button
        private lateinit var next: Button
        private lateinit var pager: UIElement
        private lateinit var directoryLocation: TextElement
    }

    private data class ReadingPosition(
        val title: String,
        val number: String = "",
        val titleFraction: Float = 0F,
        val descriptionFraction: Float = 0F,
        val images: List<Int> = emptyList(),
        val titlePixels: Float? = null,
        val descriptionPixels: Float? = null,
        val imagePixels: List<Float> = emptyList(),
        val columns: Int = 0,
        val overview: Boolean = false,
        val variant: String = "",
    )

    /**
     * A page is one section, with an entry view or null when the section has no entry.
     */
    class Page(val section: String, val entry: PlayerGuideDocument.EntryView?)
}
