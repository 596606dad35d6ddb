/*
 * Interprets pointer position and wheel input over the timeline. classify builds the layout
 * geometry and the clamped row window for the same rect, finds the row under the cursor, and
 * resolves one hit region in a fixed priority order. The wheel helpers report whether a
 * Control-wheel should zoom, which region the wheel is over, and how many rows to scroll.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.abs
import kotlin.math.roundToInt

object AnimationEditorTimelineInput {
    fun shouldZoomTimeline(
        geometry: TimelineGeometry,
        mouseX: Double,
        mouseY: Double,
        controlDown: Boolean,
        scrollY: Double,
    ): Boolean = controlDown && scrollY != 0.0 && geometry.trackArea.contains(mouseX, mouseY)

    fun wheelRegion(
        geometry: TimelineGeometry,
        mouseX: Double,
        mouseY: Double,
    ): TimelineWheelRegion = when {
        // The ruler lies within the timeline bounds, so it must be tested before the body case or
        // it would be reported as body.
        geometry.ruler.contains(mouseX, mouseY) -> TimelineWheelRegion.TIME_RULER
        geometry.bounds.contains(mouseX, mouseY) -> TimelineWheelRegion.TIMELINE_BODY
        else -> TimelineWheelRegion.OUTSIDE
    }

    fun rowScrollDelta(scrollY: Double): Int {
        if (scrollY == 0.0) {
            return 0
        }
        // Each wheel unit is three rows, with at least one row for small deltas, and positive
        // scrollY gives a negative delta: scrollY 1.0 gives -3, while 0.1 rounds to 0 and is
        // raised to 1, giving -1.
        val rows = (abs(scrollY) * 3.0).roundToInt().coerceAtLeast(1)
        return if (scrollY > 0.0) -rows else rows
    }

    fun classify(
        timelineRect: Rect,
        rows: List<AnimationEditorTimelineRow>,
        requestedScroll: Int,
        outlinerRatio: Float,
        mouseX: Double,
        mouseY: Double,
        includeBottomRange: Boolean,
        includeSplitter: Boolean,
    ): TimelineHit {
        val geometry = AnimationEditorTimelineLayout.compute(timelineRect, outlinerRatio)
        val window = AnimationEditorTimelineRows.window(timelineRect, rows, requestedScroll)
        // Uses the window's clamped scroll, not requestedScroll, so the hit row matches the window
        // returned alongside it.
        val row = AnimationEditorTimelineRows.rowAt(timelineRect, rows, window.scroll, mouseY)?.row
        return TimelineHit(
            geometry = geometry,
            rowWindow = window,
            region = classifyRegion(
                geometry = geometry,
                row = row,
                mouseX = mouseX,
                mouseY = mouseY,
                includeBottomRange = includeBottomRange,
                includeSplitter = includeSplitter,
            ),
        )
    }

    /**
     * Extends the hit area 6 px above and below the bar, so a 4 px bar gets a 16 px tall target.
     */
    fun bottomRangeHitRect(bar: Rect): Rect = Rect(bar.x, bar.y - 6, bar.width, bar.height + 12)

    private fun classifyRegion(
        geometry: TimelineGeometry,
        row: AnimationEditorTimelineRow?,
        mouseX: Double,
        mouseY: Double,
        includeBottomRange: Boolean,
        includeSplitter: Boolean,
    ): TimelineHitRegion {
        // The widened range bar wins even where it overlaps other areas, then the splitter,
        // outliner and track follow. Outliner and Track carry the row under the pointer, which may
        // be null.
        if (includeBottomRange && bottomRangeHitRect(geometry.rangeBar).contains(mouseX, mouseY)) {
            return TimelineHitRegion.BottomRange(
                visual = geometry.rangeBar,
                hit = bottomRangeHitRect(geometry.rangeBar),
            )
        }
        if (includeSplitter && geometry.splitterVisual.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Splitter(geometry.splitterVisual)
        }
        if (geometry.outliner.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Outliner(row)
        }
        if (geometry.trackArea.contains(mouseX, mouseY)) {
            return TimelineHitRegion.Track(row)
        }
        return TimelineHitRegion.Outside
    }
}
