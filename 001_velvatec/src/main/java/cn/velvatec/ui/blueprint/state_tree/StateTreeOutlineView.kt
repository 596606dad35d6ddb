/*
 * Builds the state tree editor sidebar as a full-size column: a title, then a scroller wrapping
 * one column that holds the outline content, a divider, the inspector title and the inspector
 * content. The four public elements are created empty here, so other code fills them.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

class StateTreeOutlineView : View() {
    val title: Label = stateTreeLabel("state-tree-sidebar-title", "state-tree-panel-title")
    val content: UIElement = stateTreePanel("state-tree-outline-content", "state-tree-outline-content")
    val inspectorTitle: Label = stateTreeLabel("state-tree-inspector-title", "state-tree-panel-title")
    val inspectorContent: UIElement = stateTreePanel("state-tree-inspector-content", "state-tree-inspector-content")

    init {
        stateTreeNamed(this, "state-tree-outline-view", "state-tree-editor-pane", "state-tree-panel")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        content.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        inspectorContent.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }

        addChild(title)
        // Outline and inspector share one scrolled column, so they scroll together rather than
        // separately.
        val sidebar = stateTreePanel("state-tree-sidebar-content", "state-tree-sidebar-content").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
            addChild(content)
            addChild(stateTreePanel("state-tree-outline-inspector-divider", "state-tree-inspector-divider"))
            addChild(inspectorTitle)
            addChild(inspectorContent)
        }
        // Only the title sits outside the scroller and stays fixed while the rest scrolls.
        addChild(stateTreeScroller("state-tree-sidebar-scroller", sidebar))
    }
}
