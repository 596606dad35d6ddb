package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.C2SDiscardStateTreeBlueprintDraftsPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistory
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistorySideState
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

class StateTreeEditorScreen(
    private val parent: Screen?,
    private val packId: String,
    private var document: StateTreeAuthoringDocument,
) : Screen(Component.empty()), StateTreeEditorOwner {

    private var selectedKind: StateTreeEditorElementKind? = null

    private var selectedId: String? = null

    private val selectedNodeIds = linkedSetOf<String>()

    private val pendingBlueprintWrites = LinkedHashMap<String, String>()

    private val pendingBlueprintDeletes = LinkedHashSet<String>()

    private var serverBlueprintDraftTouched = false

    private val saveAdapter = StateTreeEditorSaveAdapter(this)

    private val inspectorFieldController = StateTreeEditorInspectorFieldController(this)

    private val history = StateTreeEditorHistory(
        document = { document },
        applyDocument = { newDocument, selectedKind, selectedId, selectedNodeIds ->
            applyHistorySnapshot(newDocument, selectedKind, selectedId, selectedNodeIds)
        },
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        selectedNodeIds = { selectedNodeIds },
        sideState = { captureHistorySideState() },
        applySideState = { restoreHistorySideState(it) },
    )

    override fun applyConfirmedBlueprintDrafts(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        message: String,
    ) {
        // Renames run before plain writes, so a write to a renamed ref lands on top of the renamed
        // draft rather than being overwritten by it.
        childRenames.forEach { captureBlueprintRenameDraft(it.oldRef, it.newRef, it.json) }
        childWrites.forEach { captureBlueprintDraft(it.ref, it.json) }
        // The parent draft is captured last and only when both ref and JSON are non-blank; an
        // empty parent still records child drafts.
        if (parentRef.isNotBlank() && parentJson.isNotBlank()) {
            captureBlueprintDraft(parentRef, parentJson)
        }
        setStatus(message.ifBlank { stText("status.blueprint_synced") }, true)
    }

    /**
     * Both refs are trimmed, and a blank ref or blank JSON drops the whole rename. When the refs
     * differ, the old draft is removed and the old ref is queued for deletion before the new one
     * is written, so the old ref cannot be both written and deleted.
     */
    private fun captureBlueprintRenameDraft(oldBlueprintRef: String, newBlueprintRef: String, blueprintJson: String) {
        val oldRef = oldBlueprintRef.trim()
        val newRef = newBlueprintRef.trim()
        if (oldRef.isBlank() || newRef.isBlank() || blueprintJson.isBlank()) return
        if (oldRef != newRef) {
            pendingBlueprintWrites.remove(oldRef)
            pendingBlueprintDeletes += oldRef
        }
        captureBlueprintDraft(newRef, blueprintJson)
    }

    override fun pendingBlueprintDraft(blueprintRef: String): String? =
        pendingBlueprintWrites[blueprintRef.trim()]

    /**
     * A blank or whitespace-only ref always gives false.
     */
    fun isBlueprintDeletePending(blueprintRef: String): Boolean =
        blueprintRef.trim().takeIf(String::isNotBlank)?.let(pendingBlueprintDeletes::contains) == true

    /**
     * Only the known parent screen types supply metadata. Any other parent, or none, gives an
     * empty map.
     */
    override fun animationGraphNavigationMetadata(): Map<String, String> =
        when (val owner = parent) {
            is NpcBasicEditorScreen -> owner.animationGraphNavigationMetadata()
            is NpcBindingEditorScreen -> owner.animationGraphNavigationMetadata()
            is DbeWorkspaceTypedShellScreen -> owner.playerAnimationGraphNavigationMetadata()
            else -> emptyMap()
        }

    /**
     * Blank picker ids are dropped and duplicates collapse, keeping the first occurrence in node
     * order.
     */
    override fun stateIdsForBlueprintPicker(): List<String> =
        document.nodes
            .asSequence()
            .map(::pickerStateId)
            .filter(String::isNotBlank)
            .distinct()
            .toList()

    // 保存链路由 StateTreeEditorSaveAdapter 统一调度；这里只负责收集编辑器内部 payload。
    private fun save(statusMessage: String = stText("status.saving_tree", currentTreeId()), overwriteExisting: Boolean = false) {
        saveAdapter.requestSave(statusMessage, overwriteExisting)
    }

    private fun pendingBlueprintWritePayloads(): List<StateTreeBlueprintWritePayload> =
        pendingBlueprintWrites.map { (ref, json) -> StateTreeBlueprintWritePayload(ref, json) }

    /**
     * Refs still used by a node or transition of the current document are never sent for deletion,
     * so undo or redo can bring a ref back and it survives the save.
     */
    private fun pendingBlueprintDeletePayloads(): List<String> {
        val activeRefs = currentDocumentBlueprintRefs()
        return pendingBlueprintDeletes
            .asSequence()
            // 如果草稿期间用户又撤销/恢复回引用了同一个引用，提交阶段不能删除仍被当前树使用的 Blueprint。
            .filter { it !in activeRefs }
            .toList()
    }

    /**
     * Queuing a delete drops any pending write for the same trimmed ref, so one ref is never both
     * written and deleted. Blank refs are ignored.
     */
    private fun queueBlueprintDelete(ref: String) {
        val cleanRef = ref.trim()
        if (cleanRef.isBlank()) return
        pendingBlueprintWrites.remove(cleanRef)
        pendingBlueprintDeletes += cleanRef
    }

    /**
     * A pending draft takes priority over the stored generated JSON. When neither exists, the
     * result is an empty set.
     */
    private fun referencedSubGraphRefsForDraft(ref: String): Set<String> {
        val json = pendingBlueprintWrites[ref] ?: storage { StateTreeStorageService.readGenerated(ref) } ?: return emptySet()
        return referencedSubGraphRefs(ref, json)
    }

    /**
     * Direct sub-graph refs are always returned. Id-based refs are added only when the blueprint
     * ref resolves to an owner and the current tree id parses. Insertion order is kept, and
     * duplicates collapse into the linked set.
     */
    private fun referencedSubGraphRefs(blueprintRef: String, blueprintJson: String): Set<String> {
        val direct = StateTreeBlueprintEventExtractor.extractSubGraphRefs(blueprintJson)
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .toCollection(linkedSetOf())
        val owner = subGraphOwnerForBlueprintRef(blueprintRef) ?: return direct
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return direct
        StateTreeBlueprintEventExtractor.extractSubGraphIds(blueprintJson)
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .mapNotNull { subGraphId ->
                subGraphRefForOwner(
                    treeId = treeId,
                    ownerType = owner.first,
                    ownerId = owner.second,
                    subGraphId = subGraphId,
                )
            }
            .forEach(direct::add)
        return direct
    }

    /**
     * The ref is tried as a generated STATE element first, then as TRANSITION, then as a generated
     * sub-graph ref. The first non-blank match wins, and an unparsable tree id or ref gives null.
     */
    private fun subGraphOwnerForBlueprintRef(blueprintRef: String): Pair<BlueprintSubGraphOwnerType, String>? {
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return null
        val parsedRef = ResourceLocation.tryParse(blueprintRef.trim()) ?: return null
        storage { StateTreeStorageService.generatedElementIdFromRef(parsedRef, treeId, StateTreeEditorElementKind.STATE) }
            ?.takeIf(String::isNotBlank)
            ?.let { return BlueprintSubGraphOwnerType.STATE to it }
        storage { StateTreeStorageService.generatedElementIdFromRef(parsedRef, treeId, StateTreeEditorElementKind.TRANSITION) }
            ?.takeIf(String::isNotBlank)
            ?.let { return BlueprintSubGraphOwnerType.TRANSITION to it }
        val generatedRef = storage { StateTreeStorageService.generatedSubGraphReferenceFromRef(parsedRef, treeId) } ?: return null
        return generatedRef.owner.ownerType to generatedRef.owner.ownerId
    }

    private fun clearPendingBlueprintChanges() {
        pendingBlueprintWrites.clear()
        pendingBlueprintDeletes.clear()
        serverBlueprintDraftTouched = false
    }

    /**
     * When drafts were pending, history is cleared from the current document, because undo steps
     * would restore draft maps for blueprints already committed. With nothing pending, only the
     * baseline moves.
     */
    private fun clearSavedPendingBlueprintChanges() {
        val hadPendingBlueprintChanges = pendingBlueprintWrites.isNotEmpty() || pendingBlueprintDeletes.isNotEmpty()
        clearPendingBlueprintChanges()
        if (hadPendingBlueprintChanges) {
            history.clearHistoryFromCurrentDocument()
        } else {
            history.resetBaselineFromCurrentDocument()
        }
    }

    /**
     * Copies are taken so that later edits to the live map and set do not change snapshots already
     * stored in history.
     */
    private fun captureHistorySideState(): StateTreeEditorHistorySideState =
        StateTreeEditorHistorySideState(
            pendingBlueprintWrites = LinkedHashMap(pendingBlueprintWrites),
            pendingBlueprintDeletes = LinkedHashSet(pendingBlueprintDeletes),
        )

    /**
     * The maps are refilled in place, never replaced, so other references to these collections
     * keep seeing the restored state.
     */
    private fun restoreHistorySideState(state: StateTreeEditorHistorySideState) {
        pendingBlueprintWrites.clear()
        pendingBlueprintWrites.putAll(state.pendingBlueprintWrites)
        pendingBlueprintDeletes.clear()
        pendingBlueprintDeletes.addAll(state.pendingBlueprintDeletes)
    }

    /**
     * The server is contacted only if a server draft was touched or local drafts exist. Local
     * state is cleared after sending, so a second call sends nothing.
     */
    private fun discardPendingBlueprintDrafts() {
        if (!serverBlueprintDraftTouched && pendingBlueprintWrites.isEmpty() && pendingBlueprintDeletes.isEmpty()) return
        PacketDistributor.sendToServer(C2SDiscardStateTreeBlueprintDraftsPayload(currentTreeId(), packId))
        clearPendingBlueprintChanges()
    }

    private fun currentDocumentBlueprintRefs(): Set<String> =
        buildSet {
            document.nodes
                .mapNotNull { it.blueprint?.ref?.trim() }
                .filter(String::isNotBlank)
                .forEach(::add)
            document.transitions
                .mapNotNull { it.blueprint?.ref?.trim() }
                .filter(String::isNotBlank)
                .forEach(::add)
        }

    /**
     * The focused field is flushed before the selection changes, so its text is written to the old
     * element. After that, focus is cleared without a second flush.
     */
    private fun select(kind: StateTreeEditorElementKind, id: String) {
        flushFocusedInspectorField()
        selectedKind = kind
        selectedId = id
        selectedNodeIds.clear()
        // Only a STATE selection joins the node set, so selecting a transition leaves the set
        // empty.
        if (kind == StateTreeEditorElementKind.STATE) selectedNodeIds += id
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    private fun selectNodes(ids: Set<String>, primaryId: String?) {
        flushFocusedInspectorField()
        selectedNodeIds.clear()
        selectedNodeIds += ids
        // With no primary id, the node set can stay non-empty while the kind and id are null.
        selectedKind = if (primaryId != null) StateTreeEditorElementKind.STATE else null
        selectedId = primaryId
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    private fun clearSelection() {
        selectedKind = null
        selectedId = null
        selectedNodeIds.clear()
    }

    /**
     * Every dirty mark records a history edit before notifying the save adapter, so undo sees each
     * change that is scheduled for saving.
     */
    private fun markDirtyDelayed() {
        history.recordEdit()
        saveAdapter.markDirtyDelayed()
    }

    private fun markDirtyImmediate(statusMessage: String = stText("status.unsaved_tree", currentTreeId())) {
        history.recordEdit()
        saveAdapter.markDirtyImmediate(statusMessage)
    }

    private fun markDirtyDuringDrag() {
        history.recordEdit()
        saveAdapter.markDirtyDuringDrag()
    }

    private fun beginHistoryBatch() = history.beginBatch()

    private fun endHistoryBatch() = history.endBatch()

    private fun undo() = history.undo()

    private fun redo() = history.redo()

    /**
     * The kind and id are cleared only when they point at an element missing from the new
     * document. Stale multi-selection ids are pruned separately.
     */
    private fun normalizeSelectionAfterDocumentChange() {
        if (selectedKind == StateTreeEditorElementKind.STATE && selectedId?.let { document.node(it) } == null) {
            selectedKind = null
            selectedId = null
        }
        if (selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId?.let { document.transition(it) } == null) {
            selectedKind = null
            selectedId = null
        }
        selectedNodeIds.removeIf(::isSelectedNodeStale)
    }

    private fun createInspectorFields() = inspectorFieldController.createFields()

    private fun focusTransitionEventField(transition: StateTreeEditorTransition) =
        inspectorFieldController.focusTransitionEventField(transition)

    private fun syncInspectorFields() = inspectorFieldController.syncFields()

    private fun transitionLabel(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionLabel(plainTransitionEventValue(transition))

    private fun transitionEventFieldVisible(transition: StateTreeEditorTransition): Boolean =
        StateTreeEditorLabels.transitionEventFieldVisible()
}
