/*
 * Lays out the input-mapping editor shell as a View, using the shared builders with "mapping-"
 * ids. The button and label fields are created first and picked up by topbar and footer through
 * matching ids. The list and details fields are set during init to the inner content elements, not
 * to the outer panels. Three state labels start hidden and are added to the footer after the
 * status and count labels.
 */
package cn.velvatec.ui.input_mapping

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

class InputMappingEditorView : View() {
    /**
     * These buttons get the same ids that topbar uses but are separate objects; topbar builds its
     * own buttons and never uses these fields.
     */
    val back: Button = button("mapping-back")
    val add: Button = button("mapping-add")
    val combinations: Button = button("mapping-combinations")
    val actionRoutes: Button = button("mapping-action-routes")
    val reload: Button = button("mapping-reload")
    /**
     * Set in init to the scrollable inner list; reading it before init finishes throws.
     */
    lateinit var list: UIElement
    lateinit var details: UIElement
    val status: Label = label("mapping-status")
    val count: Label = label("mapping-count")

    /**
     * Fixed-text marker labels for the initial, empty and validation-error states; all start
     * hidden.
     */
    val stateInitial = label("mapping-state-initial-populated", "input-editor-state")
    val stateEmpty = label("mapping-state-empty", "input-editor-state")
    val stateError = label("mapping-state-validation-error", "input-editor-state")

    init {
        stateInitial.text = Component.literal("initial-populated")
        stateEmpty.text = Component.literal("empty")
        stateError.text = Component.literal("validation-error")
        stateInitial.setDisplay(false)
        stateEmpty.setDisplay(false)
        stateError.setDisplay(false)

        // The view itself becomes the root column, filling its parent.
        named(this, "input-mapping-root", "input-editor-shell").apply {
            layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            val bar = topbar(
                "mapping-title",
                "mapping-back",
                "mapping-add",
                "mapping-reload",
                listOf(
                    "mapping-combinations" to "input-editor-toolbar-secondary",
                    "mapping-action-routes" to "input-editor-toolbar-secondary",
                ),
            )
            // Destructuring keeps the outer panel for the workbench and the inner content for the
            // fields below.
            val (list, listContent) = listPanel(
                listTitleId = "mapping-list-title",
                listId = "mapping-list",
                scrollerId = "mapping-list-scroller",
            )
            val (details, detailContent) = detailPanel(
                detailTitleId = "mapping-details-title",
                detailId = "mapping-details",
                scrollerId = "mapping-details-scroller",
            )
            // The qualified name is needed because the local vals list and details shadow the
            // fields.
            this@InputMappingEditorView.list = listContent
            this@InputMappingEditorView.details = detailContent
            val foot = footer("mapping-status", "mapping-count")
            addChild(bar)
            addChild(workbench(list, details))
            addChild(foot)
            // Added after the status and count labels, so the state labels appear last in the
            // footer row.
            foot.addChild(stateInitial)
            foot.addChild(stateEmpty)
            foot.addChild(stateError)
        }
    }

    /**
     * Builds a new UI each call, with the view as its root.
     */
    fun createUi(): UI = inputEditorUi(this)
}
