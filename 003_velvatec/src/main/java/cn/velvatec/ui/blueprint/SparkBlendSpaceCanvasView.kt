/*
 * Lays out the blend-space view as a full-size column: a toolbar above a canvas. The toolbar holds
 * two rows. The heading row has the title and context labels. The actions row has the status
 * label, the apply button, a guide button and the apply-and-return button. The buttons, labels and
 * canvas are public fields so other code can fill and wire them.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.documentation.PlayerGuide
import com.lowdragmc.lowdraglib2.editor.ui.View
import dev.vfyjxf.taffy.style.FlexDirection

class SparkBlendSpaceCanvasView : View() {
  val apply = sparkButton("spark-bs-apply", "spark-authoring-toolbar-button", "spark-bs-apply-button")
  val applyReturn = sparkButton(
    "spark-bs-apply-return",
    "spark-authoring-toolbar-button",
    "spark-bs-apply-return-button",
  )
  val title =
    sparkLabel("spark-bs-title", "spark-authoring-title", "spark-bs-header-title")
  val context = sparkLabel(
    "spark-bs-context",
    "spark-authoring-context",
    "spark-bs-header-context",
  )
  val status = sparkLabel(
    "spark-bs-status",
    "spark-authoring-status",
    "spark-bs-header-status",
  )
  /**
   * sparkNamed returns a wider type, so the same canvas instance is cast back to reach its canvas
   * API.
   */
  val canvas =
    sparkNamed(SparkAuthoringCanvasElement(), "spark-bs-canvas") as SparkAuthoringCanvasElement

  init {
    // The view itself is named and classed so stylesheets can target the root.
    sparkNamed(this, "spark-bs-canvas-view", "spark-authoring-shell", "spark-blend-space-root")
    layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
    val toolbar =
      sparkPanel("spark-bs-toolbar", "spark-authoring-toolbar", "spark-bs-toolbar")
    // The toolbar stacks its rows vertically, so heading and actions each take a full line.
    toolbar.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
    val heading =
      sparkPanel("spark-bs-heading", "spark-bs-toolbar-row")
    heading.addChild(title)
    heading.addChild(context)
    toolbar.addChild(heading)
    val actions =
      sparkPanel("spark-bs-actions", "spark-bs-toolbar-row")
    actions.addChild(status)
    actions.addChild(apply)
    // The guide uses the same "animation-graph" key as the state machine view; only its label
    // differs.
    actions.addChild(
      PlayerGuide.button("spark-bs-guide", { "animation-graph" }, "混合空间")
    )
    actions.addChild(applyReturn)
    toolbar.addChild(actions)
    // The toolbar is added before the canvas, so it sits above it in the column.
    addChild(toolbar)
    addChild(canvas)
  }
}
