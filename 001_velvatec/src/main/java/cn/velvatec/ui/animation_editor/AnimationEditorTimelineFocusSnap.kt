/*
 * Converts a pixel snap radius into seconds for the visible time span, then moves a raw time onto
 * the nearest finite focus time when it lies within that tolerance. Non-finite inputs fall back to
 * defaults or pass through unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.abs

object AnimationEditorTimelineFocusSnap {
    private const val DEFAULT_TOLERANCE_SECONDS = 0.05f
    private const val DEFAULT_TOLERANCE_PIXELS = 8f

    fun toleranceSeconds(
        viewStart: Float,
        viewEnd: Float,
        trackWidth: Int,
        tolerancePixels: Float = DEFAULT_TOLERANCE_PIXELS,
    ): Float {
        if (!viewStart.isFinite() || !viewEnd.isFinite() || trackWidth <= 0) {
            return DEFAULT_TOLERANCE_SECONDS
        }
        val span = (viewEnd - viewStart).coerceAtLeast(0f)
        val finitePixels = if (tolerancePixels.isFinite()) tolerancePixels.coerceAtLeast(0f) else DEFAULT_TOLERANCE_PIXELS
        // Example: a 10-second view over a 400 px track with an 8 px tolerance gives 10 * 8 / 400
        // = 0.2 seconds.
        return span * finitePixels / trackWidth
    }

    fun snap(
        rawTime: Float,
        focusTimes: Iterable<Float>,
        toleranceSeconds: Float = DEFAULT_TOLERANCE_SECONDS,
    ): Float {
        if (!rawTime.isFinite()) {
            return rawTime
        }
        val tolerance = if (toleranceSeconds.isFinite()) toleranceSeconds.coerceAtLeast(0f) else 0f
        val focus = focusTimes
            .asSequence()
            .filter { it.isFinite() }
            .minByOrNull { abs(it - rawTime) }
            ?: return rawTime
        return if (abs(focus - rawTime) <= tolerance) focus else rawTime
    }
}
