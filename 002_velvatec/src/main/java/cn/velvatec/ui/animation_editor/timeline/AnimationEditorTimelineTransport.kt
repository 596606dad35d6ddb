/*
 * Lays out the timeline transport buttons in a centered row. controls builds the three-button
 * list, requiredWidth sizes the row, and plan places each button or returns none when the rect is
 * too narrow.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.AnimationEditorPlaybackMode
import cn.velvatec.ui.animation_editor.Rect
import cn.velvatec.ui.animation_editor.aeText

object AnimationEditorTimelineTransport {
    fun plan(
        rect: Rect,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean
    ): TimelineTransportPlan {
        val controls = controls(rect.width, playbackMode, loop)
        val width = requiredWidth(controls.size)
        // A rect narrower than the row drops all buttons rather than shrinking them.
        if (width > rect.width) return TimelineTransportPlan(rect, emptyList())
        val startX = rect.x + ((rect.width - width).coerceAtLeast(0) / 2)
        return TimelineTransportPlan(
            rect,
            controls.mapIndexed { index, control ->
                TimelineTransportButton(
                    control.action,
                    Rect(startX + index * 26, rect.y, 24, 12),
                    control.label,
                    control.tooltip,
                    control.enabled
                )
            }
        )
    }

    /**
     * Three buttons need 3*24 + 2*2 = 76 px, and zero buttons need 0.
     */
    fun requiredWidth(buttonCount: Int): Int = buttonCount * 24 + (buttonCount - 1).coerceAtLeast(0) * 2

    fun controls(
        width: Int,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean
    ): List<TimelineTransportButtonSpec> {
        return listOf(
            TimelineTransportButtonSpec(
                TimelineTransportAction.JUMP_START,
                "|◀",
                aeText("transport.jump_start")
            ),
            TimelineTransportButtonSpec(
                TimelineTransportAction.FORWARD,
                if (playbackMode == AnimationEditorPlaybackMode.FORWARD) "||" else "▶",
                aeText("transport.forward")
            ),
            TimelineTransportButtonSpec(
                TimelineTransportAction.JUMP_END,
                "▶|",
                aeText("transport.jump_end")
            )
        )
    }
}
