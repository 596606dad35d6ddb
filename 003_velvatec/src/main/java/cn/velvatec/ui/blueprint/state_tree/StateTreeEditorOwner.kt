/*
 * Defines what a state-tree editor owner must supply to the editor UI: tree identity, handlers for
 * request-id-keyed results such as saves, blueprint opens and draft confirmations, data for the
 * canvas, outline and inspector, and the commands that toolbar buttons and shortcuts call. Only
 * inspectorSuggestions has a default body, which returns an empty list; every other member must be
 * implemented.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate

import net.minecraft.client.gui.screens.Screen

interface StateTreeEditorOwner {
    val treeId: String

    fun displayName(): String

    /**
     * Receives every field of a save result, including the resulting document JSON, SCXML text and
     * warnings, along with the request id the result belongs to.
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
        returnScreen: Screen?,
    ): Boolean

    /**
     * The return is nullable, so a caller must handle receiving no pending request for the given
     * id and tree id.
     */
    fun consumeBlueprintOpenResult(
        requestId: Long,
        responseTreeId: String,
    ): StateTreeBlueprintOpenRequestGate.PendingRequest?

    fun mergeBlueprintOpenBinding(
        request: StateTreeBlueprintOpenRequestGate.PendingRequest,
        documentJson: String,
    ): Boolean

    fun matchesTreeId(candidate: String): Boolean

    fun publishVariableDirectory(
        treeId: String,
        stateId: String,
    )

    /**
     * Takes only a request id, while applyConfirmedBlueprintDrafts below takes the parent
     * reference and JSON plus the child write and rename payloads.
     */
    fun acceptsBlueprintDraftConfirmation(requestId: Long): Boolean

    fun applyConfirmedBlueprintDrafts(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        message: String,
    )

    fun pendingBlueprintDraft(blueprintRef: String): String?

    fun animationGraphNavigationMetadata(): Map<String, String>

    fun stateIdsForBlueprintPicker(): List<String>

    /**
     * The return type is non-null, though StateTreeCanvasView's constructor also accepts a null
     * host.
     */
    fun createCanvasHost(): StateTreeCanvasHost

    fun outlineItems(): List<StateTreeEditorOutlineItem>

    fun inspectorLines(): List<StateTreeEditorInspectorLine>

    fun inspectorProjection(): StateTreeEditorInspectorProjection

    /**
     * The String result is nullable.
     */
    fun updateInspectorField(
        fieldId: String,
        value: String,
    ): String?

    fun inspectorSuggestions(
        fieldId: String,
        query: String,
    ): List<StateTreeEditorInspectorSuggestion> = emptyList()

    fun beginInspectorEdit()

    fun endInspectorEdit()

    fun invokeInspectorAction(actionId: String): Boolean

    fun selectElement(
        kind: StateTreeEditorElementKind,
        id: String,
    )

    fun saveDocument()

    fun undoEdit()

    fun redoEdit()

    fun deleteSelection()

    fun shortcutSelectAllNodes()

    fun shortcutCopySelectedNodes()

    fun shortcutPasteNodes()

    fun addStateNode()

    fun addConduitNode()

    fun addFinalNode()

    fun shortcutSetSelectedAsInitial()

    fun shortcutOpenSelectedBlueprint()

    fun shortcutMakeSelectedComposite()

    fun isDirty(): Boolean

    fun isSaveInFlight(): Boolean

    fun resetView()

    fun autoLayout()

    /**
     * Both leave operations take an onFinish callback instead of returning a result, so an
     * implementation can signal completion after the call returns.
     */
    fun discardAndLeaveToParent(onFinish: () -> Unit)

    fun saveAndLeaveToParent(onFinish: () -> Unit)
}
