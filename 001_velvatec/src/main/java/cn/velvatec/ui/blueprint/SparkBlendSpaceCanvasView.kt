/*
 * Builds the blend space authoring layout as a column. A toolbar row of title, context and status
 * labels, then the apply and apply-return buttons, sits above a canvas element. The widgets are
 * public fields so other code can fill in the text, wire the buttons and attach a canvas host.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

internal class SparkBlendSpaceCanvasView : View() {
    val apply: Button = sparkButton(
        "spark-bs-apply",
        "spark-authoring-toolbar-button",
        "spark-bs-apply-button",
    )
    val applyReturn: Button = sparkButton(
        "spark-bs-apply-return",
        "spark-authoring-toolbar-button",
        "spark-bs-apply-return-button",
    )
    val title: Label = sparkLabel("spark-bs-title", "spark-authoring-title", "spark-bs-header-title")
    val context: Label = sparkLabel("spark-bs-context", "spark-authoring-context", "spark-bs-header-context")
    val status: Label = sparkLabel("spark-bs-status", "spark-authoring-status", "spark-bs-header-status")
    /**
     * Created without a host, the canvas shows its placeholder until a host is attached.
     */
    val canvas: SparkAuthoringCanvasElement = sparkNamed(
        SparkAuthoringCanvasElement(),
        "spark-bs-canvas",
    )

    init {
        sparkNamed(
            this,
            "spark-bs-canvas-view",
            "spark-authoring-shell",
            "spark-blend-space-root",
        )
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val toolbar = sparkPanel("spark-bs-toolbar", "spark-authoring-toolbar", "spark-bs-toolbar")
        toolbar.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        // The order of addChild calls sets the left-to-right order in the row toolbar.
        toolbar.addChild(title)
        toolbar.addChild(context)
        toolbar.addChild(status)
        toolbar.addChild(apply)
        toolbar.addChild(applyReturn)
        // Adding the toolbar first keeps it on top, and the canvas's flex of 1 then takes the
        // remaining height.
        addChild(toolbar)
        addChild(canvas)
    }
}
