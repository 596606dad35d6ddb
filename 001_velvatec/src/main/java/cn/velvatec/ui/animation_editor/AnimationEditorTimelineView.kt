/*
 * Builds the timeline pane as a full-size column: a host element on top, and a footer row holding
 * a status label. The host gets flex 1 with a minimum height of 0, so it takes all height the
 * footer leaves and can shrink below its content size instead of pushing the footer out.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

class AnimationEditorTimelineView : View() {
    val timelineHost: UIElement = element("animation-editor-timeline-host", "animation-editor-timeline-host")
    @Suppress("unused") val status: Label = label(
        "animation-editor-status",
        "screen.dbe_npc.animation_editor.title",
        "animation-editor-status",
    )

    init {
        named("animation-editor-timeline-view", "animation-editor-editor-pane")
        layout {
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        timelineHost.layout {
            it.widthPercent(100f)
                .flex(1f)
                .minHeight(0f)
        }
        // Overflow is switched off on the host, so whatever content is placed in it is bounded by
        // its flex-assigned size.
        timelineHost.setOverflowVisible(false)
        addChild(timelineHost)
        // The footer is added after the host, so it sits at the bottom of the column.
        addChild(element("animation-editor-footer", "animation-editor-footer").apply {
            layout {
                it.widthPercent(100f)
                    .flexDirection(FlexDirection.ROW)
            }
            addChild(status)
        })
    }
}
