/*
 * Lays out the inspector pane as a full-size column holding a scroller that wraps the inspector
 * field panel. It then adds the suggestion overlay passed in by the editor view, which positions
 * its popup against this pane's content box.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import dev.vfyjxf.taffy.style.FlexDirection

class SparkBlendSpaceInspectorView(val suggestionOverlay: UIElement) : View() {
    val inspector: UIElement = sparkPanel("spark-bs-inspector-fields", "spark-authoring-fields", "spark-blend-space-inspector-content")

    init {
        sparkNamed(
            this,
            "spark-bs-inspector-view",
            "spark-authoring-shell",
            "spark-authoring-pane-body",
            "spark-blend-space-pane",
            "spark-blend-space-inspector-pane",
        )
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        addChild(sparkScroller("spark-bs-inspector-scroller", inspector))
        // The overlay is absolutely positioned, so it covers the pane without taking column space.
        addChild(suggestionOverlay)
    }
}
