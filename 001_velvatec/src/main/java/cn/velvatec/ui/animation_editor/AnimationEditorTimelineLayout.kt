/*
 * Splits a timeline rect into a left outliner, a splitter gap and a track area whose top holds a
 * toolbar and time ruler, with rows below and a bottom bar holding the range bar. compute derives
 * every rect from the input rect and the outliner ratio. outlinerRatioForDrag turns a splitter
 * drag back into a ratio, using the same width bounds that outlinerWidth applies.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.roundToInt

object AnimationEditorTimelineLayout {
    private const val TOOLBAR_H = 14
    private const val TIME_RULER_H = 23
    private const val BOTTOM_BAR_H = 8
    private const val CONTENT_GAP_H = 4
    private const val TRANSPORT_MIN_W = 72
    private const val TRANSPORT_MAX_W = 152

    fun compute(rect: Rect, outlinerRatio: Float): TimelineGeometry {
        val outlinerW = outlinerWidth(rect.width, outlinerRatio)
        val outliner = Rect(rect.x, rect.y, outlinerW, rect.height)
        // The splitter is at most CONTENT_GAP_H wide and shrinks to whatever width remains, never
        // below 1.
        val splitter = Rect(rect.x + outlinerW, rect.y, CONTENT_GAP_H.coerceAtMost((rect.width - outlinerW).coerceAtLeast(1)), rect.height)
        val trackArea = Rect(
            splitter.right,
            rect.y,
            (rect.right - splitter.right).coerceAtLeast(1),
            rect.height,
        )
        // rowsArea spans the full timeline width, and rowTrackArea and splitterVisual cut it down
        // to their columns.
        val rowsArea = rowsArea(rect)
        val rowTrackArea = Rect(trackArea.x, rowsArea.y, trackArea.width, rowsArea.height)
        val splitterVisual = Rect(splitter.x, rowsArea.y, splitter.width, rowsArea.height)
        val toolbar = Rect(trackArea.x, rect.y, trackArea.width, TOOLBAR_H)
        val ruler = Rect(trackArea.x, toolbar.bottom, trackArea.width, TIME_RULER_H)
        val bottom = bottomRect(rect)
        val transport = transportRect(toolbar)
        val rangeBar = rangeBar(bottom, rowTrackArea)
        return TimelineGeometry(
            bounds = rect,
            outliner = outliner,
            splitter = splitter,
            splitterVisual = splitterVisual,
            trackArea = trackArea,
            toolbar = toolbar,
            ruler = ruler,
            rowsArea = rowsArea,
            rowTrackArea = rowTrackArea,
            bottom = bottom,
            transport = transport,
            rangeBar = rangeBar,
        )
    }

    fun outlinerWidth(width: Int, ratio: Float): Int {
        if (width <= 80) {
            return (width / 2).coerceAtLeast(1)
        }
        // Leaves at least 96 px plus the gap for tracks, then keeps the outliner between 72 and
        // 240 px where room allows. Example: width 600 with ratio 0.3 gives 180, while width 1000
        // with ratio 0.4 gives 400, which is clamped to 240.
        val maxOutliner = (width - 96 - CONTENT_GAP_H).coerceAtLeast(1)
        val minOutliner = 72.coerceAtMost(maxOutliner)
        val maxBound = 240.coerceAtMost(maxOutliner).coerceAtLeast(minOutliner)
        return (width * ratio.coerceIn(0.1f, 0.4f))
            .roundToInt()
            .coerceIn(minOutliner, maxBound)
    }

    fun outlinerRatioForDrag(timeline: Rect, mouseX: Double): Float? {
        if (timeline.width <= 100) {
            return null
        }
        // Subtracting half the gap makes a pointer at the splitter's centre map back to the
        // current outliner width.
        val rawWidth = (mouseX - timeline.x - CONTENT_GAP_H / 2.0).roundToInt()
        val maxOutliner = (timeline.width - 96 - CONTENT_GAP_H).coerceAtLeast(1)
        val minOutliner = 72.coerceAtMost(maxOutliner)
        val maxBound = 240.coerceAtMost(maxOutliner).coerceAtLeast(minOutliner)
        val clamped = rawWidth.coerceIn(minOutliner, maxBound)
        return (clamped.toFloat() / timeline.width).coerceIn(0.1f, 0.4f)
    }

    fun rowsArea(timelineRect: Rect): Rect = Rect(
        timelineRect.x,
        timelineRect.y + TOOLBAR_H + TIME_RULER_H,
        timelineRect.width,
        (timelineRect.height - TOOLBAR_H - TIME_RULER_H - BOTTOM_BAR_H).coerceAtLeast(1),
    )

    fun visibleRowCapacity(timelineRect: Rect): Int =
        (rowsArea(timelineRect).height / 18).coerceAtLeast(1)

    fun bottomRect(timelineRect: Rect): Rect = Rect(
        timelineRect.x,
        timelineRect.bottom - BOTTOM_BAR_H,
        timelineRect.width,
        BOTTOM_BAR_H,
    )

    fun transportRect(toolbar: Rect): Rect {
        // Example: a toolbar width of 300 gives 102, and 600 gives 204, capped at 152. A 60 px
        // toolbar ends up 48 px wide, because the width - 12 cap is applied after the minimum.
        val width = (toolbar.width * 0.34f).roundToInt().coerceIn(TRANSPORT_MIN_W, TRANSPORT_MAX_W)
            .coerceAtMost((toolbar.width - 12).coerceAtLeast(1))
        return Rect(toolbar.x + (toolbar.width - width) / 2, toolbar.y + (toolbar.height - 12) / 2, width, 12)
    }

    /**
     * Inset 8 px on each side of the row track column and 5 px down into the bottom bar.
     */
    fun rangeBar(bottom: Rect, rowTrackArea: Rect): Rect = Rect(
        rowTrackArea.x + 8,
        bottom.y + 5,
        (rowTrackArea.width - 16).coerceAtLeast(1),
        4,
    )
}
