/*
 * Builds the copy-wand editor as a fixed widget tree. A top bar holds the brand, title, context
 * and close button. Below it, a horizontal split shows the scrolling template list on the left,
 * and the template id field, status text and save, load and delete buttons on the right. The
 * widgets are public vals so other code can set their text and attach handlers, since this class
 * wires no behaviour. Property initializers run before `init`, so every widget exists when `init`
 * places it. `createUi` then wraps the tree with the three shared stylesheets.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap

class NpcCopyWandView : View() {
    val brand = named(Label(), "copy-brand", "npc-editor-brand")
    val title = named(Label(), "copy-title", "npc-editor-title")
    val context = named(Label(), "copy-context", "npc-editor-context")
    val close = button("copy-close", "binding-close")

    val libraryTitle = named(Label(), "copy-library-title", "copy-panel-title")
    val count = named(Label(), "copy-count", "graph-count-badge")
    val templateList = element("copy-template-list", "copy-template-list")

    val idField = textField("copy-template-id", "copy-template-id")
    /**
     * The status text wraps, and its height follows the wrapped content, so long messages take
     * extra lines instead of running past the panel edge.
     */
    val status = named(Label(), "copy-status", "copy-status").apply {
        textStyle { it.textWrap(TextWrap.WRAP).adaptiveHeight(true) }
    }
    val save = button("copy-save", "graph-action-primary")
    val load = button("copy-load", "graph-action-primary")
    val delete = button("copy-delete", "graph-action-danger")

    init {
        // The view names itself like any other element, so the loaded stylesheets can match the
        // root by this id and these classes.
        named(this, "copy-wand-root", "npc-editor-shell", "copy-wand-shell", "__editor__")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        addChild(element(null, "copy-topbar").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
            addChild(element(null, "npc-editor-brand-row").apply {
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                addChild(brand)
                addChild(title)
                addChild(context)
                addChild(close)
            })
        })

        // The list's own layout is set here because `verticalScroller` lays out only the scroller
        // around it. The column direction stacks template entries top to bottom.
        templateList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val workbench = named(SplitView.Horizontal().apply {
            // The left library pane starts at 45% of the split's width, leaving 55% for the
            // inspector.
            setPercentage(45f)
            named(first, null, "copy-library-panel")
            first.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            first.addChild(element(null, "copy-panel-header").apply {
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                addChild(libraryTitle)
                addChild(count)
            })
            // `verticalScroller` gives the scroller `flex(1f)`, so it fills the column height left
            // under the header row.
            first.addChild(verticalScroller("copy-template-scroller", templateList, "copy-template-scroller"))

            named(second, null, "copy-inspector-panel")
            second.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            // This label is built from a translation key, so its text follows the client language.
            second.addChild(label("screen.dbe_npc.copy_wand.template_id", null, "copy-field-label"))
            second.addChild(idField)
            second.addChild(status)
            second.addChild(element(null, "copy-action-grid").apply {
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP) }
                addChild(save)
                addChild(load)
                addChild(delete)
            })
        }, null, "copy-workbench")

        addChild(element(null, "copy-content").apply {
            // `flex(1f)` lets the content area take all the height the top bar leaves in the
            // full-height root column.
            layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
            addChild(workbench)
        })
    }

    /**
     * The stylesheets are passed in this order: the library's modern sheet, then the two NPC
     * editor sheets.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, SPARK_LSS, SPARK_DIALOG_LSS)
}
