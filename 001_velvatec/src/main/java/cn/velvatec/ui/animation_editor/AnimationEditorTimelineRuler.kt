/*
 * Builds the time ruler's tick list: a step is chosen from the visible span, ticks are walked
 * across the view, and each tick is placed with the shared time-to-x mapping. A label is kept only
 * where it will not crowd the previous one or run off the right edge.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.ceil

/** Time ruler ticks and the choice of which ticks get a label. */
internal object AnimationEditorTimelineRuler {

    private const val MIN_LABEL_GAP = 20
    private const val RIGHT_LABEL_PAD = 4

    fun ticks(
        ruler: Rect,
        rowTrackArea: Rect,
        viewStart: Float,
        viewEnd: Float,
        labelForTime: (Float) -> String,
        labelWidth: (String) -> Int,
    ): List<TimelineRulerTick> {
        val span = (viewEnd - viewStart).coerceAtLeast(0.01f)
        val step = AnimationEditorTimelineScale.niceTickStep(span)
        val ticks = ArrayList<TimelineRulerTick>()
        var lastLabelRight = Int.MIN_VALUE
        // The walk starts at the first multiple of step at or after viewStart, so ticks fall on
        // round times.
        var t = ceil(viewStart / step) * step
        // The small epsilon keeps a tick that lands on viewEnd despite float rounding.
        while (t <= viewEnd + 0.0001f) {
            val x = AnimationEditorTimelineScale.timeToX(rowTrackArea, viewStart, viewEnd, t)
            val text = labelForTime(t)
            val lw = labelWidth(text)
            // For example, with ticks 50 px apart and 40 px labels, the tick after a label sits
            // only 10 px past its right edge, which is not more than 20, so only every other tick
            // is labelled.
            val drawLabel = x > lastLabelRight + MIN_LABEL_GAP &&
                x + lw < ruler.right - RIGHT_LABEL_PAD
            if (drawLabel) lastLabelRight = x + lw
            ticks.add(TimelineRulerTick(time = t, x = x, label = text.takeIf { drawLabel }))
            t += step
        }
        return ticks
    }
}
