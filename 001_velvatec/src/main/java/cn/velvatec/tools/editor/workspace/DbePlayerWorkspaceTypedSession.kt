/*
 * Holds the selection and rename-draft state for a player workspace with three sections ("model",
 * "state_tree", "animation_graph"), merging server snapshots, server graph lists and an optional
 * local pack into it. The accept* handlers and setLocalPack update private state, prune selections
 * that no longer resolve, and redraw through refresh on the last view that was passed to refresh.
 * User input arrives through selectSection, selectMountedAsset, the open*FromPack methods and
 * runAction, which turn the selected row plus nameDraft into calls on
 * DbePlayerWorkspaceTypedCommands. Selection is encoded in strings: selectedRow holds a model
 * index or graph id directly, or a "tree:"/"package:" prefixed id in the state tree section.
 * selectedMountedRow holds "model:", "state_tree:" or "animation_graph:" prefixed ids that must
 * match the current snapshot. Nothing is redrawn until refresh has run once, because every handler
 * redraws only through mountedView.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.workspace.DbePlayerWorkspaceTypedOwner
import cn.velvatec.ui.workspace.DbePlayerWorkspaceTypedView
import cn.velvatec.ui.workspace.DbeWorkspaceBindingCard
import cn.velvatec.ui.workspace.DbeWorkspaceContextAction
import cn.velvatec.ui.workspace.DbeWorkspaceOptionRow
import cn.velvatec.ui.workspace.dbeWorkspaceAssetContextActions

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Every outbound request (bind, create, rename, delete, status messages, data refreshes) goes
 * through commands, so this class only edits local state and redraws.
 */
class DbePlayerWorkspaceTypedSession(
    private val commands: DbePlayerWorkspaceTypedCommands,
) : DbePlayerWorkspaceTypedOwner {
    /**
     * The code branches on the three section strings; any other value reaches the else branches,
     * which yield no mounted rows, no actions and an empty saved name.
     */
    override var activeSection = "model"
        private set
    /**
     * Text-field contents used as the new name by rename_graph, rename_package, rename_tree and
     * create_package; isDirty compares it with savedSelectedName.
     */
    override var nameDraft = ""

    /**
     * Model kept as the edit target when no model row is selected; acceptSnapshot and setPack
     * recompute it, and openModelFromPack sets it directly.
     */
    var editingModelIndex = ""
        private set
    /**
     * Always stored after LocalPackRoots.safePackId; acceptAnimationGraphs drops lists whose
     * packId differs from this value.
     */
    var packId = "default"
        private set
    /**
     * Invoked as the last step of every refresh, after the view has been updated.
     */
    var onRefresh: () -> Unit = {}

    /**
     * Null until the first server snapshot; while null the status reads loading,
     * bindingTransferAvailable is false and no mounted row validates.
     */
    private var snapshot: S2CPlayerWorkspaceSnapshotPayload? = null
    /**
     * Server-sent graph list for packId; cleared when setPack switches to a different pack.
     */
    private var graphs: List<NpcAnimationGraphListEntry> = emptyList()
    /**
     * Both local lists are read only while localPackSelected is true; otherwise state trees come
     * from the snapshot and graphs from the server list alone.
     */
    private var localStateTrees: List<NpcStateTreeOptionPayload> = emptyList()
    private var localAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var localPackSelected = false
    /**
     * Applied by graphEntries to the server and local graph lists alike: deleted ids are hidden
     * and overrides replace display names.
     */
    private var localAnimationGraphNameOverrides: Map<String, String> = emptyMap()
    private var localDeletedAnimationGraphIds: Set<String> = emptySet()
    /**
     * Last view given to refresh; handlers redraw only when it is set.
     */
    private var mountedView: DbePlayerWorkspaceTypedView? = null
    private var selectedRow: String? = null
    private var selectedMountedRow: String? = null

    /**
     * Prefers the row selected in the animation graph section and falls back to the graph bound in
     * the snapshot; a blank bound id counts as none.
     */
    fun selectedAnimationGraphId(): String? = selectedAnimationGraphAssetId() ?: snapshot?.currentAnimationGraphId?.takeIf { it.isNotBlank() }

    /**
     * Checks the merged graph list first and uses the snapshot's blueprint name only when the
     * snapshot's bound graph is the same id.
     */
    fun selectedAnimationGraphBlueprintName(): String? {
        val graphId = selectedAnimationGraphId() ?: return null
        return graphEntries().firstOrNull { it.graphId == graphId }?.blueprintName
            ?: snapshot?.takeIf { it.currentAnimationGraphId == graphId }?.currentAnimationGraphBlueprintName
    }

    /**
     * A selected model row wins over editingModelIndex; a blank editing index yields null.
     */
    fun selectedModelIndex(): String? = selectedModelAsset()
        ?: editingModelIndex.takeIf { it.isNotBlank() }

    /**
     * The snapshot is stored first because isMountedRow and selectedModelAsset read it; a mounted
     * row that is no longer bound is dropped here.
     */
    fun acceptSnapshot(payload: S2CPlayerWorkspaceSnapshotPayload) {
        snapshot = payload
        selectedMountedRow = selectedMountedRow?.takeIf(::isMountedRow)
        val availableModels = payload.models.map { it.modelIndex }.toSet()
        val selectedModel = selectedModelAsset()
        // Fallback chain, for example: in the graph section with editingModelIndex "a:x" absent
        // from models and currentModelIndex "a:y" present, the result is "a:y"; with no models at
        // all it becomes "". A selected model row is taken even when it is missing from the list.
        editingModelIndex = selectedModel
            ?: editingModelIndex.takeIf(availableModels::contains)
            ?: payload.currentModelIndex.takeIf(availableModels::contains)
            ?: payload.models.firstOrNull()?.modelIndex.orEmpty()
        // This overwrites any unsaved state tree name edit; in the graph section the draft is
        // synced later by acceptAnimationGraphs once the requested list arrives.
        if (activeSection == "state_tree") syncNameDraftFromSelection()
        if (activeSection == "animation_graph") commands.requestAnimationGraphs()
        mountedView?.let { refresh(it) }
    }

    /**
     * Lists for another pack are ignored; inside the graph section the selected row survives only
     * if it is the bound graph or still present in the merged entries, while rows from other
     * sections are left alone.
     */
    fun acceptAnimationGraphs(payload: S2CNpcAnimationGraphListPayload) {
        if (payload.packId != packId) return
        graphs = payload.entries
        selectedRow = selectedRow?.takeIf { activeSection != "animation_graph" ||
            it == snapshot?.currentAnimationGraphId ||
            graphEntries().any { graph -> graph.graphId == it }
        }
        if (activeSection == "animation_graph") syncNameDraftFromSelection()
        // Outside the graph section the new list is stored without a redraw.
        if (activeSection == "animation_graph") mountedView?.let { refresh(it) }
    }

    /**
     * A null pack turns off local mode and clears both local lists; the override and deleted-id
     * maps are replaced on every call.
     */
    fun setLocalPack(
        pack: DbeWorkspacePackInfo?,
        animationGraphNameOverrides: Map<String, String> = emptyMap(),
        deletedAnimationGraphIds: Set<String> = emptySet(),
    ) {
        localPackSelected = pack != null
        localAnimationGraphNameOverrides = animationGraphNameOverrides
        localDeletedAnimationGraphIds = deletedAnimationGraphIds
        // Package labels are keyed by the top-level assets of the state_tree board only, while
        // trees are collected from every depth.
        val stateTreeBoard = pack?.boards()?.firstOrNull { it.id() == "state_tree" }
        val stateTreePackageNames = stateTreeBoard?.assets().orEmpty().associate { it.assetId() to it.label() }
        localStateTrees = stateTreeBoard?.let { flattenAssets(it.assets()) }.orEmpty()
            .filter { it.kind() == DbeWorkspaceTreeItemKind.STATE_TREE }
            .mapNotNull { item ->
                val id = item.assetId().trim()
                // Segments after "state_trees/": the first one is the package when more than one is present
                val parts = id.substringAfter("state_trees/", "")
                    .split('/')
                    .filter(String::isNotBlank)
                // Example: "ns:state_trees/combat/idle" gives parts ["combat","idle"], package
                // "combat" and treePath "idle"; "ns:state_trees/idle" gives package "" and
                // treePath ""; an id with nothing after "state_trees/" is skipped.
                if (id.isBlank() || parts.isEmpty()) return@mapNotNull null
                val packageId = if (parts.size > 1) parts.first() else ""
                NpcStateTreeOptionPayload(
                    id = id,
                    displayName = item.label().ifBlank { parts.last() },
                    packageId = packageId,
                    packageDisplayName = stateTreePackageNames[packageId].orEmpty().ifBlank { packageId },
                    treePath = parts.drop(1).firstOrNull().orEmpty(),
                    hasError = false,
                    hasWarning = false,
                )
            }
            .distinctBy { it.id }
        // Any exception from the file store yields an empty list, which sends control to the
        // board-based fallback below.
        val loadedGraphs = pack?.let {
            runCatching {
                AnimationGraphFileStore.withPack(it.id()) {
                    // A display_name that is missing, not a string or blank falls back to the last
                    // path segment, e.g. "animation_graphs/run" becomes "run".
                    AnimationGraphFileStore.listSources().map { source ->
                        val displayName = runCatching { source.config.get("display_name")?.asString?.trim() }
                            .getOrNull()
                            .orEmpty()
                            .ifBlank { source.graphId.path.substringAfterLast('/') }
                        NpcAnimationGraphListEntry(
                            graphId = source.graphId.toString(),
                            displayName = displayName,
                            modelIndex = source.modelIndex,
                            skeletonId = source.skeletonId,
                            blueprintName = source.blueprintName,
                        )
                    }
                }
            }.getOrDefault(emptyList())
        }.orEmpty()
        // Used only when the file store returned nothing; these entries carry blank modelIndex and
        // blueprintName, so they count as compatible with any model but bindingTransferAvailable
        // rejects them because the blueprint is blank.
        localAnimationGraphs = loadedGraphs.ifEmpty {
            pack?.boards()?.firstOrNull { it.id() == "animation_blueprint" }
                ?.let { flattenAssets(it.assets()) }
                .orEmpty()
                .filter { it.kind() == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT && it.assetId().isNotBlank() }
                .map {
                    NpcAnimationGraphListEntry(
                        graphId = it.assetId(),
                        displayName = it.label(),
                        modelIndex = "",
                        blueprintName = "",
                    )
                }
        }
        // Runs after the local lists are replaced so that a selection pointing at a vanished local
        // asset is cleared before redrawing.
        pruneMissingLocalSelection()
        mountedView?.let { refresh(it) }
    }

    /**
     * Failed operations change nothing; only delete and delete_package clear state, and every
     * other operation just redraws.
     */
    fun acceptStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
        if (!payload.ok) return
        val affected = payload.affectedTreeIds.toSet()
        when (payload.operation) {
            "delete" -> {
                if (selectedTreeId() == payload.treeId) {
                    selectedRow = null
                    nameDraft = ""
                }
                if (selectedMountedRow == "state_tree:${payload.treeId}") selectedMountedRow = null
            }
            "delete_package" -> {
                // The selected package is cleared either when it equals payload.sourceTreeId or
                // when the selected tree is among the affected ids.
                if (selectedPackageId() == payload.sourceTreeId || selectedTreeId() in affected) {
                    selectedRow = null
                    nameDraft = ""
                }
                if (selectedMountedRow?.removePrefix("state_tree:") in affected) {
                    selectedMountedRow = null
                }
            }
        }
        mountedView?.let { refresh(it) }
    }

    /**
     * Rebuilds the whole view from current state and remembers the view so later handlers can
     * redraw it.
     */
    override fun refresh(view: DbePlayerWorkspaceTypedView) {
        mountedView = view
        val payload = snapshot
        val stateTrees = payload?.stateTreeBindings.orEmpty()
        // Labels are computed once and indexed in step with stateTrees, so the mounted rows and
        // the binding card show the same text.
        val stateTreeLabels = stateTrees.map { stateTreeBindingLabel(it, payload) }
        val graph = animationGraphBindingLabel(payload)
        // Mounted rows follow the active section; the model row is hidden when the current model
        // is the vanilla one, since there is nothing to unbind.
        val packageMounted = when (activeSection) {
            "model" -> payload?.currentModelIndex?.takeIf { it.isNotBlank() }?.takeIf { it != vanillaPlayerModelId(payload) }?.let {
                listOf(DbeWorkspaceOptionRow("model:$it", modelBindingLabel(it, payload), mountedRow = selectedMountedRow == "model:$it"))
            }
            "animation_graph" -> payload?.currentAnimationGraphId?.takeIf { it.isNotBlank() }?.let {
                listOf(DbeWorkspaceOptionRow("animation_graph:$it", Component.literal(graph.orEmpty()), mountedRow = selectedMountedRow == "animation_graph:$it"))
            }
            "state_tree" -> stateTrees.mapIndexed { index, stateTree ->
                DbeWorkspaceOptionRow("state_tree:$stateTree", Component.literal(stateTreeLabels[index]), mountedRow = selectedMountedRow == "state_tree:$stateTree")
            }
            else -> emptyList()
        }.orEmpty()
        // Exactly three binding cards in fixed order, each falling back to the unbound label.
        val modelBinding = payload?.currentModelIndex?.takeIf(String::isNotBlank)
        view.replaceBindingCards(
            this,
            listOf(
                DbeWorkspaceBindingCard("model", Component.translatable("screen.dbe_npc.workspace.asset.model"), modelBinding?.let { modelBindingLabel(it, payload) } ?: Component.translatable("screen.dbe_npc.workspace.common.unbound")),
                DbeWorkspaceBindingCard("state_tree", Component.translatable("screen.dbe_npc.workspace.board.state_tree"), if (stateTreeLabels.isNotEmpty()) Component.literal(stateTreeLabels.joinToString("、")) else Component.translatable("screen.dbe_npc.workspace.common.unbound")),
                DbeWorkspaceBindingCard("animation_graph", Component.translatable("screen.dbe_npc.workspace.npc.field.animation_graph"), graph?.let(Component::literal) ?: Component.translatable("screen.dbe_npc.workspace.common.unbound")),
            ),
        )
        view.replaceMountedAssets(this, packageMounted)
        view.updateModelPreview(true)
        // The name field is editable only in the two naming sections and only while a row is
        // selected.
        val selectionMode = activeSection == "state_tree" || activeSection == "animation_graph"
        view.updateSelection(selectedTitle(payload), selectedRow != null)
        view.updateNameDraft(nameDraft, selectionMode && selectedRow != null)
        view.hint.setText(Component.translatable("screen.dbe_npc.workspace.player.tab_hint.$activeSection"))
        view.panelStatus.setText(selectionStatus(payload))
        // Branch order matters: a package row (no tree) is matched before a tree row, and a
        // "tree:" row that no list resolves falls through to create_package alone.
        val actions = buildList {
            when {
                activeSection == "animation_graph" -> {
                    add("create_graph" to Component.translatable("screen.dbe_npc.workspace.common.create"))
                    // Open, rename, copy and delete are offered only when the selected row
                    // resolves to a graph entry or to the snapshot's bound graph.
                    selectedAnimationGraph()?.let {
                        add("open_graph" to Component.translatable("screen.dbe_npc.workspace.common.open"))
                        add("rename_graph" to Component.translatable("screen.dbe_npc.workspace.common.rename"))
                        add("copy_graph" to Component.translatable("screen.dbe_npc.workspace.common.copy"))
                        add("delete_graph" to Component.translatable("screen.dbe_npc.workspace.common.delete"))
                    }
                }
                activeSection == "state_tree" && selectedPackageId() != null && selectedTreeId() == null -> {
                    add("create_tree" to Component.translatable("screen.dbe_npc.workspace.common.create"))
                    add("rename_package" to Component.translatable("screen.dbe_npc.workspace.common.rename"))
                    add("copy_package" to Component.translatable("screen.dbe_npc.workspace.common.copy"))
                    add("delete_package" to Component.translatable("screen.dbe_npc.workspace.common.delete"))
                }
                activeSection == "state_tree" && selectedTree() != null -> {
                    add("create_tree" to Component.translatable("screen.dbe_npc.workspace.common.create"))
                    add("open_tree" to Component.translatable("screen.dbe_npc.workspace.common.open"))
                    add("rename_tree" to Component.translatable("screen.dbe_npc.workspace.common.rename"))
                    add("copy_tree" to Component.translatable("screen.dbe_npc.workspace.common.copy"))
                    add("delete_tree" to Component.translatable("screen.dbe_npc.workspace.common.delete"))
                }
                activeSection == "state_tree" -> add("create_package" to Component.translatable("screen.dbe_npc.workspace.common.create"))
            }
        }
        // Buttons call back into runAction with the action id given here.
        view.replaceActions(actions, ::runAction)
        onRefresh()
    }

    /**
     * Reselecting the current section is a no-op; the switch and the reset of selection and draft
     * happen inside the lambda given to requestContextChange, so nothing changes until that call
     * runs it.
     */
    override fun selectSection(section: String) {
        if (section == activeSection) return
        commands.requestContextChange {
            activeSection = section
            selectedRow = null
            selectedMountedRow = null
            nameDraft = ""
            if (section == "animation_graph") commands.requestAnimationGraphs()
            mountedView?.let { refresh(it) }
        }
    }

    /**
     * An id that is not currently bound clears both selections; a valid one switches section
     * directly and maps to the section's row form, e.g. "state_tree:x" becomes selectedRow
     * "tree:x".
     */
    override fun selectMountedAsset(rowId: String) {
        selectedMountedRow = rowId.takeIf(::isMountedRow)
        when {
            selectedMountedRow?.startsWith("model:") == true -> {
                activeSection = "model"
                selectedRow = selectedMountedRow!!.removePrefix("model:")
                nameDraft = ""
            }
            selectedMountedRow?.startsWith("state_tree:") == true -> {
                activeSection = "state_tree"
                selectedRow = "tree:${selectedMountedRow!!.removePrefix("state_tree:")}"
                syncNameDraftFromSelection()
            }
            selectedMountedRow?.startsWith("animation_graph:") == true -> {
                activeSection = "animation_graph"
                selectedRow = selectedMountedRow!!.removePrefix("animation_graph:")
                syncNameDraftFromSelection()
            }
            else -> {
                selectedRow = null
                nameDraft = ""
            }
        }
        mountedView?.let { refresh(it) }
    }

    /**
     * Model rows get no context actions; state tree and graph rows get them only while still
     * bound.
     */
    override fun mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction> = when {
        rowId.startsWith("state_tree:") && isMountedRow(rowId) -> dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.STATE_TREE)
        rowId.startsWith("animation_graph:") && isMountedRow(rowId) -> dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT)
        else -> emptyList()
    }

    /**
     * Selects the row first so runAction resolves the action against it; model rows are ignored.
     */
    override fun runMountedAssetContextAction(rowId: String, action: String) {
        if (!rowId.startsWith("state_tree:") && !rowId.startsWith("animation_graph:")) return
        selectMountedAsset(rowId)
        runAction(action)
    }

    /**
     * Switching to a different normalized pack clears the graph list and selections and re-derives
     * editingModelIndex from the snapshot; the same pack only redraws.
     */
    override fun setPack(packId: String) {
        val normalized = LocalPackRoots.safePackId(packId)
        if (normalized != this.packId) {
            graphs = emptyList()
            editingModelIndex = snapshot?.currentModelIndex?.takeIf { it.isNotBlank() }
                ?: snapshot?.models?.firstOrNull()?.modelIndex.orEmpty()
            selectedRow = null
            selectedMountedRow = null
            nameDraft = ""
        }
        this.packId = normalized
        mountedView?.let { refresh(it) }
    }

    /**
     * With add false the answer depends only on a valid mounted selection. With add true, e.g. a
     * selected graph whose modelIndex is "m1" while the current model is "m2" is rejected, as is
     * any graph already bound or lacking a blueprint name.
     */
    fun bindingTransferAvailable(add: Boolean): Boolean {
        val payload = snapshot ?: return false
        if (!add) return selectedMountedRow?.let(::isMountedRow) == true
        return when (activeSection) {
            "model" -> selectedModelAsset()?.let { it != payload.currentModelIndex } ?: false
            "animation_graph" -> selectedAnimationGraph()?.let {
                it.graphId != payload.currentAnimationGraphId && it.blueprintName.isNotBlank() && animationGraphCompatible(it)
            } ?: false
            "state_tree" -> selectedTreeId()?.let { it !in payload.stateTreeBindings } ?: false
            else -> false
        }
    }

    /**
     * Rechecks availability so a stale button press sends nothing.
     */
    fun runBindingTransfer(add: Boolean) {
        if (!bindingTransferAvailable(add)) return
        if (!add) {
            removeSelectedMountedAsset()
            return
        }
        when (activeSection) {
            "model" -> selectedModelAsset()?.let(commands::applyModel)
            "animation_graph" -> {
                val selected = selectedAnimationGraph()
                when {
                    selected == null -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
                    selected.blueprintName.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.graph_model_missing"))
                    !animationGraphCompatible(selected) -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.graph_model_mismatch"))
                    else -> commands.bindAnimationGraph(selected.blueprintName)
                }
            }
            "state_tree" -> {
                val treeId = selectedTreeId()
                when {
                    treeId == null -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree"))
                    treeId in snapshot?.stateTreeBindings.orEmpty() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_already_bound"))
                    else -> setStateTreeBinding(treeId, true)
                }
            }
        }
    }

    /**
     * The mounted selection is cleared right after the request is issued, not when a later
     * snapshot confirms it; removing a model means applying the vanilla model.
     */
    private fun removeSelectedMountedAsset() {
        val row = selectedMountedRow?.takeIf(::isMountedRow) ?: return
        when {
            row.startsWith("model:") -> vanillaPlayerModelId(snapshot)?.let(commands::applyModel)
            row.startsWith("state_tree:") -> setStateTreeBinding(row.removePrefix("state_tree:"), false)
            row.startsWith("animation_graph:") -> commands.unbindAnimationGraph()
            else -> return
        }
        selectedMountedRow = null
    }

    /**
     * Unlike selectSection, this bypasses requestContextChange and does not clear the old graph
     * list when the pack changes.
     */
    fun openSectionFromPack(packId: String, section: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = section
        selectedRow = null
        selectedMountedRow = null
        nameDraft = ""
        if (section == "animation_graph") commands.requestAnimationGraphs()
        mountedView?.let { refresh(it) }
    }

    /**
     * Sets both selectedRow and editingModelIndex so the model stays the edit target after leaving
     * the section.
     */
    fun openModelFromPack(packId: String, modelIndex: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "model"
        selectedRow = modelIndex
        selectedMountedRow = null
        editingModelIndex = modelIndex
        nameDraft = ""
        mountedView?.let { refresh(it) }
    }

    /**
     * The draft is reset first, so a tree id that no list knows leaves it empty.
     */
    fun openStateTreeFromPack(packId: String, treeId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        selectedRow = "tree:$treeId"
        selectedMountedRow = null
        nameDraft = ""
        syncNameDraftFromSelection()
        mountedView?.let { refresh(it) }
    }

    /**
     * syncNameDraftFromSelection overwrites nameDraft here, so no reset beforehand is needed.
     */
    fun openStateTreePackageFromPack(packId: String, packageId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        selectedRow = "package:$packageId"
        selectedMountedRow = null
        syncNameDraftFromSelection()
        mountedView?.let { refresh(it) }
    }

    /**
     * With no snapshot yet, a full refresh is requested; acceptSnapshot will then request graphs
     * because this section is active. Otherwise the graph list is requested only when the id is
     * not known yet. The draft stays empty until acceptAnimationGraphs syncs it.
     */
    fun openAnimationGraphFromPack(packId: String, graphId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "animation_graph"
        selectedRow = graphId
        selectedMountedRow = null
        nameDraft = ""
        if (snapshot == null) {
            mountedView?.let { refresh(it) }
            commands.requestRefresh()
        } else {
            mountedView?.let { refresh(it) }
            if (graphEntries().none { it.graphId == graphId }) commands.requestAnimationGraphs()
        }
    }

    /**
     * Copy and delete actions act on the current selection and send nothing when it does not
     * resolve; delete_package is skipped while a tree is selected.
     */
    override fun runAction(action: String) {
        when (action) {
            "create_graph" -> {
                val graphId = nextAnimationGraphId()
                // An id that does not parse as a ResourceLocation creates nothing.
                ResourceLocation.tryParse(graphId)?.let {
                    commands.createAnimationGraph(graphId, defaultBlueprintNameForGraph(it))
                }
            }
            "open_graph" -> commands.openAnimationGraph(selectedRow, packId)
            "rename_graph" -> {
                val selected = selectedAnimationGraph()
                val name = nameDraft.trim()
                when {
                    selected == null -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
                    name.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.graph_name_empty"))
                    // The name is checked against the saved display name, so trailing spaces alone
                    // do not count as a change.
                    name == selected.displayName -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.name_unchanged"))
                    else -> commands.renameAnimationGraph(selected.graphId, name)
                }
            }
            "copy_graph" -> selectedAnimationGraph()?.let { commands.copyAnimationGraph(it.graphId) }
            "delete_graph" -> selectedAnimationGraph()?.let { commands.deleteAnimationGraph(it.graphId, it.blueprintName) }
            "create_package" -> {
                // Ids follow "player", "player_2" and so on; a blank draft uses the translated
                // default name with the id filled in.
                val packageId = nextStateTreePackageId("player")
                val packageName = nameDraft.trim()
                commands.createStateTreePackage(
                    packageId,
                    packageName.ifBlank { Component.translatable("screen.dbe_npc.workspace.player.default_package_name", packageId).string },
                )
            }
            "rename_package" -> {
                val packageId = selectedPackageId()
                val name = nameDraft.trim()
                when {
                    // Renaming a package is refused while a tree, rather than the package row, is
                    // selected, even though selectedPackageId resolves the tree's package.
                    packageId == null || selectedTreeId() != null -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree_package"))
                    name.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.package_name_empty"))
                    name == savedSelectedName() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.package_name_unchanged"))
                    else -> commands.renameStateTreePackage(packageId, name)
                }
            }
            "copy_package" -> selectedPackageId()?.let { commands.copyStateTreePackage(it, nextStateTreePackageId("${it}_copy")) }
            "delete_package" -> selectedPackageId()?.takeIf { selectedTreeId() == null }?.let(commands::deleteStateTreePackage)
            "create_tree" -> {
                val packageId = selectedPackageId()
                // New trees get "dbe_npc:state_trees/<package>/state_tree", with _2, _3 and so on
                // added on collision.
                if (packageId == null) commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree_package"))
                else commands.createStateTree(nextStateTreeId(packageId, "state_tree"))
            }
            "rename_tree" -> {
                val selected = selectedTree()
                val name = nameDraft.trim()
                when {
                    selected == null -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree"))
                    name.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.state_tree_name_empty"))
                    name == selected.displayName -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.name_unchanged"))
                    else -> commands.renameStateTree(selected.id, name)
                }
            }
            "copy_tree" -> selectedTreeId()?.let { commands.copyStateTree(it, nextCopiedStateTreeId(it)) }
            "open_tree" -> selectedTreeId()?.let { commands.openStateTree(it, packId) }
            "delete_tree" -> selectedTreeId()?.let(commands::deleteStateTree)
        }
    }

    /**
     * Only "tree:" rows count; a "package:" row yields null.
     */
    private fun selectedTreeId(): String? = selectedRow?.takeIf { it.startsWith("tree:") }?.removePrefix("tree:")
    /**
     * A mounted id is valid only while it matches the current snapshot; a model row is also
     * rejected when it names the vanilla model.
     */
    private fun isMountedRow(rowId: String): Boolean {
        val payload = snapshot
        return when {
            rowId.startsWith("model:") -> rowId.removePrefix("model:").let {
                it == payload?.currentModelIndex && it != vanillaPlayerModelId(payload)
            }
            rowId.startsWith("state_tree:") -> rowId.removePrefix("state_tree:") in payload?.stateTreeBindings.orEmpty()
            rowId.startsWith("animation_graph:") -> rowId.removePrefix("animation_graph:") == payload?.currentAnimationGraphId
            else -> false
        }
    }

    /**
     * An explicit package row wins; otherwise the package of the selected tree is used when that
     * package id is not blank.
     */
    private fun selectedPackageId(): String? = selectedRow?.takeIf { it.startsWith("package:") }?.removePrefix("package:")
        ?: selectedTree()?.packageId?.takeIf(String::isNotBlank)

    private fun availableStateTrees(payload: S2CPlayerWorkspaceSnapshotPayload? = snapshot): List<NpcStateTreeOptionPayload> =
        if (localPackSelected) localStateTrees else payload?.availableStateTrees.orEmpty()

    /**
     * In local mode server entries come first, so distinctBy keeps the server entry when ids
     * collide; overrides are applied before deduplication.
     */
    private fun graphEntries(): List<NpcAnimationGraphListEntry> {
        val source = if (localPackSelected) {
            graphs + localAnimationGraphs
        } else {
            graphs
        }
        return source
            .asSequence()
            .filterNot { it.graphId in localDeletedAnimationGraphIds }
            .map { graph -> localAnimationGraphNameOverrides[graph.graphId]?.let { graph.copy(displayName = it) } ?: graph }
            .distinctBy { it.graphId }
            .toList()
    }

    /**
     * In local mode, drops a selection that no longer resolves against the new local lists;
     * outside local mode selections are kept.
     */
    private fun pruneMissingLocalSelection() {
        if (!localPackSelected) return
        val missing = when {
            activeSection == "state_tree" && selectedRow?.startsWith("tree:") == true -> selectedTree() == null
            activeSection == "state_tree" && selectedRow?.startsWith("package:") == true ->
                localStateTrees.none { it.packageId == selectedPackageId() }
            activeSection == "animation_graph" && selectedRow != null -> selectedAnimationGraph() == null
            else -> false
        }
        if (missing) {
            selectedRow = null
            nameDraft = ""
        }
    }

    /**
     * Depth-first pre-order: each node comes before its children.
     */
    private fun flattenAssets(nodes: List<DbeWorkspaceTreeItem>): List<DbeWorkspaceTreeItem> =
        nodes.flatMap { listOf(it) + flattenAssets(it.children()) }
    /**
     * Searches the active source first and then the snapshot's list, so a server tree is still
     * found in local mode.
     */
    private fun selectedTree(): NpcStateTreeOptionPayload? = selectedTreeId()?.let { treeId ->
        (availableStateTrees() + snapshot?.availableStateTrees.orEmpty())
            .firstOrNull { it.id == treeId }
    }
    /**
     * When the bound graph is missing from the list, an entry is built from the snapshot so it can
     * still be renamed, copied or deleted.
     */
    private fun selectedAnimationGraph(): NpcAnimationGraphListEntry? = selectedAnimationGraphAssetId()?.let { graphId ->
        graphEntries().firstOrNull { it.graphId == graphId } ?: snapshot?.takeIf { it.currentAnimationGraphId == graphId }?.let {
            NpcAnimationGraphListEntry(
                blueprintName = it.currentAnimationGraphBlueprintName,
                graphId = graphId,
                modelIndex = it.currentModelIndex,
                displayName = animationGraphBindingLabel(it).orEmpty(),
            )
        }
    }
    /**
     * Sends the complete new binding list; e.g. current ["a","b"] with "a" added stays ["a","b"]
     * and nothing is sent.
     */
    private fun setStateTreeBinding(treeId: String, bound: Boolean) {
        val current = snapshot?.stateTreeBindings.orEmpty()
        val next = if (bound) (current + treeId).distinct() else current.filterNot { it == treeId }
        if (next != current) commands.replaceStateTreeBindings(next)
    }
    /**
     * A graph with a blank modelIndex is treated as compatible with any model.
     */
    private fun animationGraphCompatible(entry: NpcAnimationGraphListEntry): Boolean = if (entry.modelIndex.isNotBlank()) {
        entry.modelIndex == snapshot?.currentModelIndex
    } else {
        true
    }
    /**
     * Falls back to the last segment of the id, e.g. "ns:state_trees/pkg/idle" becomes "idle".
     */
    private fun stateTreeBindingLabel(id: String, payload: S2CPlayerWorkspaceSnapshotPayload?): String = (availableStateTrees(payload) + payload?.availableStateTrees.orEmpty())
        .firstOrNull { it.id == id }?.displayName?.takeIf(String::isNotBlank) ?: id.substringAfterLast('/').substringAfterLast(':')
    /**
     * Null when nothing is bound; otherwise the entry's display name or the last id segment.
     */
    private fun animationGraphBindingLabel(payload: S2CPlayerWorkspaceSnapshotPayload?): String? =
        payload?.currentAnimationGraphId?.takeIf(String::isNotBlank)?.let { graphId ->
            graphEntries().firstOrNull { it.graphId == graphId }?.displayName?.takeIf(String::isNotBlank)
                ?: graphId.substringAfterLast('/').substringAfterLast(':')
        }
    /**
     * Falls back to the part after the last ':', e.g. "ns:knight" becomes "knight".
     */
    private fun modelBindingLabel(id: String, payload: S2CPlayerWorkspaceSnapshotPayload?): Component =
        (payload?.models.orEmpty()).firstOrNull { it.modelIndex == id }
            ?.let { modelDisplayName(it.displayName) }
            ?: Component.literal(id.substringAfterLast(':'))
    /**
     * The vanilla model is the one whose displayName equals this translation key; with no such
     * model the result is null.
     */
    private fun vanillaPlayerModelId(payload: S2CPlayerWorkspaceSnapshotPayload?): String? = payload?.models.orEmpty()
        .firstOrNull { it.displayName == "screen.dbe_npc.workspace.player.model.vanilla" }?.modelIndex
    /**
     * Both selectors return null outside their own section, so a row left from another section
     * never leaks in.
     */
    private fun selectedModelAsset(): String? = selectedRow?.takeIf { activeSection == "model" && it.isNotBlank() }
    private fun selectedAnimationGraphAssetId(): String? = selectedRow?.takeIf { activeSection == "animation_graph" && it.isNotBlank() }

    /**
     * FOLDER assets stand for state tree packages and match only while no tree row is selected.
     */
    fun isPackAssetSelected(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean = when (kind) {
        DbeWorkspaceTreeItemKind.MODEL -> activeSection == "model" && selectedModelAsset() == assetId
        DbeWorkspaceTreeItemKind.STATE_TREE -> activeSection == "state_tree" && selectedTreeId() == assetId
        DbeWorkspaceTreeItemKind.FOLDER -> activeSection == "state_tree" && selectedTreeId() == null && selectedPackageId() == assetId
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> activeSection == "animation_graph" && selectedAnimationGraphAssetId() == assetId
        else -> false
    }

    /**
     * Compares against the snapshot only, regardless of the active section.
     */
    fun isPackAssetActive(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean = when (kind) {
        DbeWorkspaceTreeItemKind.MODEL -> snapshot?.currentModelIndex == assetId
        DbeWorkspaceTreeItemKind.STATE_TREE -> snapshot?.stateTreeBindings.orEmpty().contains(assetId)
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> snapshot?.currentAnimationGraphId == assetId
        else -> false
    }

    /**
     * Model mismatch can only be flagged for graphs present in the merged list.
     */
    fun packAssetDetail(kind: DbeWorkspaceTreeItemKind, assetId: String): Component {
        val active = isPackAssetActive(kind, assetId)
        val incompatible = kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT &&
            graphEntries().firstOrNull { it.graphId == assetId }?.let { !animationGraphCompatible(it) } == true
        return when {
            active && incompatible -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound")
                .append(Component.literal(" · "))
                .append(Component.translatable("screen.dbe_npc.workspace.player.detail.model_mismatch"))
            active -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound")
            incompatible -> Component.translatable("screen.dbe_npc.workspace.player.detail.model_mismatch")
            else -> Component.empty()
        }
    }

    /**
     * Graph titles without a display name use the last path segment; every unresolved case shows
     * not selected.
     */
    private fun selectedTitle(payload: S2CPlayerWorkspaceSnapshotPayload?): Component = when (activeSection) {
        "model" -> selectedModelAsset()?.let { id ->
            payload?.models.orEmpty().firstOrNull { it.modelIndex == id }?.let { modelDisplayName(it.displayName) }
                ?: Component.literal(id.substringAfterLast(':'))
        }
        "state_tree" -> selectedTree()?.displayName?.let(Component::literal)
        "animation_graph" -> selectedAnimationGraph()?.let {
            Component.literal(it.displayName.ifBlank { it.graphId.substringAfterLast('/') })
        }
        else -> null
    } ?: Component.translatable("screen.dbe_npc.workspace.common.not_selected")

    /**
     * Order matters: a model row that differs from the current model reads "selected", an equal
     * one reads "active"; a graph row that resolves to nothing falls through to the synced text.
     */
    private fun selectionStatus(payload: S2CPlayerWorkspaceSnapshotPayload?): Component = when {
        payload == null -> Component.translatable("screen.dbe_npc.workspace.player.status.loading_data")
        selectedRow == null -> Component.translatable("screen.dbe_npc.workspace.common.not_selected")
        activeSection == "model" && selectedModelAsset() != payload.currentModelIndex ->
            Component.translatable("screen.dbe_npc.workspace.player.status.model_selected")
        activeSection == "model" -> Component.translatable("screen.dbe_npc.workspace.player.status.model_active")
        activeSection == "animation_graph" && selectedAnimationGraph() != null ->
            Component.translatable("screen.dbe_npc.workspace.player.status.graph_selected")
        selectedRow?.startsWith("package:") == true ->
            Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_package_selected", savedSelectedName())
        selectedTree() != null ->
            Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_selected", selectedTree()?.displayName.orEmpty())
        else -> Component.translatable("screen.dbe_npc.workspace.common.synced")
    }

    /**
     * Only the naming sections can be dirty, and a blank draft never is.
     */
    val isDirty: Boolean
        get() = (activeSection == "state_tree" || activeSection == "animation_graph") &&
            nameDraft.isNotBlank() && nameDraft != savedSelectedName()

    /**
     * Restores the draft from the saved name and redraws.
     */
    fun discardChanges() {
        syncNameDraftFromSelection()
        mountedView?.let { refresh(it) }
    }

    /**
     * For a package row, the name is taken from the first known tree in that package, so a package
     * with no known trees yields "".
     */
    private fun savedSelectedName(): String = when (activeSection) {
        "state_tree" -> if (selectedRow?.startsWith("package:") == true) {
            selectedPackageId()?.let { packageId ->
                availableStateTrees().firstOrNull { it.packageId == packageId }?.packageDisplayName
            }.orEmpty()
        } else {
            selectedTree()?.displayName.orEmpty()
        }
        "animation_graph" -> selectedAnimationGraph()?.displayName.orEmpty()
        else -> ""
    }

    /**
     * The package branch strips the prefix from the row directly, so only "package:" rows use the
     * package name; tree rows use the tree's display name.
     */
    private fun syncNameDraftFromSelection() {
        nameDraft = when (activeSection) {
            "state_tree" -> if (selectedRow?.startsWith("package:") == true) {
                val packageId = selectedRow!!.removePrefix("package:")
                availableStateTrees()
                    .firstOrNull { it.packageId == packageId }
                    ?.packageDisplayName
                    .orEmpty()
            } else {
                selectedTree()?.displayName.orEmpty()
            }
            "animation_graph" -> selectedAnimationGraph()?.displayName.orEmpty()
            else -> ""
        }
    }

    /**
     * Example: existing {"player","player_2"} gives "player_3"; a free base is returned unchanged.
     */
    private fun nextStateTreePackageId(base: String): String = availableStateTrees()
        .mapNotNull { it.packageId.takeIf(String::isNotBlank) }
        .toSet()
        .let { existing ->
            if (base !in existing) return@let base
            var index = 2
            while ("${base}_$index" in existing) index++
            "${base}_$index"
        }

    /**
     * Collisions are checked on full packaged ids within the active source only.
     */
    private fun nextStateTreeId(packageId: String, base: String): String = availableStateTrees()
        .map { it.id }
        .toSet()
        .let { existing ->
            val idBase = packagedStateTreeId(packageId, base)
            if (idBase !in existing) return@let idBase
            var index = 2
            while (packagedStateTreeId(packageId, "${base}_$index") in existing) index++
            packagedStateTreeId(packageId, "${base}_$index")
        }

    /**
     * Example: "ns:state_trees/p/idle" becomes "ns:state_trees/p/idle_copy", or "..._copy_2" when
     * that is taken; an unparsable id simply gets "_copy" appended.
     */
    private fun nextCopiedStateTreeId(sourceId: String): String {
        val location = ResourceLocation.tryParse(sourceId)
        val idBase = if (location != null) "${location.namespace}:${location.path}_copy" else "${sourceId}_copy"
        val existing = availableStateTrees().map { it.id }.toSet()
        if (idBase !in existing) return idBase
        var index = 2
        while ("${idBase}_$index" in existing) index++
        return "${idBase}_$index"
    }

    /**
     * Compares only the last path segment of every known graph; e.g. entity 5 with used
     * {"player_5","player_5_2"} yields "dbe_npc:animation_graphs/player_5_3". With no snapshot the
     * base is "player_0".
     */
    private fun nextAnimationGraphId(): String {
        val base = "player_${snapshot?.entityId ?: 0}"
        val used = graphEntries().mapNotNull { ResourceLocation.tryParse(it.graphId)?.path?.substringAfterLast('/') }.toSet()
        var candidate = base
        var index = 2
        while (candidate in used) candidate = "${base}_${index++}"
        return "dbe_npc:animation_graphs/$candidate"
    }

    /**
     * Example: "dbe_npc:animation_graphs/player_5" becomes
     * "spark_anim_dbe_npc_animation_graphs_player_5"; characters other than letters, digits, '_',
     * '.' and '-' become '_', and outer underscores are trimmed.
     */
    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String =
        "spark_anim_${"${graphId.namespace}_${graphId.path}".replace(Regex("[^A-Za-z0-9_.-]"), "_").trim('_').ifBlank { "animation_graph" }}"

    /**
     * The package is a single path segment between the fixed prefix and the tree's local name.
     */
    private fun packagedStateTreeId(packageId: String, local: String): String =
        "dbe_npc:state_trees/$packageId/$local"
}
