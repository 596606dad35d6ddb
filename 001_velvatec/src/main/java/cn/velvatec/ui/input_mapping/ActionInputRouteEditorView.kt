/*
 * Lays out an action route editor as a View: a top bar, a workbench holding a list panel and a
 * detail panel, and a footer. The buttons and labels are created by property initializers, which
 * run before the init block. The init block hides the three state labels, builds the panels and
 * appends those labels to the footer.
 */
package cn.velvatec.ui.input_mapping

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

class ActionInputRouteEditorView : View() {
    val back: Button = button("route-back")
    val add: Button = button("route-add")
    val reload: Button = button("route-reload")
    /**
     * Assigned in init from the second element of each panel pair, while the first element is what
     * goes into the workbench. Reading either one before init finishes throws.
     */
    lateinit var list: UIElement
    lateinit var details: UIElement
    val status: Label = label("route-status")
    val count: Label = label("route-count")
    /**
     * Each state label shows fixed text, starts hidden and is added after the footer's own
     * content.
     */
    val stateInitial: Label = label("route-state-initial-populated", "input-editor-state").apply { text = Component.literal("initial-populated") }
    val stateEmpty: Label = label("route-state-empty", "input-editor-state").apply { text = Component.literal("empty") }
    val stateError: Label = label("route-state-validation-error", "input-editor-state").apply { text = Component.literal("validation-error") }

    init {
        stateInitial.display = false
        stateEmpty.display = false
        stateError.display = false

        named("action-route-root", "input-editor-shell")
        layout { root ->
            root.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN)
        }

        addChild(topbar("route-title", "route-back", "route-add", "route-reload", emptyList()))

        val listPanel = listPanel("route-list-title", "route-list", "route-list-scroller")
        val detailPanel = detailPanel("route-details-title", "route-details", "route-details-scroller")
        list = listPanel.second
        details = detailPanel.second
        addChild(workbench(listPanel.first, detailPanel.first))

        val foot = footer("route-status", "route-count")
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
