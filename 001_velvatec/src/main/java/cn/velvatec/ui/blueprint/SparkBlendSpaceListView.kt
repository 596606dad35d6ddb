/*
 * Builds the blend-space list pane as a full-size column of three parts. At the top is a
 * fixed-height header with a translated title, in the middle is a scroller wrapping the
 * blendSpaces panel, and at the bottom is an action strip stacking the add and delete buttons. The
 * buttons and list panel are public fields so that the editor view can re-expose them. This view
 * only creates and lays them out and attaches no click handlers or list content itself.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

class SparkBlendSpaceListView : View() {
    val addBlendSpace: Button = sparkButton("spark-bs-add", "spark-authoring-toolbar-button", "primary")
    val deleteBlendSpace: Button = sparkButton("spark-bs-delete", "spark-authoring-toolbar-button", "danger")
    val blendSpaces: UIElement = sparkPanel("spark-bs-list", "spark-authoring-list", "spark-blend-space-list-content")

    init {
        sparkNamed(
            this,
            "spark-bs-list-view",
            "spark-authoring-shell",
            "spark-authoring-pane-body",
            "spark-blend-space-pane",
            "spark-blend-space-list-pane",
        )
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }

        // The header is a 22 px row whose title takes the free width at 20 px high.
        val header = sparkPanel("spark-bs-list-header", "spark-authoring-pane-header", "spark-blend-space-list-header")
            .layout {
                it.widthPercent(100f)
                it.height(22f)
                it.flexDirection(FlexDirection.ROW)
            }
        header.addChild(
            sparkLabel("spark-bs-list-title", "spark-authoring-pane-title")
                .setText(Component.translatable("screen.dbe_npc.blend_space.asset_title"))
                .layout {
                    it.flex(1f)
                    it.height(20f)
                }
        )

        addChild(header)
        // Children are added in order, so the scroller sits between the header and the action
        // strip.
        addChild(sparkScroller("spark-bs-list-scroller", blendSpaces))
        addChild(
            sparkPanel("spark-bs-list-actions", "spark-authoring-list-actions", "spark-blend-space-list-actions")
                .layout {
                    it.widthPercent(100f)
                    // The 52 px strip stacks the two buttons vertically, with add above delete.
                    it.height(52f)
                    it.flexDirection(FlexDirection.COLUMN)
                }
                .addChild(addBlendSpace)
                .addChild(deleteBlendSpace)
        )
    }
}
