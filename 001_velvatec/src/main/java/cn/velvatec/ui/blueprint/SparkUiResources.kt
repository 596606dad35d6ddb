package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

/** Building blocks shared by the authoring sidebars. */
object SparkUiResources {
    /** A sidebar row: the label on the left, then [control] in the remaining width. */
    fun sidebarPairRow(label: String, control: UIElement): UIElement =
        UIElement().apply {
            addClass("spark-authoring-field-pair")
            layout { it.flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                // The label has a 34% width and a fixed height of 20.
                layout { it.widthPercent(34f).height(20f) }
            })
            // Added after the label, so in the ROW layout it sits to the label's right.
            addChild(control)
        }
}
