/*
 * Builds the inspector side pane of the animation editor as a fixed element tree: a full-size
 * column panel with a row of Details, Preview and Close buttons above a vertical scroller that
 * wraps the content element. The buttons and content are public fields so other code can attach
 * handlers and fill the content; this class wires no behaviour itself.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import dev.vfyjxf.taffy.style.FlexDirection

class AnimationEditorInspectorView : View() {
    /**
     * This tab has the selected class from the start, so Details is the tab that looks active when
     * the pane is built.
     */
    val inspectorDetailsTab: Button = button("animation-editor-inspector-details", "screen.dbe_npc.animation_editor.right_tab.details", classes = arrayOf("animation-editor-tab", "selected"))
    val inspectorPreviewTab: Button = button("animation-editor-inspector-preview", "screen.dbe_npc.animation_editor.right_tab.preview", classes = arrayOf("animation-editor-tab"))
    val inspectorClose: Button = button("animation-editor-inspector-close", "screen.dbe_npc.animation_editor.bbs.details.close", classes = arrayOf("animation-editor-panel-close"))
    val inspectorContent: UIElement = element("animation-editor-inspector-content", "animation-editor-inspector-content")
    /**
     * inspectorContent must already exist here because the scroller takes it as its child; the
     * content is not added to the tree anywhere else in this class.
     */
    val inspectorScroller: ScrollerView = verticalScroller("animation-editor-inspector-scroller", inspectorContent, classes = arrayOf("animation-editor-scroller"))

    init {
        named("animation-editor-inspector-view", "animation-editor-editor-pane", "animation-editor-inspector-pane")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        inspectorContent.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        element("animation-editor-inspector", "animation-editor-panel", "animation-editor-inspector-panel").apply {
            layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            addChild(element("animation-editor-inspector-tabs", "animation-editor-tabs").apply {
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                addChild(inspectorDetailsTab)
                addChild(inspectorPreviewTab)
                addChild(inspectorClose)
            })
            addChild(inspectorScroller)
            // Inside apply, this is the panel, so the qualified this attaches the finished panel
            // to the view itself.
            this@AnimationEditorInspectorView.addChild(this)
        }
    }
}
