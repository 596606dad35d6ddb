package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate
import net.minecraft.client.gui.screens.Screen

/**
 * Screen-owner contract for the StateTree editor.
 */
interface StateTreeEditorOwner {
    /**
     * Returns the current tree id.
     */
    val treeId: String

    /** The name the editor shows for the tree. */
    fun displayName(): String

    /**
     * Processes the incoming save result.
     */
    fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        overwriteRequired: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        resultScxmlXml: String,
        resultWarnings: List<String>,
        returnScreen: Screen?
    ): Boolean

    /**
     * Consumes the blueprint open result.
     */
    fun consumeBlueprintOpenResult(
        requestId: Long,
        responseTreeId: String
    ): StateTreeBlueprintOpenRequestGate.PendingRequest?

    /**
     * Merges the blueprint open binding.
     */
    fun mergeBlueprintOpenBinding(
        request: StateTreeBlueprintOpenRequestGate.PendingRequest,
        documentJson: String
    ): Boolean

    /**
     * Checks whether the candidate matches tree id.
     */
    fun matchesTreeId(candidate: String): Boolean

    /**
     * Publishes the variable directory.
     */
    fun publishVariableDirectory(treeId: String, stateId: String)

    /**
     * Returns whether the blueprint draft confirmation is accepted.
     */
    fun acceptsBlueprintDraftConfirmation(requestId: Long): Boolean

    /**
     * Applies the confirmed blueprint drafts.
     */
    fun applyConfirmedBlueprintDrafts(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        message: String
    )

    /**
     * Returns the pending blueprint draft, if any.
     */
    fun pendingBlueprintDraft(blueprintRef: String): String?

    /**
     * Returns the animation graph metadata used for navigation.
     */
    fun animationGraphNavigationMetadata(): Map<String, String>

    /**
     * Returns the state ids offered by the blueprint picker.
     */
    fun stateIdsForBlueprintPicker(): List<String>

    /**
     * Creates the canvas host.
     */
    fun createCanvasHost(): StateTreeCanvasHost

    /**
     * Handles the outline items.
     */
    fun outlineItems(): List<StateTreeEditorOutlineItem>

    /**
     * Handles the inspector lines.
     */
    fun inspectorLines(): List<StateTreeEditorInspectorLine>

    /**
     * Handles the inspector projection.
     */
    fun inspectorProjection(): StateTreeEditorInspectorProjection

    /**
     * Updates the inspector field.
     */
    fun updateInspectorField(fieldId: String, value: String): String?

    /**
     * Handles inspector suggestions.
     */
    fun inspectorSuggestions(fieldId: String, query: String): List<StateTreeEditorInspectorSuggestion> = emptyList()

    /**
     * Begins the inspector edit.
     */
    fun beginInspectorEdit()

    /**
     * Ends the inspector edit.
     */
    fun endInspectorEdit()

    /**
     * Performs the invoke inspector action operation.
     */
    fun invokeInspectorAction(actionId: String): Boolean

    /**
     * Selects the element.
     */
    fun selectElement(kind: StateTreeEditorElementKind, id: String)

    /**
     * Saves the document.
     */
    fun saveDocument()

    /**
     * Undoes the last edit.
     */
    fun undoEdit()

    /**
     * Redoes the last undone edit.
     */
    fun redoEdit()

    /**
     * Deletes the selection.
     */
    fun deleteSelection()

    /**
     * Selects every node.
     */
    fun shortcutSelectAllNodes()

    /**
     * Copies the currently selected nodes.
     */
    fun shortcutCopySelectedNodes()

    /**
     * Pastes the copied nodes.
     */
    fun shortcutPasteNodes()

    /**
     * Adds the state node.
     */
    fun addStateNode()

    /**
     * Adds the conduit node.
     */
    fun addConduitNode()

    /**
     * Adds the final node.
     */
    fun addFinalNode()

    /**
     * Sets the selected as initial.
     */
    fun shortcutSetSelectedAsInitial()

    /**
     * Opens the selected blueprint.
     */
    fun shortcutOpenSelectedBlueprint()

    /**
     * Converts the current selection into a composite.
     */
    fun shortcutMakeSelectedComposite()

    /**
     * Returns whether there are unsaved changes.
     */
    fun isDirty(): Boolean

    /**
     * Resets the view.
     */
    fun resetView()

    /**
     * Handles the auto layout.
     */
    fun autoLayout()

    /**
     * Handles the discard and return to parent operation.
     */
    fun discardAndLeaveToParent(onFinish: () -> Unit)

    /**
     * Saves and returns to parent.
     */
    fun saveAndLeaveToParent(onFinish: () -> Unit)
}
