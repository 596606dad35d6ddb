/*
 * Builds a full-size column: a top bar holding a brand row and a tab row, then a hidden state
 * label, a stretching content area and a footer row. Each part gets an id and style classes
 * through named or element, so stylesheets and other code can target it. The labels and containers
 * are public fields for callers to fill. createUi wraps the finished tree with three stylesheets.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection

class NpcBasicEditorView : View() {
    val brand: Label = named(Label(), "npc-editor-brand", "npc-editor-brand")
    val title: Label = named(Label(), "npc-editor-title", "npc-editor-title")
    val context: Label = named(Label(), "npc-editor-context", "npc-editor-context")
    val tabs: UIElement = element("npc-editor-tab-row", "npc-editor-tab-row")
    val state: Label = named(Label(), "npc-editor-state", "binding-status")
    val content: UIElement = element("npc-editor-content", "npc-editor-content")
    val footer: UIElement = element("npc-editor-footer", "npc-editor-footer")

    init {
        named(this, "npc-editor-root", "npc-editor-shell", "__editor__")
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.COLUMN)
        }

        // Unnamed element, only carrying the style class
        val brandRow = element(classes = *arrayOf("npc-editor-brand-row"))
        brandRow.layout {
            it.widthPercent(100f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW)
        }
        brandRow.addChild(brand)
        brandRow.addChild(title)
        brandRow.addChild(context)

        val topbar = element(classes = *arrayOf("npc-editor-topbar"))
        topbar.layout {
            it.widthPercent(100f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.COLUMN)
        }
        topbar.addChild(brandRow)
        topbar.addChild(tabs)
        tabs.layout {
            it.widthPercent(100f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW)
        }

        // Hidden at build time but still added to the root below, so showing it only needs its
        // display flag changed.
        state.setDisplay(false)
        content.layout {
            it.widthPercent(100f)
            // flex(1f) makes the content area take whatever height the top bar, state label and
            // footer leave free.
            it.flex(1f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.COLUMN)
        }
        footer.layout {
            it.widthPercent(100f)
            it.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW)
        }

        // The order of these addChild calls sets the top-to-bottom order in the root column.
        addChild(topbar)
        addChild(state)
        addChild(content)
        addChild(footer)
    }

    fun createUi(): UI {
        return UI.of(this, MODERN_LSS, SPARK_LSS, SPARK_DIALOG_LSS)
    }
}
