/*
 * Arranges the widget tree for the damaged animation parameter editor as a full-size column: a
 * title, a header row, the scrolling row list and a footer of buttons. The fields are built with
 * the View helpers and exposed, so the owning screen sets their texts and handlers and fills
 * rowList. This class only positions them. createUi wraps the tree with two style sheets.
 */
package cn.velvatec.ui.blueprint.mgmc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import dev.vfyjxf.taffy.style.FlexDirection

class DamagedAnimationParameterListEditorView : View() {
    val title: Label = label("mgmc-damaged-parameter-title", "mgmc-parameter-title")
    val nameHeader: Label = label(
        "mgmc-damaged-parameter-header-name",
        "mgmc-parameter-header",
        "mgmc-damaged-name",
    )
    val actionsHeader: Label = label(
        "mgmc-damaged-parameter-header-actions",
        "mgmc-parameter-header",
        "mgmc-damaged-actions",
    )
    val rowList: UIElement = element("mgmc-damaged-parameter-list", "mgmc-parameter-list")
    /**
     * rowList is passed into this scroller, and only the scroller is added to the panel, so rows
     * appear inside it.
     */
    val scroller: ScrollerView = verticalScroller("mgmc-damaged-parameter-scroller", rowList)
    val count: Label = label("mgmc-damaged-parameter-count", "mgmc-parameter-count")
    val add: Button = button(
        "mgmc-damaged-parameter-add",
        "mgmc-parameter-action",
        "mgmc-parameter-primary",
    )
    val save: Button = button(
        "mgmc-damaged-parameter-save",
        "mgmc-parameter-action",
        "mgmc-parameter-primary",
    )
    val cancel: Button = button("mgmc-damaged-parameter-cancel", "mgmc-parameter-action")

    init {
        // The root gets its own id plus the shared shell and editor classes.
        named("mgmc-damaged-parameter-root", "mgmc-parameter-shell", "__editor__")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        rowList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The header columns line up with the row fields through the shared mgmc-damaged-name and
        // mgmc-damaged-actions classes.
        val header = element(classes = *arrayOf("mgmc-parameter-header-row")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(nameHeader)
            addChild(actionsHeader)
        }
        // The footer runs left to right as Add, count, Save, Cancel.
        val footer = element(classes = *arrayOf("mgmc-parameter-footer")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(add)
            addChild(count)
            addChild(save)
            addChild(cancel)
        }
        val panel = element(classes = *arrayOf("mgmc-parameter-panel")).apply {
            // flex(1f) lets the panel take the remaining height of the root.
            layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
            addChild(title)
            addChild(header)
            addChild(scroller)
            addChild(footer)
        }
        addChild(panel)
    }

    /**
     * This view is the UI root, which is what the screen casts rootElement back to.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, MGMC_PARAMETER_LSS)
}
