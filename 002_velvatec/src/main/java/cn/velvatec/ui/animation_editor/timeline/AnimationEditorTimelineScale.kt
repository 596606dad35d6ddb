/*
 * Converts between timeline time and pixel x inside a rect, both for a zoomed view window and for
 * the whole animation length, and picks tick steps in frames and in time.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect
import kotlin.math.ceil
import kotlin.math.roundToInt

object AnimationEditorTimelineScale {
    /**
     * Rounds the frames per tick needed to keep ticks at least minimumSpacing px apart up to 1, 2
     * or 5 times a power of ten: 300 frames over 200 px allows 50 ticks, which gives raw step 6,
     * power 10 and result 10.
     */
    fun frameTickStep(frameCount: Int, pixelWidth: Int, minimumSpacing: Int = 4): Int {
        val maxTicks = (pixelWidth / minimumSpacing.coerceAtLeast(1)).coerceAtLeast(1)
        val rawStep = ceil(frameCount.toDouble() / maxTicks).toInt().coerceAtLeast(1)
        var power = 1
        val cap = rawStep
        while (cap > power * 5) power *= 10
        return when {
            rawStep <= power -> power
            rawStep <= power * 2 -> power * 2
            rawStep <= power * 5 -> power * 5
            else -> power * 10
        }
    }

    fun timeToX(rect: Rect, viewStart: Float, viewEnd: Float, time: Float): Int {
        // The 0.01 floor avoids dividing by zero when the view collapses, and the clamp pins times
        // outside the view to the rect's edges.
        val span = (viewEnd - viewStart).coerceAtLeast(0.01f)
        val fraction = ((time - viewStart) / span).coerceIn(0f, 1f)
        return rect.x + (rect.width * fraction).roundToInt()
    }

    fun rawTimeAt(rect: Rect, viewStart: Float, viewEnd: Float, mouseX: Double): Float {
        // Inverse of timeToX, with x clamped to the rect so the result stays inside the view.
        val fraction = ((mouseX - rect.x) / rect.width).toFloat().coerceIn(0f, 1f)
        return viewStart + (viewEnd - viewStart) * fraction
    }

    fun rangeTimeToX(rect: Rect, animationLength: Float, time: Float): Int {
        val length = animationLength.coerceAtLeast(0f)
        // A zero or negative length maps every time to rect.x.
        val fraction = if (length <= 0.0f) 0.0f else (time / length).coerceIn(0f, 1f)
        return rect.x + (rect.width * fraction).roundToInt()
    }

    fun niceTickStep(span: Float): Float = when {
        span <= 0.5f -> 0.05f
        span <= 1f -> 0.1f
        span <= 3f -> 0.25f
        span <= 6f -> 0.5f
        span <= 12f -> 1f
        span <= 30f -> 2f
        else -> 5f
    }
}
