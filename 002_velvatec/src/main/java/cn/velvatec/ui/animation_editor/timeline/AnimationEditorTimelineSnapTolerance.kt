/*
 * Converts a snap distance in pixels into timeline time for the current view: a view from 0 to 2
 * across 400 px with 8 px gives 0.04.
 */
package cn.velvatec.ui.animation_editor
object AnimationEditorTimelineSnapTolerance {
    private const val DEFAULT_TOLERANCE_PIXELS = 8f

    fun toleranceSeconds(
        viewStart: Float,
        viewEnd: Float,
        trackWidth: Int,
        tolerancePixels: Float = DEFAULT_TOLERANCE_PIXELS
    ): Float {
        // Unusable width or bounds fall back to 0.05, and a non-finite tolerance falls back to 8
        // px.
        if (trackWidth <= 0 || !viewStart.isFinite() || !viewEnd.isFinite()) return 0.05f
        val span = (viewEnd - viewStart).coerceAtLeast(0f)
        return span * tolerancePixels.takeIf { it.isFinite() }?.coerceAtLeast(0f)
            .let { it ?: DEFAULT_TOLERANCE_PIXELS } / trackWidth
    }
}
