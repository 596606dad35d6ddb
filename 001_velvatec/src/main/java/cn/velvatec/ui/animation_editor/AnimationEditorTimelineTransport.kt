/*
 * Lays out the centred row of transport buttons above the timeline. controls gives the button
 * specs in order, requiredWidth gives their total width, and plan places fixed-size buttons, or
 * none at all when the row does not fit.
 */
package cn.velvatec.ui.animation_editor

internal object AnimationEditorTimelineTransport {

    fun plan(
        rect: Rect,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean,
    ): TimelineTransportPlan {
        val specs = controls(rect.width, playbackMode, loop)
        val requiredW = requiredWidth(specs.size)
        if (requiredW > rect.width) {
            // Rather than clipping or shrinking, the whole row is dropped, so callers get an empty
            // button list.
            return TimelineTransportPlan(rect, emptyList())
        }
        val startX = rect.x + ((rect.width - requiredW) / 2).coerceAtLeast(0)
        val buttons = specs.mapIndexed { index, spec ->
            TimelineTransportButton(
                action = spec.action,
                rect = Rect(startX + index * 26, rect.y, 24, 12),
                label = spec.label,
                tooltip = spec.tooltip,
                enabled = spec.enabled,
            )
        }
        return TimelineTransportPlan(rect, buttons)
    }

    /**
     * For example, three buttons need 3 × 24 + 2 × 2 = 76 px; zero buttons need 0.
     */
    fun requiredWidth(buttonCount: Int): Int = buttonCount * 24 + (buttonCount - 1).coerceAtLeast(0) * 2

    fun controls(
        width: Int,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean,
    ): List<TimelineTransportButtonSpec> {
        val forward = TimelineTransportButtonSpec(
            TimelineTransportAction.FORWARD,
            if (playbackMode == AnimationEditorPlaybackMode.FORWARD) "||" else "▶",
            aeText("transport.forward"),
        )
        return listOf(
            TimelineTransportButtonSpec(TimelineTransportAction.JUMP_START, "|◀", aeText("transport.jump_start")),
            forward,
            TimelineTransportButtonSpec(TimelineTransportAction.JUMP_END, "▶|", aeText("transport.jump_end")),
        )
    }
}
