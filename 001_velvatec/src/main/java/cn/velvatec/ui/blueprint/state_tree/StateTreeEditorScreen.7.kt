package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorEventHints
import net.minecraft.client.gui.screens.Screen

class StateTreeEditorScreen : Screen(), StateTreeEditorOwner {
    val treeId: String

    private var document: StateTreeAuthoringDocument
    private var treeIdInput: String

    private var closeAfterSave: (() -> Unit)?

    private val saveAdapter: StateTreeEditorSaveAdapter
    private val graphActions: StateTreeEditorGraphActions
    private val eventHints: StateTreeEditorEventHints

    /**
     * Builds the inspector for the current selection. A selected node takes precedence over a
     * selected transition; with neither, the tree-level fields are shown.
     */
    override fun inspectorProjection(): StateTreeEditorInspectorProjection {
        selectedNode()?.let { node ->
            val fields = mutableListOf<StateTreeEditorInspectorField>()

            // Conduit nodes get no editable id field, matching updateInspectorField, which returns
            // null for "node_id" on a conduit.
            if (node.kind != StateTreeNodeKind.CONDUIT) {
                fields.add(
                    StateTreeEditorInspectorField(
                        id = "node_id",
                        label = stText("inspector.state_name"),
                        value = node.id,
                        editable = true,
                        maxLength = 96,
                        monospace = true,
                    ),
                )
            }

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_title",
                    label = stText("inspector.title"),
                    value = node.title,
                    editable = true,
                    maxLength = 96,
                ),
            )

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_type",
                    label = stText("inspector.type"),
                    value = nodeTypeLabel(node),
                ),
            )

            // A blank parent id is shown as "—", the same as a root node with no parent.
            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_parent",
                    label = stText("inspector.parent"),
                    value = node.parentId?.takeIf { it.isNotBlank() } ?: "—",
                ),
            )

            // The "node_blueprint" field is reused: composites list their direct children here
            // instead of a blueprint reference.
            val nodeFieldLabel =
                if (node.kind == StateTreeNodeKind.COMPOSITE) {
                    stText("inspector.child_states")
                } else {
                    stText("inspector.blueprint")
                }

            val nodeFieldValue =
                if (node.kind == StateTreeNodeKind.COMPOSITE) {
                    // Only direct children (parentId equal to this node's id) are listed. Each
                    // child shows its title, or its id if the title is blank, e.g. "Idle, Run".
                    // With no children the value is "—".
                    document.nodes
                        .filter { it.parentId == node.id }
                        .joinToString(", ") { child -> child.title.ifBlank { child.id } }
                        .ifBlank { "—" }
                } else {
                    // Prefers a non-blank displayName, then the ref, then "—" when the node has no
                    // blueprint.
                    node.blueprint?.run { displayName?.takeIf { name -> name.isNotBlank() } ?: ref } ?: "—"
                }

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_blueprint",
                    label = nodeFieldLabel,
                    value = nodeFieldValue,
                ),
            )

            val actions = mutableListOf<StateTreeEditorInspectorAction>()

            // Final nodes never get the initial-state action, so this panel cannot make a final
            // node the initial state.
            if (node.kind != StateTreeNodeKind.FINAL) {
                // When the node is already initial, the action is shown selected, with the label
                // "initial state" in place of "set as initial".
                val isInitial = document.initialStateId == node.id

                actions.add(
                    StateTreeEditorInspectorAction(
                        id = "initial",
                        label =
                            if (isInitial) {
                                stText("inspector.initial_state")
                            } else {
                                stText("inspector.set_as_initial")
                            },
                        selected = isInitial,
                    ),
                )
            }

            if (nodeSupportsBlueprint(node)) {
                actions.add(
                    StateTreeEditorInspectorAction(
                        id = "open_bp",
                        label = stText("inspector.open_blueprint"),
                    ),
                )
            }

            actions.add(
                StateTreeEditorInspectorAction(
                    id = "delete",
                    label = stText("inspector.delete_node"),
                    danger = true,
                ),
            )

            // The projection id combines the element kind and its id, so a node and a transition
            // with the same id stay distinct.
            return StateTreeEditorInspectorProjection(
                id = "state:${node.id}",
                title = node.title.ifBlank { node.id },
                fields = fields,
                actions = actions,
            )
        }

        selectedTransition()?.let { transition ->
            val fields =
                listOf(
                    StateTreeEditorInspectorField(
                        id = "transition_event",
                        label = stText("inspector.event"),
                        value = transitionTriggerValue(transition),
                        editable = transitionEventFieldVisible(transition),
                        maxLength = 128,
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_priority",
                        label = stText("inspector.priority"),
                        value = transition.priority.toString(),
                        editable = true,
                        maxLength = 8,
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_path",
                        label = stText("inspector.path"),
                        value = "${transition.sourceId} → ${transition.targetId}",
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_blueprint",
                        label = stText("inspector.blueprint"),
                        value = transition.blueprint?.run { displayName?.takeIf { name -> name.isNotBlank() } ?: ref } ?: "—",
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_id",
                        label = stText("inspector.transition_id"),
                        value = transition.id,
                    ),
                )

            val actions =
                listOf(
                    StateTreeEditorInspectorAction(
                        id = "open_bp",
                        label = stText("inspector.open_blueprint"),
                    ),
                    StateTreeEditorInspectorAction(
                        id = "delete",
                        label = stText("inspector.delete_transition"),
                        danger = true,
                    ),
                )

            return StateTreeEditorInspectorProjection(
                id = "transition:${transition.id}",
                title = transitionLabel(transition),
                fields = fields,
                actions = actions,
            )
        }

        // Tree-level fallback. The node and transition counts are read-only, and their labels are
        // literal strings rather than stText keys.
        val fields =
            listOf(
                StateTreeEditorInspectorField(
                    id = "tree_name",
                    label = stText("inspector.tree_name"),
                    value = document.displayName,
                    editable = true,
                    maxLength = 96,
                ),
                StateTreeEditorInspectorField(
                    id = "tree_id",
                    label = stText("inspector.tree_id"),
                    value = treeIdInput,
                    editable = true,
                    maxLength = 96,
                    monospace = true,
                ),
                StateTreeEditorInspectorField(
                    id = "tree_nodes",
                    label = "Nodes",
                    value = document.nodes.size.toString(),
                ),
                StateTreeEditorInspectorField(
                    id = "tree_transitions",
                    label = "Transitions",
                    value = document.transitions.size.toString(),
                ),
            )

        return StateTreeEditorInspectorProjection(
            id = "tree",
            title = document.displayName.ifBlank { treeId },
            fields = fields,
        )
    }

    /**
     * Returns the value the field should display after the edit, which can differ from the input
     * (sanitised or reparsed), or null when the field does not apply. The document is marked dirty
     * only when the stored value actually changes.
     */
    override fun updateInspectorField(
        fieldId: String,
        value: String,
    ): String? =
        when (fieldId) {
            "tree_name" -> {
                if (document.displayName != value) {
                    document.displayName = value
                    markDirtyDelayed()
                }

                document.displayName
            }

            "tree_id" -> {
                // The field shows the sanitised id, so the user sees any characters that
                // sanitizeTreeIdInput dropped.
                val sanitized = sanitizeTreeIdInput(value)

                if (treeIdInput != sanitized) {
                    treeIdInput = sanitized
                    markDirtyDelayed()
                }

                treeIdInput
            }

            "node_id" -> {
                selectedNode()?.let { node ->
                    if (node.kind != StateTreeNodeKind.CONDUIT) {
                        // Renaming is delegated to graphActions, and its result becomes the
                        // displayed id. Conduits yield null because they have no id field.
                        graphActions.renameSelectedNode(node, value)
                    } else {
                        null
                    }
                }
            }

            "node_title" -> {
                selectedNode()?.let { node ->
                    updateSelectedNodeTitle(node, value)
                    node.title
                }
            }

            "transition_priority" -> {
                selectedTransition()?.let { transition ->
                    val nextPriority = value.trim().toIntOrNull() ?: 0

                    if (transition.priority != nextPriority) {
                        transition.priority = nextPriority
                        markDirtyDelayed()
                    }

                    transition.priority.toString()
                }
            }

            "transition_event" -> {
                selectedTransition()?.let { transition ->
                    if (!transitionEventFieldVisible(transition)) {
                        return@let transitionTriggerValue(transition)
                    }

                    val cleanValue = value.trim()

                    // Compares against the trimmed value, so adding only whitespace neither
                    // changes the trigger nor marks the document dirty.
                    if (transitionTriggerValue(transition) != cleanValue) {
                        setTransitionTriggerValue(transition, cleanValue)
                        markDirtyDelayed()
                    }

                    transitionTriggerValue(transition)
                }
            }

            else -> null
        }

    override fun inspectorSuggestions(
        fieldId: String,
        query: String,
    ): List<StateTreeEditorInspectorSuggestion> {
        // Suggestions exist only for the transition event field and only while a transition is
        // selected. At most 10 are returned.
        if (fieldId != "transition_event") {
            return emptyList()
        }

        if (selectedTransition() == null) {
            return emptyList()
        }

        return eventHints
            .suggestions(query)
            .take(10)
            .map { event ->
                StateTreeEditorInspectorSuggestion(
                    value = event.name,
                    label = event.displayLabel(),
                    description = event.groupLabel(),
                )
            }
    }

    /**
     * Opens a history batch so that a run of keystrokes in one field undoes as a single step. It
     * must be paired with endInspectorEdit.
     */
    override fun beginInspectorEdit() {
        beginHistoryBatch()
    }

    override fun endInspectorEdit() {
        endHistoryBatch()
    }

    /**
     * Returns true when the action id is recognised, whether or not the selection allowed the
     * action to have any effect.
     */
    override fun invokeInspectorAction(actionId: String): Boolean =
        when (actionId) {
            "initial" -> {
                setSelectedAsInitial()
                true
            }

            "open_bp" -> {
                openSelectedBlueprint()
                true
            }

            "delete" -> {
                deleteSelected()
                true
            }

            else -> {
                false
            }
        }

    override fun selectElement(
        kind: StateTreeEditorElementKind,
        id: String,
    ) = select(kind, id)

    override fun saveDocument() {
        save()
    }

    override fun undoEdit() {
        undo()
    }

    override fun redoEdit() {
        redo()
    }

    override fun deleteSelection() {
        deleteSelected()
    }

    override fun shortcutSelectAllNodes() {
        selectAllNodes()
    }

    override fun shortcutCopySelectedNodes() {
        copySelectedNodes()
    }

    override fun shortcutPasteNodes() {
        pasteNodes()
    }

    override fun addStateNode() {
        addState(StateTreeNodeKind.STATE)
    }

    override fun addConduitNode() {
        addState(StateTreeNodeKind.CONDUIT)
    }

    override fun addFinalNode() {
        addState(StateTreeNodeKind.FINAL)
    }

    override fun shortcutSetSelectedAsInitial() {
        setSelectedAsInitial()
    }

    override fun shortcutOpenSelectedBlueprint() {
        openSelectedBlueprint()
    }

    override fun shortcutMakeSelectedComposite() {
        selectedNode()?.let(::makeComposite)
    }

    override fun isDirty(): Boolean = saveAdapter.dirty

    /**
     * Clears any pending save callback before discarding, so a save that finishes later will not
     * also close the screen. Pending blueprint drafts are discarded before onFinish runs.
     */
    override fun discardAndLeaveToParent(onFinish: () -> Unit) {
        closeAfterSave = null
        discardPendingBlueprintDrafts()

        onFinish()
    }

    /**
     * Stores onFinish so it can run once the save adapter completes. Nothing here calls it
     * directly, so whether it runs depends on the save outcome.
     */
    override fun saveAndLeaveToParent(onFinish: () -> Unit) {
        closeAfterSave = onFinish

        saveAdapter.saveAndLeaveToParent()
    }
}
