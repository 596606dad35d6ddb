package cn.velvatec.ui.input_mapping

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

/**
 * Lays out an input combination editor as a View with a top bar, list and detail panels, and a
 * footer holding three hidden state labels.
 */
class InputCombinationEditorView : View() {
    /**
     * Each access searches the element tree by id, and Optional.get throws if nothing matches.
     * Read these only after init has added the top bar and the footer.
     */
    val back: Button get() = selectId("combination-back", Button::class.java).findFirst().get()
    val add: Button get() = selectId("combination-add", Button::class.java).findFirst().get()
    val reload: Button get() = selectId("combination-reload", Button::class.java).findFirst().get()
    lateinit var list: UIElement
    lateinit var details: UIElement
    val status: Label get() = selectId("combination-status", Label::class.java).findFirst().get()
    val count: Label get() = selectId("combination-count", Label::class.java).findFirst().get()
    /**
     * Unlike the getters above, these labels are created once, given fixed text, hidden in init
     * and then added to the footer.
     */
    val stateInitial: Label = label("combination-state-initial-populated", "input-editor-state").apply { text = Component.literal("initial-populated") }
    val stateEmpty: Label = label("combination-state-empty", "input-editor-state").apply { text = Component.literal("empty") }
    val stateError: Label = label("combination-state-validation-error", "input-editor-state").apply { text = Component.literal("validation-error") }

    init {
        stateInitial.display = false
        stateEmpty.display = false
        stateError.display = false

        named("input-combination-root", "input-editor-shell")
        layout { root ->
            root.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN)
        }

        addChild(topbar("combination-title", "combination-back", "combination-add", "combination-reload", emptyList()))

        val listPanel = listPanel("combination-list-title", "combination-list", "combination-list-scroller")
        val detailPanel = detailPanel("combination-details-title", "combination-details", "combination-details-scroller")
        // The second element of each panel pair is the content container kept for later use. The
        // first element is the panel that goes into the workbench.
        list = listPanel.second
        details = detailPanel.second
        addChild(workbench(listPanel.first, detailPanel.first))

        // The footer is created with the status and count ids that the status and count getters
        // search for.
        val foot = footer("combination-status", "combination-count")
        addChild(foot)
        foot.addChild(stateInitial)
        foot.addChild(stateEmpty)
        foot.addChild(stateError)
    }

    /**
     * Wraps this view with the MODERN_LSS and INPUT_LSS stylesheets.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, INPUT_LSS)
}
