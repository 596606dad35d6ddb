package cn.velvatec.tools.blueprint.client.state_tree.panel

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import net.minecraft.client.gui.components.EditBox

/**
 * Builds the inspector's text fields for the current selection, keeps them placed in the scrolled
 * sidebar, and writes a field's text into the document when its edit ends. With nothing selected
 * the fields are the tree id and the variables; for a state its title and id; for a transition
 * its event.
 */
class StateTreeEditorInspectorFieldController(
    private val fields: StateTreeEditorInspectorFields,
    private val sidebarUi: StateTreeEditorSidebarUi,
    private val document: () -> StateTreeAuthoringDocument,
    private val selectedKind: () -> StateTreeEditorElementKind?,
    private val selectedId: () -> String?,
    private val treeIdInput: () -> String,
    private val setTreeId: (String) -> Unit,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val selectedTransition: () -> StateTreeEditorTransition?,
    private val setNodeTitle: (StateTreeEditorNode, String) -> Unit,
    private val renameNode: (StateTreeEditorNode, String) -> String,
    private val transitionTriggerValue: (StateTreeEditorTransition) -> String,
    private val setTransitionTriggerValue: (StateTreeEditorTransition, String) -> Unit,
    private val nodeLabel: (StateTreeEditorNode) -> String,
    private val formatVariables: () -> String,
    private val parseVariables: (String) -> List<StateTreeEditorVariable>,
    private val commitTreeId: (String) -> String,
    private val commitName: (String) -> String,
    private val commitKey: (String) -> String,
    private val defaultLayout: () -> StateTreeEditorInspectorPositioner.Layout,
    private val resetEventSelection: () -> Unit,
    private val focusField: (EditBox?) -> Unit,
    private val markDirtyDelayed: () -> Unit,
) {
    /** The selection the fields were built for; null makes the next sync rebuild them. */
    private var builtKey: String? = null

    /**
     * With nothing selected both parts are null, so the key still changes whenever the kind or the
     * id changes.
     */
    private fun selectionKey(): String = "${selectedKind()}:${selectedId()}"

    fun resetSelectionKey() {
        builtKey = null
    }

    /** Rebuilds the fields for the current selection, dropping the old ones. */
    fun createFields() {
        // Clearing first unregisters the old boxes from the screen before any new one is added.
        fields.clear()
        val layout = defaultLayout()
        val node = selectedNode()
        val transition = selectedTransition()
        when {
            node != null -> {
                // The order of the create calls is the row order, because place() indexes the
                // fields by insertion order. It must match the label order drawn by the inspector.
                create(TITLE, layout, 0, nodeLabel(node))
                create(ID, layout, 1, node.id)
            }
            transition != null -> create(EVENT, layout, 0, transitionTriggerValue(transition))
            else -> {
                create(TREE_ID, layout, 0, treeIdInput())
                create(VARIABLES, layout, 1, formatVariables())
            }
        }
        // Recorded after building, so the next syncFields only moves the fields instead of
        // rebuilding them.
        builtKey = selectionKey()
        place()
    }

    private fun create(key: String, layout: StateTreeEditorInspectorPositioner.Layout, row: Int, value: String) {
        // For example, a sidebar 260 wide gives a details width of 253, and with 8 px of padding
        // on each side the field is 237 wide. It is never narrower than 20.
        fields.create(key, layout.left, layout.fieldY(row), (sidebarUi.detailsWidth() - layout.left * 2).coerceAtLeast(20), layout.fieldHeight, value)
    }

    /** Rebuilds the fields when the selection changed, then moves them with the sidebar's scroll. */
    fun syncFields() {
        if (builtKey != selectionKey()) {
            // The focused text is dropped, not written. The selection getters already return the
            // new selection, so a commit would write into the wrong element.
            clearFocus(flushField = false)
            createFields()
            return
        }
        place()
    }

    private fun place() {
        val layout = defaultLayout()
        val width = (sidebarUi.detailsWidth() - layout.left * 2).coerceAtLeast(20)
        // The row index comes from the fields' insertion order, not from their keys.
        fields.all().forEachIndexed { row, box ->
            val y = sidebarUi.scrolledY(layout.fieldY(row))
            box.setPosition(layout.left, y)
            box.setWidth(width)
            // A field partly scrolled out of the viewport is hidden, and hidden fields are skipped
            // by mouseClickedTextField.
            box.visible = y >= sidebarUi.viewportTop() && y + layout.fieldHeight <= sidebarUi.viewportBottom()
        }
    }

    fun textFields(): List<EditBox> = fields.all()

    fun focusedTextField(): EditBox? = fields.all().firstOrNull { it.isFocused }

    fun hasFocusedTextField(): Boolean = focusedTextField() != null

    /** Ends the current edit; with [flushField] its text is written to the document first. */
    fun clearFocus(flushField: Boolean) {
        // Flushing must come before unfocusing, because flushFocusedField only writes the focused
        // field.
        if (flushField) flushFocusedField()
        fields.all().forEach { it.setFocused(false) }
        focusField(null)
    }

    /** Focuses the field under the mouse, ending the edit of the one focused before. */
    fun mouseClickedTextField(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val hit = fields.all().firstOrNull { it.visible && it.isMouseOver(mouseX, mouseY) } ?: return false
        val previous = focusedTextField()
        // Clicking the field that already has focus only passes the click on, so its edit stays
        // open and nothing is written.
        if (previous !== hit) {
            // The previous field is written while the selection it was built for is still current.
            clearFocus(flushField = true)
            hit.setFocused(true)
            focusField(hit)
            if (fields.keyOf(hit) == EVENT) resetEventSelection()
        }
        // Every click on a field reaches the box, so it can place the cursor.
        hit.mouseClicked(mouseX, mouseY, button)
        return true
    }

    /** Writes the focused field's text into the document. */
    fun flushFocusedField() {
        val box = focusedTextField() ?: return
        commit(fields.keyOf(box) ?: return, box)
    }

    private fun commit(key: String, box: EditBox) {
        val value = box.getValue()
        when (key) {
            TREE_ID -> {
                val id = commitTreeId(value)
                // The document is only marked dirty when the normalised id actually differs.
                if (id != treeIdInput()) {
                    setTreeId(id)
                    markDirtyDelayed()
                }
            }
            VARIABLES -> {
                val variables = parseVariables(value)
                val current = document().variables
                // The document's list is changed in place rather than replaced.
                if (variables != current) {
                    current.clear()
                    current.addAll(variables)
                    markDirtyDelayed()
                }
            }
            // Nothing here marks the document dirty. Any such marking is left to setNodeTitle.
            TITLE -> selectedNode()?.let { setNodeTitle(it, commitName(value)) }
            ID -> selectedNode()?.let { node ->
                val renamed = renameNode(node, commitKey(value))
                // The field shows the id the rename actually used, which can differ from the typed
                // text.
                box.setValue(renamed)
                // The selection follows the renamed node, so the fields stay as they are.
                builtKey = selectionKey()
            }
            EVENT -> selectedTransition()?.let { transition ->
                if (value.trim() != transitionTriggerValue(transition)) {
                    setTransitionTriggerValue(transition, value)
                    markDirtyDelayed()
                }
            }
        }
    }

    fun isTransitionEventField(box: EditBox?): Boolean = box != null && fields.keyOf(box) == EVENT

    /** The focused event field, the one suggestions are offered for. */
    fun activeEventSuggestionField(): EditBox? = focusedTextField()?.takeIf(::isTransitionEventField)

    fun transitionEventText(): String = fields.get(EVENT)?.getValue().orEmpty()

    /** Puts the chosen event into the event field and writes it to the transition. */
    fun acceptEventSuggestion(hint: StateTreeEventCatalog.EventHint) {
        val box = fields.get(EVENT) ?: return
        box.setValue(hint.name)
        box.moveCursorToEnd(false)
        // The write happens directly because the event field need not be focused, and
        // flushFocusedField only writes the focused field.
        commit(EVENT, box)
        resetEventSelection()
    }

    /** Shows the transition's fields and puts the cursor in its event field. */
    fun focusTransitionEventField(transition: StateTreeEditorTransition) {
        // Only the selected transition counts, because the fields belong to the current selection.
        if (selectedTransition()?.id != transition.id) return
        // The fields are synced first, so the event field exists even if the selection has just
        // changed.
        syncFields()
        val box = fields.get(EVENT) ?: return
        clearFocus(flushField = true)
        box.setFocused(true)
        box.moveCursorToEnd(false)
        focusField(box)
        resetEventSelection()
    }

    private companion object {
        /**
         * Each key is also the field's narration name and picks the branch in commit.
         */
        const val TREE_ID = "tree_id"
        const val VARIABLES = "variables"
        const val TITLE = "title"
        const val ID = "id"
        const val EVENT = "event"
    }
}
