/*
 * Lays out the state machine view as a full-size column: one toolbar row above the canvas. Left to
 * right, the row holds back, title, reset view, auto layout, undo, redo, save and a guide button.
 * The buttons, title and canvas are public fields for other code to wire up. The canvas is the
 * same element type the blend-space view uses.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.documentation.PlayerGuide
import com.lowdragmc.lowdraglib2.editor.ui.View
import dev.vfyjxf.taffy.style.FlexDirection

class SparkStateMachineCanvasView : View() {
  val back = sparkButton("spark-sm-back", "spark-authoring-toolbar-button")
  val resetView = sparkButton("spark-sm-reset-view", "spark-authoring-toolbar-button")
  val autoLayout = sparkButton("spark-sm-auto-layout", "spark-authoring-toolbar-button")
  val undo = sparkButton("spark-sm-undo", "spark-authoring-toolbar-button")
  val redo = sparkButton("spark-sm-redo", "spark-authoring-toolbar-button")
  val save = sparkButton("spark-sm-save", "spark-authoring-toolbar-button")
  val title = sparkLabel("spark-sm-title", "spark-authoring-title")
  /**
   * The cast returns the same instance sparkNamed received, typed as the canvas element.
   */
  val canvas = sparkNamed(SparkAuthoringCanvasElement(), "spark-sm-canvas") as SparkAuthoringCanvasElement

  init {
    sparkNamed(this, "spark-sm-canvas-view", "spark-authoring-shell", "spark-authoring-main")
    layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
    val toolbar = sparkPanel("spark-sm-toolbar", "spark-authoring-toolbar", "spark-sm-toolbar")
    toolbar.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
    // flex 1 with minWidth 0 lets the title take spare row width and shrink below its text width.
    // Hidden overflow then clips long titles instead of pushing the buttons out.
    title.layout { it.flex(1f).minWidth(0f).height(20f) }
    title.setOverflowVisible(false)
    // The order of the addChild calls sets the left-to-right order in the row.
    toolbar.addChild(back); toolbar.addChild(title); toolbar.addChild(resetView)
    toolbar.addChild(autoLayout); toolbar.addChild(undo); toolbar.addChild(redo); toolbar.addChild(save)
    // The guide button shares the "animation-graph" key with the blend-space view, labelled 状态机
    // here.
    toolbar.addChild(PlayerGuide.button("spark-sm-guide", { "animation-graph" }, "状态机"))
    addChild(toolbar); addChild(canvas)
  }
}
