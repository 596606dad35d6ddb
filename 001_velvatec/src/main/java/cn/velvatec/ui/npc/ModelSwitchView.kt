/*
 * Builds the model-switch screen as a fixed tree of labels, buttons and containers: a header row
 * above a horizontal split whose left pane holds the scrollable model library and whose right pane
 * holds the preview inspector. The public fields are the elements other code can reach after
 * construction, while the pure layout containers stay local to init. createUi wraps the finished
 * tree together with two stylesheets into a UI.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

/**
 * Kotlin runs property initializers and init blocks in textual order, so every field above is
 * already built when init attaches it; moving init above the fields would hand it nulls.
 */
class ModelSwitchView : View() {
    val brand: Label = named(Label(), "model-switch-brand", "model-switch-brand")
    val title: Label = named(Label(), "model-switch-title", "model-switch-title")
    val current: Label = named(Label(), "model-switch-current", "model-switch-current")
    val close: Button = button("model-switch-close", "model-switch-close")

    val modelCount: Label = named(Label(), "model-switch-count", "model-switch-count")
    val modelList: UIElement = element("model-switch-list", "model-switch-list")
    val listStatus: Label = named(Label(), "model-switch-list-status", "model-switch-list-status")

    val previewTitle: Label = named(Label(), "model-switch-preview-title", "model-switch-section-title")
    val selected: Label = named(Label(), "model-switch-selected", "model-switch-selected")
    val selectionStatus: Label = named(Label(), "model-switch-status", "model-switch-status")
    val previewMount: UIElement = element("model-switch-preview", "model-switch-preview")
    val reset: Button = button("model-switch-reset", "model-switch-action-primary")

    /**
     * The three state labels share one style argument and sit at the end of the inspector column,
     * after the reset button.
     */
    val stateInitial: Label = named(Label(), "model-switch-state-initial-populated", "model-switch-state")
    val stateEmpty: Label = named(Label(), "model-switch-state-empty", "model-switch-state")
    val stateInvalid: Label = named(Label(), "model-switch-state-invalid-model", "model-switch-state")

    init {
        // The root fills its parent and stacks the header over the content vertically.
        named(this, "model-switch-root", "model-switch-shell")
        layout {
            it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN)
        }

        // The header is a row, so brand, title, current and close appear left to right in addChild
        // order.
        val header = element(classes = arrayOf("model-switch-header"))
        header.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.ROW)
        }
        header.addChild(brand)
        header.addChild(title)
        header.addChild(current)
        header.addChild(close)

        modelList.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
        }

        val library = element(classes = arrayOf("model-switch-library"))
        library.layout {
            it.heightPercent(100f).flexDirection(FlexDirection.COLUMN)
        }

        val libraryHeader = element(classes = arrayOf("model-switch-library-header"))
        libraryHeader.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.ROW)
        }
        // This heading is built inline from a translation key, so it has no field and cannot be
        // changed later, unlike title.
        libraryHeader.addChild(Label().apply {
            addClass("model-switch-section-title")
            setText(Component.translatable("screen.dbe_npc.model_switch.title"))
        })
        libraryHeader.addChild(modelCount)
        library.addChild(libraryHeader)
        // modelList goes inside the scroller rather than directly into the library, so entries
        // beyond the pane's height scroll, and listStatus stays below the scroller.
        library.addChild(
            verticalScroller(
                id = "model-switch-scroller",
                list = modelList,
                classes = arrayOf("model-switch-scroller"),
            ),
        )
        library.addChild(listStatus)

        val inspector = element(classes = arrayOf("model-switch-inspector"))
        inspector.layout {
            it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN)
        }
        inspector.addChild(previewTitle)
        inspector.addChild(previewMount)
        inspector.addChild(selected)
        inspector.addChild(selectionStatus)
        inspector.addChild(reset)
        inspector.addChild(stateInitial)
        inspector.addChild(stateEmpty)
        inspector.addChild(stateInvalid)

        // The split is set at 42 percent, with the library in the first pane and the inspector in
        // the second, and both panes are made full-height columns so their contents can stretch.
        val workbench = named(SplitView.Horizontal(), "model-switch-workbench", "model-switch-workbench").also { split ->
            split.setPercentage(42f)
            named(split.first, classes = arrayOf("model-switch-library-panel"))
            split.first.layout { layout -> layout.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            split.first.addChild(library)
            named(split.second, classes = arrayOf("model-switch-detail-panel"))
            split.second.layout { layout -> layout.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            split.second.addChild(inspector)
        }

        val content = element(classes = arrayOf("model-switch-content"))
        // flex(1f) lets the content take the height left over below the header.
        content.layout {
            it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN)
        }
        content.addChild(workbench)

        addChild(header)
        addChild(content)
    }

    fun createUi(): UI {
        return UI.of(this, MODERN_LSS, MODEL_SWITCH_LSS)
    }
}
