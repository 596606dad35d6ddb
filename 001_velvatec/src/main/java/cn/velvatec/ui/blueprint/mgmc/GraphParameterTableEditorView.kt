/*
 * Declares the editor's fixed widgets as public fields, each with an id and style classes. It then
 * assembles them in a column of title, header row, scrolling row list, error label and footer. The
 * screen fills in the texts and repopulates rowList. createUi wraps the view together with the two
 * style sheets whose classes these elements use.
 */
package cn.velvatec.ui.blueprint.mgmc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import dev.vfyjxf.taffy.style.FlexDirection

class GraphParameterTableEditorView : View() {
    val title: Label = label("mgmc-graph-parameter-title", "mgmc-parameter-title")
    val nameHeader: Label = label("mgmc-graph-parameter-header-name", "mgmc-parameter-header", "mgmc-parameter-name")
    val typeHeader: Label = label("mgmc-graph-parameter-header-type", "mgmc-parameter-header", "mgmc-parameter-type")
    val valueHeader: Label = label("mgmc-graph-parameter-header-value", "mgmc-parameter-header", "mgmc-parameter-value")
    val actionsHeader: Label = label("mgmc-graph-parameter-header-actions", "mgmc-parameter-header", "mgmc-parameter-actions")
    val rowList: UIElement = element("mgmc-graph-parameter-list", "mgmc-parameter-list")
    /**
     * rowList must be declared above this line, because the scroller wraps it during field
     * initialization.
     */
    val scroller: ScrollerView = verticalScroller("mgmc-graph-parameter-scroller", rowList)
    val error: Label = label("mgmc-graph-parameter-error", "mgmc-parameter-error")
    val count: Label = label("mgmc-graph-parameter-count", "mgmc-parameter-count")
    val add: Button = button("mgmc-graph-parameter-add", "mgmc-parameter-action", "mgmc-parameter-primary")
    val save: Button = button("mgmc-graph-parameter-save", "mgmc-parameter-action", "mgmc-parameter-primary")
    val cancel: Button = button("mgmc-graph-parameter-cancel", "mgmc-parameter-action")

    init {
        named("mgmc-graph-parameter-root", "mgmc-parameter-shell", "__editor__")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // Row elements added later by the screen stack vertically inside this list, each stretched
        // to full width.
        rowList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The header labels sit in one row, and their name, type, value and actions classes are
        // also used by the row cells the screen builds.
        val headers = element(null, "mgmc-parameter-header-row").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(nameHeader)
            addChild(typeHeader)
            addChild(valueHeader)
            addChild(actionsHeader)
        }
        val footer = element(null, "mgmc-parameter-footer").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(add)
            addChild(count)
            addChild(save)
            addChild(cancel)
        }
        addChild(element(null, "mgmc-parameter-panel").apply {
            // flex(1f) lets the panel take the height left in the full-height root column.
            layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
            addChild(title)
            addChild(headers)
            addChild(scroller)
            addChild(error)
            addChild(footer)
        })
    }

    /**
     * Each call creates a new UI around this same view instance.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, MGMC_PARAMETER_LSS)
}
