/*
 * Builds the side pane of the state machine editor. A title label sits above an empty fields
 * container, and both are inside a column panel that goes through sparkScroller before it is
 * attached. The title and container are exposed so callers can fill the inspector.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

class SparkStateMachineDetailsView : View() {
    val inspectorTitle: Label = sparkLabel("spark-sm-inspector-title", "spark-authoring-pane-title")
    val inspector: UIElement = sparkPanel("spark-sm-inspector-fields", "spark-authoring-fields")

    init {
        sparkNamed("spark-sm-details-view", "spark-authoring-shell", "spark-authoring-sidebar", "spark-authoring-pane-body")
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        val content = sparkPanel("spark-sm-sidebar-content", "spark-authoring-sidebar-content").apply {
            layout {
                it.widthPercent(100f)
                it.flexDirection(FlexDirection.COLUMN)
            }
        }
        // The title is added first so it sits above the fields.
        content.addChild(inspectorTitle)
        content.addChild(inspector)
        addChild(sparkScroller("spark-sm-sidebar-scroller", content))
    }
}
