/*
 * Splits a viewport into an inset content area, a 12-pixel toolbar and a stage below it, with an
 * optional scrub gauge.
 */
package cn.velvatec.ui.animation_editor

object AnimationEditorViewportLayout {
    fun compute(viewportRect: Rect): ViewportGeometry {
        val content = AnimationEditorLayoutEngine.documentContentRect(viewportRect)
        val toolbar = Rect(content.x + 8, content.y + 5, (content.width - 16).coerceAtLeast(1), 12)
        val stage = stageRect(content)
        return ViewportGeometry(
            viewportRect = viewportRect,
            contentRect = content,
            toolbarRect = toolbar,
            stageRect = stage,
            lightPadRect = null,
            scrubGaugeRect = null,
        )
    }

    /**
     * With a content height of 100, the stage starts 23 below the content top and is 69 tall;
     * sizes never fall below 1.
     */
    private fun stageRect(content: Rect): Rect =
        Rect(content.x + 8, content.y + 23, (content.width - 16).coerceAtLeast(1), (content.height - 31).coerceAtLeast(1))

    /**
     * Stages too small for the 24-pixel side margins get no gauge.
     */
    fun scrubGaugeRect(stage: Rect): Rect? =
        if (stage.width < 56 || stage.height < 26) {
            null
        } else {
            Rect(stage.x + 24, stage.bottom - 11, stage.width - 48, 5)
        }

    /**
     * Extends the hit area 5 pixels above and below the thin gauge.
     */
    fun scrubHitRect(gauge: Rect): Rect =
        Rect(gauge.x, gauge.y - 5, gauge.width, gauge.height + 10)
}
