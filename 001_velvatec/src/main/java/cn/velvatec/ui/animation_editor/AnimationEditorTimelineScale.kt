/*
 * Converts between timeline times and pixel x positions in a rectangle, and picks a readable tick
 * step for a span. The ruler and other timeline code rely on these mappings, so drawing and
 * hit-testing agree.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.roundToInt

internal object AnimationEditorTimelineScale {

    fun timeToX(
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        time: Float,
    ): Int {
        // The span floor of 0.01 keeps the division finite when the view is empty or reversed.
        val span = (viewEnd - viewStart).coerceAtLeast(0.01f)
        val t = ((time - viewStart) / span).coerceIn(0f, 1f)
        // For example, x 10, width 200 and view 0 to 2 put time 0.5 at 10 + 50 = 60; times outside
        // the view pin to the edges.
        return rect.x + (rect.width * t).roundToInt()
    }

    fun rawTimeAt(
        rect: Rect,
        viewStart: Float,
        viewEnd: Float,
        mouseX: Double,
    ): Float {
        val localX = (mouseX - rect.x)
        val ratio = (localX / rect.width).toFloat().coerceIn(0f, 1f)
        // Inverse of timeToX, not snapped to any step.
        return viewStart + (viewEnd - viewStart) * ratio
    }

    fun rangeTimeToX(
        rect: Rect,
        animationLength: Float,
        time: Float,
    ): Int {
        val length = animationLength.coerceAtLeast(0f)
        // Maps over the whole animation length rather than the view, and a zero length always
        // gives the left edge.
        val ratio = if (length <= 0f) 0f else (time / length).coerceIn(0f, 1f)
        return rect.x + (rect.width * ratio).roundToInt()
    }

    /**
     * The step grows with the span, so a span of 4 gives ticks every 0.5.
     */
    fun niceTickStep(span: Float): Float = when {
        span <= 0.5f -> 0.05f
        span <= 1.0f -> 0.1f
        span <= 3.0f -> 0.25f
        span <= 6.0f -> 0.5f
        span <= 12f -> 1.0f
        span <= 30f -> 2.0f
        else -> 5.0f
    }
}
