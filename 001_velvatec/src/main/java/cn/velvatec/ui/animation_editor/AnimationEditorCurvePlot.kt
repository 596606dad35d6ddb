package cn.velvatec.ui.animation_editor

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Maps curve samples onto a graph rect: time across the view window, value from max at the top to min at the bottom. */
object AnimationEditorCurvePlot {
    private const val MIN_SPAN = 0.0001f

    /**
     * Max maps to rect.y and min to rect.bottom. The span is floored at MIN_SPAN so a zero-span
     * range never divides by zero. Example: range 0..10, rect.y 100, height 50, value 2.5 gives
     * 100 + round(7.5 / 10 * 50) = 138.
     */
    fun y(rect: Rect, range: CurveValueRange, value: Float): Int {
        val span = range.span.coerceAtLeast(MIN_SPAN)
        return rect.y + ((range.max - value) / span * rect.height).roundToInt()
    }

    fun valueAt(rect: Rect, mouseY: Double, range: CurveValueRange): Float {
        // This is the inverse of y. The mouse is clamped into the rect, so the value always stays
        // within min..max. A rect with no height gives max.
        val t = if (rect.height <= 0) 0.0 else ((mouseY - rect.y) / rect.height).coerceIn(0.0, 1.0)
        return range.max - range.span * t.toFloat()
    }

    fun project(
        samples: List<AnimationEditorCurveSample>,
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        range: CurveValueRange,
    ): List<CurvePlotPoint> = samples.map { sample ->
        CurvePlotPoint(
            sample,
            AnimationEditorTimelineScale.timeToX(rect, viewStart, viewEnd, sample.time),
            y(rect, range, sample.value),
        )
    }

    /**
     * The samples inside the view window plus the nearest one on each side, so the drawn line runs
     * on to the window's edges.
     */
    fun visibleLineSamples(
        samples: List<AnimationEditorCurveSample>,
        viewStart: Float,
        viewEnd: Float,
    ): List<AnimationEditorCurveSample> {
        if (samples.isEmpty()) return emptyList()
        // Assumes samples are sorted by time. indexOfLast and indexOfFirst return -1 when nothing
        // lies outside the window on that side. The list then starts at 0 or runs to the last
        // sample.
        val before = samples.indexOfLast { it.time < viewStart }
        val after = samples.indexOfFirst { it.time > viewEnd }
        val from = before.coerceAtLeast(0)
        val to = if (after < 0) samples.lastIndex else after
        return samples.subList(from, to + 1)
    }

    /**
     * The keys inside the view window, thinned so markers stand at least minSpacing pixels apart;
     * a key within epsilon seconds of the scrub time is always kept.
     */
    fun markerSamples(
        keys: List<AnimationEditorCurveSample>,
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        scrubTime: Float,
        minSpacing: Int,
        epsilon: Float,
    ): List<AnimationEditorCurveSample> {
        val result = ArrayList<AnimationEditorCurveSample>()
        // Int.MIN_VALUE means no marker is placed yet, so the first key in the window is always
        // kept. A kept key at the scrub time also moves lastX, so later keys are spaced from it.
        var lastX = Int.MIN_VALUE
        keys.filter { it.time in viewStart..viewEnd }.forEach { key ->
            val x = AnimationEditorTimelineScale.timeToX(rect, viewStart, viewEnd, key.time)
            val atScrub = abs(key.time - scrubTime) <= epsilon
            if (atScrub || lastX == Int.MIN_VALUE || x - lastX >= minSpacing) {
                result += key
                lastX = x
            }
        }
        return result
    }

    fun isNearLine(points: List<CurvePlotPoint>, mouseX: Double, mouseY: Double, tolerance: Double): Boolean {
        if (points.isEmpty()) return false
        // A single point has no segment, so only the vertical distance counts.
        if (points.size == 1) return abs(mouseY - points.first().y) <= tolerance
        return points.zipWithNext().any { (a, b) -> segmentDistance(a, b, mouseX, mouseY) <= tolerance }
    }

    /** The samples' min to max; a flat or empty curve gets a span of 2 around its value (or -1..1). */
    fun valueRange(samples: List<AnimationEditorCurveSample>): CurveValueRange {
        if (samples.isEmpty()) return CurveValueRange(-1f, 1f)
        val min = samples.minOf { it.value }
        val max = samples.maxOf { it.value }
        // A flat curve gets room around it. Values all 3 give 2..4.
        if (max - min < MIN_SPAN) return CurveValueRange(min - 1f, max + 1f)
        return CurveValueRange(min, max)
    }

    private fun segmentDistance(a: CurvePlotPoint, b: CurvePlotPoint, x: Double, y: Double): Double {
        val dx = (b.x - a.x).toDouble()
        val dy = (b.y - a.y).toDouble()
        val lengthSquared = dx * dx + dy * dy
        // t projects the mouse onto the segment, clamped to its ends. A zero-length segment
        // measures from a.
        val t = if (lengthSquared == 0.0) 0.0 else (((x - a.x) * dx + (y - a.y) * dy) / lengthSquared).coerceIn(0.0, 1.0)
        return hypot(x - (a.x + t * dx), y - (a.y + t * dy))
    }
}
