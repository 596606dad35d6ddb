/*
 * Lays out the state machine editor's main pane as a column, with a toolbar row on top and the
 * authoring canvas below it. The controls are public properties so other code can reach them. The
 * init block only arranges the controls.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

class SparkStateMachineCanvasView : View() {
    val back: Button = sparkButton("spark-sm-back", "spark-authoring-toolbar-button")
    val resetView: Button = sparkButton("spark-sm-reset-view", "spark-authoring-toolbar-button")
    val autoLayout: Button = sparkButton("spark-sm-auto-layout", "spark-authoring-toolbar-button")
    val undo: Button = sparkButton("spark-sm-undo", "spark-authoring-toolbar-button")
    val redo: Button = sparkButton("spark-sm-redo", "spark-authoring-toolbar-button")
    val save: Button = sparkButton("spark-sm-save", "spark-authoring-toolbar-button")
    val title: Label = sparkLabel("spark-sm-title", "spark-authoring-title")
    val canvas: SparkAuthoringCanvasElement = SparkAuthoringCanvasElement().sparkNamed("spark-sm-canvas") as SparkAuthoringCanvasElement

    /**
     * Property initialisers above run before this block, so each control already exists when it is
     * added.
     */
    init {
        sparkNamed("spark-sm-canvas-view", "spark-authoring-shell", "spark-authoring-main")
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        val toolbar = sparkPanel("spark-sm-toolbar", "spark-authoring-toolbar", "spark-sm-toolbar").apply {
            layout {
                it.widthPercent(100f)
                it.flexDirection(FlexDirection.ROW)
            }
        }
        // flex 1 with minWidth 0 lets the title take the spare row width and shrink below its text
        // width, so the buttons keep their room. Hidden overflow clips any text that does not fit.
        title.layout {
            it.flex(1f)
            it.minWidth(0f)
            it.height(20f)
        }
        title.setOverflowVisible(false)
        // Insertion order is the visual order: back on the left, then the title, then the action
        // buttons.
        toolbar.addChild(back)
        toolbar.addChild(title)
        toolbar.addChild(resetView)
        toolbar.addChild(autoLayout)
        toolbar.addChild(undo)
        toolbar.addChild(redo)
        toolbar.addChild(save)
        // The toolbar is added before the canvas, so the column puts the canvas under the toolbar.
        addChild(toolbar)
        addChild(canvas)
    }
}
