package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorTransitionActions
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDoubleClickTracker
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorEventHints
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorSelection
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorText
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen

class StateTreeEditorScreen(
    private val parent: Screen? = null,
) : Screen(null), StateTreeEditorOwner {
    /**
     * The selection is stored as a kind plus an id rather than an object reference. Lookups go
     * through the current document, so a stale id simply resolves to null.
     */
    private var document: StateTreeAuthoringDocument = StateTreeAuthoringDocument()
    private var selectedKind: StateTreeEditorElementKind? = null
    private var selectedId: String? = null
    private val buttons: MutableList<StateTreeEditorButton> = ArrayList()
    private var treeIdInput: String = ""
    private var savedTreeId: String = ""
    private val uiTools: StateTreeEditorUiTools = StateTreeEditorUiTools()
    private val doubleClickTracker: StateTreeEditorDoubleClickTracker = StateTreeEditorDoubleClickTracker()
    /**
     * Status callbacks are forwarded through lambdas, so the helpers report through this screen's
     * setStatus without holding the screen itself.
     */
    private val blueprintBridge: StateTreeBlueprintEditorBridge = StateTreeBlueprintEditorBridge(
        setStatus = { message, ok -> setStatus(message, ok) },
    )
    private val sidebarUi: StateTreeEditorSidebarUi = StateTreeEditorSidebarUi(
        addButton = { id, x, y, w, h, label -> buttons.add(StateTreeEditorButton(id, x, y, w, h, label)) },
    )
    private val canvasInteraction: StateTreeCanvasInteractionHandler = StateTreeCanvasInteractionHandler(
        select = { kind, id -> select(kind, id) },
        selectNodes = { ids, primaryId -> selectNodes(ids, primaryId) },
        bringNodeToFront = { node -> bringNodeToFront(node) },
        isDoubleClick = { target -> doubleClickTracker.isDoubleClick(target) },
        makeComposite = { node -> makeComposite(node) },
        requestBlueprint = { kind, id -> requestBlueprint(kind, id) },
        focusTransitionEventField = { transition -> focusTransitionEventField(transition) },
        addStateAt = { kind, x, y -> addStateAt(kind, x, y) },
        connectStates = { sourceId, targetId -> connectStates(sourceId, targetId) },
        setStatus = { message, ok -> setStatus(message, ok) },
    )
    /**
     * The remapNodeSelectionKey lambda refers to inspectorFieldController, which is declared
     * further down. It reads that field only when invoked, so StateTreeEditorGraphActions must not
     * call it during its own construction. If it did, the field would still be null.
     */
    private val graphActions: StateTreeEditorGraphActions = StateTreeEditorGraphActions(
        select = { kind, id -> select(kind, id) },
        selectNodes = { ids, primaryId -> selectNodes(ids, primaryId) },
        setStatus = { message, ok -> setStatus(message, ok) },
        remapNodeId = { previousId, nextId -> canvasInteraction.remapNodeId(previousId, nextId) },
        remapNodeSelectionKey = { nextId -> inspectorFieldController.remapNodeSelectionKey(nextId) },
        queueBlueprintDelete = { ref -> queueBlueprintDelete(ref) },
    )
    private val transitionActions: StateTreeEditorTransitionActions = StateTreeEditorTransitionActions()
    private val inspectorFieldController: StateTreeEditorInspectorFieldController = StateTreeEditorInspectorFieldController()
    private val eventHints: StateTreeEditorEventHints = StateTreeEditorEventHints()
    private val eventSuggestionPopup: StateTreeEventSuggestionPopup = StateTreeEventSuggestionPopup()
    private var hostedCanvasBounds: StateTreeScreenRect? = null

    private fun transitionTriggerValue(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionTriggerValue(plainTransitionEventValue(transition))

    private fun setTransitionTriggerValue(transition: StateTreeEditorTransition, value: String) {
        transitionActions.setTransitionTriggerValue(transition, value)
    }

    private fun plainTransitionEventValue(transition: StateTreeEditorTransition): String =
        transitionActions.plainTransitionEventValue(transition)

    private fun focusedInspectorTextField(): EditBox? = inspectorFieldController.focusedTextField()

    private fun hasFocusedTextField(): Boolean = inspectorFieldController.hasFocusedTextField()

    private fun clearFieldFocus(flushField: Boolean = true) {
        inspectorFieldController.clearFocus(flushField)
    }

    private fun mouseClickedTextField(mouseX: Double, mouseY: Double, button: Int): Boolean =
        inspectorFieldController.mouseClickedTextField(mouseX, mouseY, button)

    private fun flushFocusedInspectorField() {
        inspectorFieldController.flushFocusedField()
    }

    private fun activeEventSuggestionField(): EditBox? = inspectorFieldController.activeEventSuggestionField()

    private fun eventSuggestionCandidates(): List<StateTreeEventCatalog.EventHint> =
        eventHints.suggestions(activeEventSuggestionField(), inspectorFieldController.transitionEventText())

    /**
     * The title is stored trimmed. The blueprint display name is recomputed after the title is
     * assigned, because it is derived from the node. The dirty mark is skipped when neither value
     * changes.
     */
    private fun updateSelectedNodeTitle(node: StateTreeEditorNode, value: String) {
        val title = value.trim()
        // Nothing to do when both the title and the bound blueprint name are already up to date.
        if (node.title == title && node.blueprint?.displayName == blueprintBridge.nodeDisplayName(node)) {
            return
        }
        node.title = title
        node.blueprint?.displayName = blueprintBridge.nodeDisplayName(node)
        markDirtyDelayed()
    }

    /**
     * The status message is built from the hint's name after the suggestion has been applied to
     * the field.
     */
    private fun acceptEventSuggestion(hint: StateTreeEventCatalog.EventHint) {
        inspectorFieldController.acceptEventSuggestion(hint)
        setStatus(stText("status.event_set", hint.name), true)
    }

    private fun inspectorTextFields(): List<EditBox> = inspectorFieldController.textFields()

    private fun selectedNode(): StateTreeEditorNode? =
        StateTreeEditorSelection.selectedNode(document, selectedKind, selectedId)

    private fun selectedTransition(): StateTreeEditorTransition? =
        StateTreeEditorSelection.selectedTransition(document, selectedKind, selectedId)

    private fun bringNodeToFront(node: StateTreeEditorNode) {
        graphActions.bringNodeToFront(node)
    }

    private fun nodeTypeLabel(node: StateTreeEditorNode): String = StateTreeEditorLabels.nodeTypeLabel(node)

    private fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean =
        StateTreeEditorLabels.nodeSupportsBlueprint(node)

    /**
     * While hosted bounds are set, the canvas origin comes from them. Otherwise the canvas starts
     * to the right of the sidebar.
     */
    private fun canvasLeft(): Int = hostedCanvasBounds?.x?.toInt() ?: sidebarUi.width

    /**
     * The value is the right edge in screen coordinates (x + w), not the width of the canvas
     * itself.
     */
    private fun canvasScreenWidth(): Int = hostedCanvasBounds?.let { (it.x + it.w).toInt() } ?: width

    /**
     * The value is the bottom edge in screen coordinates (y + h). Without hosted bounds, it falls
     * back to the full screen height.
     */
    private fun canvasScreenHeight(): Int = hostedCanvasBounds?.let { (it.y + it.h).toInt() } ?: height

    /**
     * Without hosted bounds, a fixed 26-pixel top bar is reserved above the canvas.
     */
    private fun canvasTopBar(): Int = hostedCanvasBounds?.y?.toInt() ?: 26

    private fun canvasStatusBar(): Int = if (hostedCanvasBounds == null) 0 else 0

    /**
     * Temporarily swaps in the given bounds, so that the canvas helpers measure against that
     * rectangle while the block runs. The finally block restores the previous value even if the
     * block throws, and nested calls unwind in order.
     */
    private inline fun <T> withHostedCanvasBounds(bounds: StateTreeScreenRect?, block: () -> T): T {
        val previous = hostedCanvasBounds
        hostedCanvasBounds = bounds
        return try {
            block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    /**
     * An empty or unusable input falls back to the default id "dbe_npc".
     */
    private fun currentTreeId(): String = StateTreeEditorText.currentTreeId(treeIdInput, "dbe_npc")

    /**
     * A document with no nodes always shows the fixed placeholder, whatever its displayName holds.
     */
    private fun stateTreeDisplayName(): String {
        if (document.nodes.isEmpty()) {
            return "空"
        }
        return document.displayName.trim()
    }

    private fun sanitizeTreeIdInput(raw: String): String = StateTreeEditorText.sanitizeTreeIdInput(raw)

    private fun treeIdInputFromId(raw: String): String = StateTreeEditorText.treeIdInputFromId(raw)

    /**
     * Builds a new list and leaves the receiver untouched. Order is kept, names and expressions
     * are trimmed, and every name in the result is unique. For example, [" a ", "", "a"] becomes
     * ["a", "变量2", "a2"]. The blank entry's default uses its 1-based position, not a running
     * count.
     */
    private fun List<StateTreeEditorVariable>.normalizedVariables(): List<StateTreeEditorVariable> {
        val used = LinkedHashSet<String>()
        return mapIndexed { index, variable ->
            // Blank names fall back to a numbered default; duplicates get a numeric suffix.
            val baseName = variable.name.trim().ifBlank { "变量${index + 1}" }
            StateTreeEditorVariable(uniqueVariableName(baseName, used), variable.expr.trim())
        }
    }

    /**
     * Records the returned name in `used` as a side effect, so later calls see it as taken.
     * Suffixes start at 2 and are appended with no separator: "x", "x2", "x3". A suffixed name can
     * collide with a real name such as "x2" that appears later. That later entry is then renamed,
     * to "x22" for example.
     */
    private fun uniqueVariableName(baseName: String, used: MutableSet<String>): String {
        if (used.add(baseName)) {
            return baseName
        }
        var suffix = 2
        while (true) {
            val candidate = baseName + suffix
            if (used.add(candidate)) {
                return candidate
            }
            suffix++
        }
    }

    /**
     * The comparison is order-sensitive: the same variables in a different order count as
     * different. Only name and expr are compared.
     */
    private fun List<StateTreeEditorVariable>.sameVariables(other: List<StateTreeEditorVariable>): Boolean {
        if (size != other.size) {
            return false
        }
        return indices.all { index ->
            this[index].name == other[index].name && this[index].expr == other[index].expr
        }
    }
}
