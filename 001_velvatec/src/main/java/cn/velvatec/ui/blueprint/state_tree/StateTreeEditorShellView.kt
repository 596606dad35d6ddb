/*
 * Builds the style sheets and element helpers used to assemble the state-tree editor's UI.
 * stateTreeEditorUi binds a root element to four sheets in a fixed order: MODERN_LSS, the spark
 * editor sheet, STATE_TREE_LSS and the spark dialog sheet. stateTreeNamed tags an element with an
 * optional id and style classes, and the panel, label, button and scroller factories all build on
 * it.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import net.minecraft.resources.ResourceLocation

private val SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
private val SPARK_DIALOG_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

fun stateTreeEditorUi(root: UIElement): UI = UI.of(
    root,
    MODERN_LSS,
    SPARK_LSS,
    STATE_TREE_LSS,
    SPARK_DIALOG_LSS,
)

/**
 * A null id leaves the element's id unchanged, and classes are added in the order given. The same
 * instance is returned, so calls can be chained.
 */
internal fun <T : UIElement> stateTreeNamed(element: T, id: String? = null, vararg classes: String): T {
    id?.let(element::`setId`)
    classes.forEach(element::`addClass`)
    return element
}

internal fun stateTreePanel(id: String?, vararg classes: String): UIElement =
    stateTreeNamed(UIElement(), id, *classes)

internal fun stateTreeLabel(id: String?, vararg classes: String): Label =
    stateTreeNamed(Label(), id, *classes)

internal fun stateTreeButton(id: String?, vararg classes: String): Button =
    stateTreeNamed(Button(), id, *classes)

internal fun stateTreeScroller(id: String?, content: UIElement): ScrollerView {
    val scroller = stateTreeNamed(ScrollerView(), id, "state-tree-scroller")
    // Full width with flex 1 makes the scroller fill the space its parent leaves free.
    scroller.`layout`{ layout -> layout.`widthPercent`(100F).`flex`(1F) }
    scroller.`scrollerStyle`{ style ->
        style
            .`mode`(ScrollerMode.VERTICAL)
            .`verticalScrollDisplay`(ScrollDisplay.AUTO)
            .`horizontalScrollDisplay`(ScrollDisplay.NEVER)
    }
    // Content goes into the scroll view's own container rather than becoming a direct child, which
    // is what lets it scroll.
    scroller.`addScrollViewChild`(content)
    return scroller
}
