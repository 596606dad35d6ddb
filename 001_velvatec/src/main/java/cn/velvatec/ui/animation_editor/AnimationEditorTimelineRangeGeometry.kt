/*
 * Sizes and places a scrollbar thumb in proportion to the visible time window, with a minimum
 * width of 14 px.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.roundToInt

object AnimationEditorTimelineRangeGeometry {
    fun scrollThumb(bar: Rect, extent: Float, viewStart: Float, viewEnd: Float): Rect {
        if (extent <= 0f || bar.width <= 1) return bar
        val visibleDuration = (viewEnd - viewStart).coerceIn(0f, extent)
        val thumbWidth = (bar.width * (visibleDuration / extent)).roundToInt().coerceIn(14.coerceAtMost(bar.width), bar.width)
        val travel = (bar.width - thumbWidth).coerceAtLeast(0)
        val scrollableDuration = (extent - visibleDuration).coerceAtLeast(0f)
        // For example, bar 200 wide, extent 10, view 2..4: thumb 40, travel 160, ratio 2/8, so the
        // thumb starts 40 px in.
        val ratio = if (scrollableDuration <= 0f) 0f else (viewStart / scrollableDuration).coerceIn(0f, 1f)
        return Rect(bar.x + (travel * ratio).roundToInt(), bar.y, thumbWidth, bar.height)
    }
}
