/*
 * Builds the inspector panel's element tree once at construction: a row holding the details tab,
 * the preview tab and the close button, stacked above a vertical scroller that wraps the content
 * column. The buttons, content and scroller are public properties, so outside code can attach
 * handlers and fill the content. The details tab starts with the extra "selected" style class.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import dev.vfyjxf.taffy.style.FlexDirection

class AnimationEditorInspectorView : View() {
    val inspectorDetailsTab: Button = button("animation-editor-inspector-details", "screen.dbe_npc.animation_editor.right_tab.details", "animation-editor-tab", "selected")
    val inspectorPreviewTab: Button = button("animation-editor-inspector-preview", "screen.dbe_npc.animation_editor.right_tab.preview", "animation-editor-tab")
    val inspectorClose: Button = button("animation-editor-inspector-close", "screen.dbe_npc.animation_editor.bbs.details.close", "animation-editor-panel-close")
    val inspectorContent: UIElement = element("animation-editor-inspector-content", "animation-editor-inspector-content")
    /**
     * This must follow inspectorContent, because Kotlin runs property initializers in declaration
     * order, and moving it earlier would hand the scroller an uninitialized content element.
     */
    val inspectorScroller: ScrollerView = verticalScroller("animation-editor-inspector-scroller", inspectorContent, "animation-editor-scroller")

    init {
        named("animation-editor-inspector-view", "animation-editor-editor-pane", "animation-editor-inspector-pane")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // No height percentage is set, so the content's height follows its children instead of the
        // scroller's viewport.
        inspectorContent.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val inspector = element("animation-editor-inspector", "animation-editor-panel", "animation-editor-inspector-panel")
        inspector.layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        val tabs = element("animation-editor-inspector-tabs", "animation-editor-tabs").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(inspectorDetailsTab)
            addChild(inspectorPreviewTab)
            addChild(inspectorClose)
        }
        inspector.addChild(tabs)
        // Adding the tabs first keeps them above the scroller in the column.
        inspector.addChild(inspectorScroller)
        addChild(inspector)
    }
}
