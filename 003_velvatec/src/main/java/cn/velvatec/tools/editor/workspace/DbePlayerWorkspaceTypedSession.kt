/*
 * Holds the client-side selection and name-editing state for a player workspace screen with model,
 * state tree and animation graph sections, and turns user actions into calls on the injected
 * DbePlayerWorkspaceTypedCommands. Server payloads arrive through acceptSnapshot,
 * acceptAnimationGraphs and acceptStateTreeOperationResult, and setLocalPack loads trees and
 * graphs from a local pack. Each of these reconciles selectedRow, selectedMountedRow and the name
 * draft with the new data, then calls refreshView. Selections are string row ids: a bare model
 * index or graph id, or a prefixed form such as "tree:", "package:", "model:", "state_tree:" or
 * "animation_graph:". New package, tree and graph ids are built in the current pack's namespace
 * and probed with numeric suffixes until unused.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ValidationError
import cn.velvatec.animation_graph.validation.GraphSkeletonValidator
import cn.velvatec.animation_graph.validation.GraphValidationMessages
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore.AnimationGraphSource
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.pack.LocalPackRoots

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Most state has private setters and changes only through these methods; the UI reads the
 * properties and internal query helpers, and assigns refreshView so it is told when to redraw.
 */
class DbePlayerWorkspaceTypedSession(private val commands: DbePlayerWorkspaceTypedCommands) {
    /**
     * The code compares this with "model", "state_tree" and "animation_graph". selectSection and
     * the open methods accept any string; for an unknown section savedSelectedName returns "" and
     * bindingTransferAvailable returns false.
     */
    var activeSection = "model"
        private set
    // Internal replacement of the draft resets the "edited by user" flag.
    var nameDraft = ""
        @JvmName("replaceNameDraft")
        private set(value) {
            field = value
            nameDraftEdited = false
        }
    /**
     * Set to true only by setNameDraft. It lets isDirty treat a draft the user deliberately
     * blanked as a change, even though nameDraft is then blank.
     */
    private var nameDraftEdited = false
    /**
     * acceptSnapshot keeps this pointing at a model listed in the snapshot where possible, and
     * sets it to "" when the snapshot lists no models.
     */
    var editingModelIndex = ""
        private set
    var packId = "default"
        private set
    /**
     * Null until the first acceptSnapshot; while it is null, most queries answer null, empty or
     * false.
     */
    internal var snapshot: S2CPlayerWorkspaceSnapshotPayload? = null
        private set
    /**
     * Graph list sent by the server for the current packId. setPack clears it when the pack
     * changes.
     */
    private var animationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var localStateTrees: List<NpcStateTreeOptionPayload> = emptyList()
    /**
     * Maps each package (folder) asset id of the selected local pack to its label; blank ids are
     * dropped.
     */
    private var localStateTreePackages: Map<String, String> = emptyMap()
    private var localAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    /**
     * When true, availableStateTrees uses localStateTrees instead of the snapshot, and
     * graphEntries places localAnimationGraphs ahead of the server entries.
     */
    private var localPackSelected = false
    /**
     * graphEntries applies this map and the deleted set below, both keyed by graph id: overrides
     * replace displayName, and deleted ids are filtered out.
     */
    private var localAnimationGraphNameOverrides: Map<String, String> = emptyMap()
    private var localDeletedAnimationGraphIds: Set<String> = emptySet()
    internal var refreshView: (() -> Unit)? = null
    /**
     * In "model" this holds a model index, in "animation_graph" a graph id, and in "state_tree"
     * either "tree:<id>" or "package:<id>".
     */
    internal var selectedRow: String? = null
        private set
    /**
     * Row in the list of assets bound to the player, prefixed "model:", "state_tree:" or
     * "animation_graph:". It is kept only while isMountedRow accepts it.
     */
    internal var selectedMountedRow: String? = null
        private set

    /**
     * Prefers the graph row selected in the animation_graph section and otherwise falls back to
     * the snapshot's bound graph, so it can return a graph while another section is active.
     */
    fun selectedAnimationGraphId(): String? = selectedAnimationGraphAssetId() ?: snapshot?.currentAnimationGraphId?.takeIf(String::isNotBlank)

    /**
     * Looks the id up in graphEntries first. When no entry matches, the snapshot's blueprint name
     * is used only if the snapshot's bound graph has the same id; otherwise the result is null.
     */
    fun selectedAnimationGraphBlueprintName(): String? {
        val graphId = selectedAnimationGraphId() ?: return null
        graphEntries().firstOrNull { it.graphId == graphId }?.blueprintName?.let { return it }
        val currentSnapshot = snapshot?.takeIf { it.currentAnimationGraphId == graphId } ?: return null
        return currentSnapshot.currentAnimationGraphBlueprintName
    }

    /**
     * In the model section a selected model row wins over editingModelIndex. Elsewhere only
     * editingModelIndex counts, and a blank index becomes null.
     */
    fun selectedModelIndex(): String? = if (activeSection == "model") selectedModelAsset() ?: editingModelIndex.takeIf(String::isNotBlank) else editingModelIndex.takeIf(String::isNotBlank)

    /**
     * isDirty is read before the snapshot is replaced, because the saved name it compares against
     * can change with the new payload.
     */
    fun acceptSnapshot(payload: S2CPlayerWorkspaceSnapshotPayload) {
        val hadUnsavedNameChanges = isDirty()
        snapshot = payload
        // Drops the mounted-row selection when the new snapshot no longer binds that asset.
        selectedMountedRow = selectedMountedRow?.takeIf(::isMountedRow)
        val modelIndexes = payload.models.mapTo(LinkedHashSet()) { it.modelIndex }
        // Fallback order: the selected model row, then the previous editing index if still listed,
        // then the snapshot's current model if listed, then the first model, then "". Example:
        // outside the model section, editing "3" with models [1, 2] and current "2" gives "2".
        editingModelIndex =
            selectedModelAsset() ?: editingModelIndex.takeIf(modelIndexes::contains)
                ?: payload.currentModelIndex.takeIf(modelIndexes::contains) ?: payload.models.firstOrNull()?.modelIndex
                ?: ""
        // An edited draft is kept unless it now equals the saved name under the new snapshot; a
        // clean draft is always reloaded from the selection.
        if (activeSection == "state_tree" && (!hadUnsavedNameChanges || nameDraft.trim() == savedSelectedName())) {
            syncNameDraftFromSelection()
        }
        // Re-requests the graph list; the reply is handled by acceptAnimationGraphs.
        if (activeSection == "animation_graph") {
            commands.requestAnimationGraphs()
        }
        refreshView?.invoke()
    }

    fun acceptAnimationGraphs(payload: S2CNpcAnimationGraphListPayload) {
        // A list for another pack is dropped, so one that arrives after setPack switched packs
        // does not replace the current pack's entries.
        if (payload.packId != packId) return
        val hadUnsavedNameChanges = isDirty()
        animationGraphs = payload.entries
        if (activeSection == "animation_graph") {
            // A selected graph row is kept only if it is still the bound graph or appears in the
            // merged entries.
            selectedRow = selectedRow?.takeIf { rowId -> rowId == snapshot?.currentAnimationGraphId || graphEntries().any { entry -> entry.graphId == rowId } }
        }
        if (activeSection == "animation_graph" && (!hadUnsavedNameChanges || nameDraft.trim() == savedSelectedName())) {
            syncNameDraftFromSelection()
        }
        // Redraws only while the graph section is shown.
        if (activeSection == "animation_graph") refreshView?.invoke()
    }

    /**
     * A null pack clears localPackSelected, so trees and graphs come from the server again, and
     * the local lists are rebuilt empty.
     */
    fun setLocalPack(
        pack: DbeWorkspacePackInfo?,
        animationGraphNameOverrides: Map<String, String> = emptyMap(),
        deletedAnimationGraphIds: Set<String> = emptySet()
    ) {
        val hadUnsavedNameChanges = isDirty()
        localPackSelected = pack != null
        localAnimationGraphNameOverrides = animationGraphNameOverrides
        localDeletedAnimationGraphIds = deletedAnimationGraphIds
        // Only the first board with id "state_tree" is read.
        val stateTreeBoard = pack?.boards()?.firstOrNull { it.id() == "state_tree" }
        val stateTreeAssets  = stateTreeBoard?.assets().orEmpty()
        // Package names come only from top-level FOLDER assets, while trees are collected from the
        // whole flattened asset tree.
        val packageAssetNames = stateTreeAssets
            .filter { asset -> asset.kind() == DbeWorkspaceTreeItemKind.FOLDER }
            .associate { asset -> asset.assetId() to asset.label() }
        localStateTreePackages = packageAssetNames.filterKeys(String::isNotBlank)
        localStateTrees = stateTreeBoard?.let { it.assets().flattenAssets() }.orEmpty()
            .filter { asset -> asset.kind() == DbeWorkspaceTreeItemKind.STATE_TREE }
            .mapNotNull { asset ->
                val assetId = asset.assetId().trim()
                // Ids are parsed after "state_trees/"; an id without that marker gives an empty
                // tail and is skipped. Example: "ns:state_trees/combat/idle" gives parts [combat,
                // idle] and package "combat", while "ns:state_trees/idle" gives package "". The
                // label falls back to the last part.
                val tail = assetId.substringAfter("state_trees/", "")
                val parts = tail.split('/').filter(String::isNotBlank)
                if (assetId.isBlank() || parts.isEmpty()) return@mapNotNull null
                val packageId = parts.takeIf { it.size > 1 }?.first().orEmpty()
                val displayName = asset.label().ifBlank { parts.last() }
                NpcStateTreeOptionPayload(
                    assetId, displayName, packageId, packageAssetNames[packageId].orEmpty().ifBlank { packageId },
                    parts.drop(1).firstOrNull().orEmpty(), false, false
                )
            }.distinctBy(NpcStateTreeOptionPayload::id)
        // Graph sources are read inside AnimationGraphFileStore.withPack for this pack id, joining
        // listSources and listDraftSources and keeping the first source for each graphId. Any
        // exception gives an empty list, so the rest of the pack still loads.
        val graphEntries = pack?.let { info ->
            runCatching {
                AnimationGraphFileStore.withPack(info.id()) {
                    (AnimationGraphFileStore.listSources() + AnimationGraphFileStore.listDraftSources())
                        .asSequence()
                        .distinctBy(AnimationGraphSource::graphId)
                        .map { source ->
                            val displayName = runCatching {
                                // A display_name that is missing, blank or fails to read falls
                                // back to the last path segment of the graph id, for example "run"
                                // for "animation_graphs/run".
                                source.config["display_name"]?.asString?.trim()
                            }.getOrNull().orEmpty().ifBlank { source.graphId.path.substringAfterLast('/') }
                            NpcAnimationGraphListEntry(
                                source.blueprintName,
                                source.graphId.toString(),
                                source.modelIndex,
                                source.skeletonId,
                                displayName = displayName
                            )
                        }.toList()
                }
            }.getOrDefault(emptyList())
        }.orEmpty()
        // Blueprint assets from the "animation_blueprint" board are added with an empty blueprint
        // name and model index. Because store entries come first, distinctBy keeps the store entry
        // when both share a graph id.
        localAnimationGraphs = (graphEntries + pack?.boards()
            ?.firstOrNull { it.id() == "animation_blueprint" }
            ?.let { it.assets().flattenAssets() }
            .orEmpty()
            .filter { asset -> asset.kind() == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT && asset.assetId().isNotBlank() }
            .map { asset -> NpcAnimationGraphListEntry("", asset.assetId(), "", displayName = asset.label()) })
            .distinctBy(NpcAnimationGraphListEntry::graphId)
        // Clears a selection that the new pack does not contain before the draft is resynced from
        // it.
        pruneMissingLocalSelection()
        if (!hadUnsavedNameChanges || nameDraft.trim() == savedSelectedName()) syncNameDraftFromSelection()
        refreshView?.invoke()
    }

    /**
     * Failed operations change nothing. For successful deletes the selection is cleared when it
     * points at the removed tree or package.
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
                // The code matches sourceTreeId against the selected package id, and also clears a
                // selected tree whose id is among affectedTreeIds.
                if (selectedPackageId() == payload.sourceTreeId || selectedTreeId() in affected) {
                    selectedRow = null
                    nameDraft = ""
                }
                // The mounted row is cleared when its tree id is among the affected trees; a null
                // row stays null.
                if (selectedMountedRow?.removePrefix("state_tree:") in affected) selectedMountedRow = null
            }
        }
        refreshView?.invoke()
    }

    /**
     * Selecting the current section does nothing. The switch is passed as a lambda to
     * requestContextChange, which decides when, or whether, it runs.
     */
    fun selectSection(section: String) {
        if (section == activeSection) return
        commands.requestContextChange {
            activeSection = section
            selectedRow = null
            selectedMountedRow = null
            nameDraft = ""
            nameDraftEdited = false
            if (section == "animation_graph") commands.requestAnimationGraphs()
            refreshView?.invoke()
        }
    }

    /**
     * The setter of nameDraft resets nameDraftEdited, so the flag has to be set after the
     * assignment.
     */
    fun setNameDraft(value: String) {
        nameDraft = value
        nameDraftEdited = true
    }

    /**
     * Graph and state tree rows go through requestContextChange; model and any other rows apply
     * immediately.
     */
    fun selectMountedAsset(rowId: String) {
        if (rowId.startsWith("animation_graph:") || rowId.startsWith("state_tree:")) commands.requestContextChange { applyMountedAssetSelection(rowId) }
        else applyMountedAssetSelection(rowId)
    }

    /**
     * For bound graphs and trees, commands are told the source first. Then the mounted row is
     * mirrored into the matching section and selectedRow, so both lists show the same asset.
     */
    private fun applyMountedAssetSelection(rowId: String) {
        if (isMountedRow(rowId) && rowId.startsWith("animation_graph:")) commands.selectAnimationGraphSource(rowId.removePrefix("animation_graph:"))
        if (isMountedRow(rowId) && rowId.startsWith("state_tree:")) commands.selectStateTreeSource(rowId.removePrefix("state_tree:"))
        // A row the snapshot no longer binds becomes null and falls to the else branch, which
        // clears the selection.
        selectedMountedRow = rowId.takeIf(::isMountedRow)
        when {
            selectedMountedRow?.startsWith("model:") == true -> {
                activeSection = "model"
                selectedRow = selectedMountedRow?.removePrefix("model:")
                nameDraft = ""
                nameDraftEdited = false
            }
            selectedMountedRow?.startsWith("state_tree:") == true -> {
                activeSection = "state_tree"
                // State tree rows are turned into the "tree:" form that selectedTreeId reads,
                // while graph rows keep the bare graph id.
                selectedRow = "tree:${selectedMountedRow?.removePrefix("state_tree:")}"
                syncNameDraftFromSelection()
            }
            selectedMountedRow?.startsWith("animation_graph:") == true -> {
                activeSection = "animation_graph"
                selectedRow = selectedMountedRow?.removePrefix("animation_graph:")
                syncNameDraftFromSelection()
            }
            else -> {
                selectedRow = null
                nameDraft = ""
                nameDraftEdited = false
            }
        }
        refreshView?.invoke()
    }

    /**
     * Only tree and graph rows have context actions. The row is selected first, so runAction
     * treats it as the current selection.
     */
    fun runMountedAssetContextAction(rowId: String, action: String) {
        if (!rowId.startsWith("state_tree:") && !rowId.startsWith("animation_graph:")) return
        commands.requestContextChange {
            applyMountedAssetSelection(rowId)
            runAction(action)
        }
    }

    /**
     * The id is normalised by safePackId before comparing, so the selection survives when the
     * normalised id is unchanged. On a real change the server graph list and all selection state
     * are dropped, and editingModelIndex goes back to the snapshot's current model or its first
     * model.
     */
    fun setPack(packId: String) {
        val normalizedPack = LocalPackRoots.safePackId(packId)
        if (normalizedPack != this.packId) {
            animationGraphs = emptyList()
            nameDraft = ""
            nameDraftEdited = false
            editingModelIndex = snapshot?.currentModelIndex?.takeIf(String::isNotBlank) ?: snapshot?.models?.firstOrNull()?.modelIndex.orEmpty()
            selectedRow = null
            selectedMountedRow = null
        }
        this.packId = normalizedPack
        refreshView?.invoke()
    }

    /**
     * With add=false this asks whether a bound asset is selected for removal. With add=true it
     * asks whether the section's selection can be bound: a graph other than the bound one, a tree
     * not yet bound, or any model row. Without a snapshot it always answers false.
     */
    fun bindingTransferAvailable(add: Boolean): Boolean {
        val currentSnapshot = snapshot ?: return false
        if (!add) return selectedMountedRow?.let(::isMountedRow) == true
        return when (activeSection) {
            "animation_graph" -> selectedAnimationGraph()?.graphId?.let { it != currentSnapshot.currentAnimationGraphId } == true
            "state_tree" -> selectedTreeId()?.let { it !in currentSnapshot.stateTreeBindings } == true
            "model" -> selectedModelAsset() != null
            else -> false
        }
    }

    fun runBindingTransfer(add: Boolean) {
        // Calls made while the transfer is unavailable do nothing.
        if (!bindingTransferAvailable(add)) return
        if (!add) {
            removeSelectedMountedAsset()
            return
        }
        when (activeSection) {
            "animation_graph" -> {
                val selected = selectedAnimationGraph()
                if (selected == null) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
                } else {
                    // A graph is bound only when it has a blueprint name and passes skeleton
                    // validation against the model currently applied; otherwise the errors are
                    // shown as formatted by GraphValidationMessages.
                    val validation = animationGraphErrors(selected)
                    when {
                        selected.blueprintName.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.graph_model_missing"))
                        validation.isNotEmpty() -> commands.showStatus(Component.literal(GraphValidationMessages.format(validation)))
                        else -> commands.bindAnimationGraph(selected.blueprintName)
                    }
                }
            }
            "state_tree" -> {
                val treeId = selectedTreeId()
                if (treeId == null) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree"))
                } else if (snapshot?.stateTreeBindings.orEmpty().contains(treeId)) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_already_bound"))
                } else {
                    setStateTreeBinding(treeId, true)
                }
            }
            "model" -> selectedModelAsset()?.let(commands::applyModel)
        }
    }

    /**
     * Removing the bound model re-applies the vanilla player model listed in the snapshot. If none
     * is listed, nothing is applied, but the mounted row is still cleared.
     */
    private fun removeSelectedMountedAsset() {
        val rowId = selectedMountedRow?.takeIf(::isMountedRow) ?: return
        when {
            rowId.startsWith("model:") -> vanillaPlayerModelId(snapshot)?.let(commands::applyModel)
            rowId.startsWith("state_tree:") ->
                setStateTreeBinding(rowId.removePrefix("state_tree:"), false)
            rowId.startsWith("animation_graph:") -> commands.unbindAnimationGraph()
            else -> return
        }
        selectedMountedRow = null
    }

    /**
     * Unlike selectSection, this switches at once without requestContextChange and resets the
     * selection even when the section is unchanged.
     */
    fun openSectionFromPack(packId: String, section: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = section
        selectedRow = null
        selectedMountedRow = null
        nameDraft = ""
        nameDraftEdited = false
        if (section == "animation_graph") commands.requestAnimationGraphs()
        refreshView?.invoke()
    }

    fun openModelFromPack(packId: String, modelIndex: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "model"
        selectedRow = modelIndex
        selectedMountedRow = null
        editingModelIndex = modelIndex
        nameDraft = ""
        nameDraftEdited = false
        refreshView?.invoke()
    }

    /**
     * The draft is cleared and then resynced, so it holds the tree's saved name, or "" if the tree
     * is not in the available lists yet.
     */
    fun openStateTreeFromPack(packId: String, treeId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        selectedRow = "tree:$treeId"
        selectedMountedRow = null
        nameDraft = ""
        nameDraftEdited = false
        syncNameDraftFromSelection()
        refreshView?.invoke()
    }

    /**
     * Leaves nameDraftEdited to syncNameDraftFromSelection, which resets it.
     */
    fun openStateTreePackageFromPack(packId: String, packageId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        selectedRow = "package:$packageId"
        selectedMountedRow = null
        syncNameDraftFromSelection()
        refreshView?.invoke()
    }

    /**
     * Uses the explicit id when validatedAssetId accepts it, otherwise a slug of the display name,
     * suffixed if taken, e.g. "My Group" gives "my_group" or "my_group_2". Passing the id through
     * nextStateTreePackageId again returns it unchanged only when it is unused, so an explicit id
     * that is already taken throws IllegalArgumentException.
     */
    fun createStateTreePackageFromPack(packId: String, displayName: String, explicitId: String? = null) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        val id = explicitId?.let(::validatedAssetId) ?: nextStateTreePackageId(assetName(displayName, "state_tree_group"))
        if (nextStateTreePackageId(id) != id) throw IllegalArgumentException("ID 已存在：$id")
        val value = displayName.trim()
        // A blank display name falls back to the id.
        commands.createStateTreePackage(id, value.ifBlank { id })
        selectedRow = "package:$id"
        syncNameDraftFromSelection()
        refreshView?.invoke()
    }

    /**
     * The tree goes under state_trees/<package>/ in the pack namespace, or straight under
     * state_trees/ when packageId is null or blank. When the generated id's path after ':' differs
     * from the expected path, a suffix was needed, so an explicit id is taken and the call throws.
     */
    fun createStateTreeFromPack(packId: String, packageId: String?, displayName: String, explicitId: String? = null) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "state_tree"
        val localId = explicitId?.let(::validatedAssetId) ?: assetName(displayName, "state_tree")
        val treeId = if (packageId.isNullOrBlank()) nextRootStateTreeId(localId) else nextStateTreeId(packageId, localId)
        val expectedId = if (packageId.isNullOrBlank()) "state_trees/$localId" else "state_trees/$packageId/$localId"
        if (explicitId != null && treeId.substringAfter(':') != expectedId) throw IllegalArgumentException("ID 已存在：$localId")
        commands.createStateTree(treeId, displayName.trim(), packageId != null)
        selectedRow = "tree:$treeId"
        nameDraft = displayName.trim()
        nameDraftEdited = false
        refreshView?.invoke()
    }

    /**
     * nextNamedAnimationGraphId appends _2, _3 and so on when the id is taken, so a last segment
     * that differs from localId means the explicit id already exists. If the id does not parse as
     * a ResourceLocation, nothing is created, but the row is still selected.
     */
    fun createAnimationGraphFromPack(packId: String, displayName: String, explicitId: String? = null) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "animation_graph"
        val localId = explicitId?.let(::validatedAssetId) ?: assetName(displayName, "animation_graph")
        val graphId = nextNamedAnimationGraphId(localId)
        if (explicitId != null && graphId.substringAfterLast('/') != localId) {
            throw IllegalArgumentException("ID 已存在：$localId")
        }
        // The blueprint name is derived from the id, and the model index is the one
        // selectedModelIndex currently reports.
        ResourceLocation.tryParse(graphId)?.let { id ->
            commands.createAnimationGraph(graphId, defaultBlueprintNameForGraph(id), displayName.trim(), selectedModelIndex().orEmpty())
        }
        selectedRow = graphId
        nameDraft = displayName.trim()
        nameDraftEdited = false
        refreshView?.invoke()
    }

    /**
     * Without a snapshot a full refresh is requested instead. Otherwise the graph list is
     * requested only when the id is unknown, and acceptAnimationGraphs then keeps or drops the
     * selection.
     */
    fun openAnimationGraphFromPack(packId: String, graphId: String) {
        this.packId = LocalPackRoots.safePackId(packId)
        activeSection = "animation_graph"
        selectedRow = graphId
        selectedMountedRow = null
        nameDraft = ""
        nameDraftEdited = false
        if (snapshot == null) {
            refreshView?.invoke()
            commands.requestRefresh()
            return
        }
        refreshView?.invoke()
        if (graphEntries().none { entry -> entry.graphId == graphId }) commands.requestAnimationGraphs()
    }

    /**
     * Unknown action names are ignored. Most actions use the current selection and do nothing when
     * it is missing, while create_tree and the rename actions show a status message instead.
     */
    fun runAction(action: String) {
        when (action) {
            "create_package" -> {
                // Always starts from the base "player". The name is the draft, or a translated
                // default that receives the new id.
                val packageId = nextStateTreePackageId("player")
                val packageName = nameDraft.trim().ifBlank { Component.translatable("screen.dbe_npc.workspace.player.default_package_name", packageId).string }
                commands.createStateTreePackage(packageId, packageName)
            }
            "copy_package" -> selectedPackageId()?.let { packageId -> commands.copyStateTreePackage(packageId, nextStateTreePackageId("${packageId}_copy")) }
            "delete_package" -> selectedPackageId()?.takeIf { selectedTreeId() == null }?.let(commands::deleteStateTreePackage)
            "create_tree" -> {
                val packageId = selectedPackageId() ?: run {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree_package"))
                    return
                }
                // New trees go into the selected package, or the package of the selected tree,
                // named state_tree, state_tree_2 and so on.
                commands.createStateTree(nextStateTreeId(packageId, "state_tree"), "state_tree")
            }
            "copy_tree" -> selectedTreeId()?.let { treeId -> commands.copyStateTree(treeId, nextCopiedStateTreeId(treeId)) }
            "delete_tree" -> selectedTreeId()?.let(commands::deleteStateTree)
            "rename_package" -> {
                // Renaming needs the package row itself, because selectedPackageId also answers
                // while a tree inside the package is selected.
                val packageId = selectedPackageId()?.takeIf { selectedTreeId() == null } ?: run {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree_package"))
                    return
                }
                val value = nameDraft.trim()
                when {
                    value.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.package_name_empty"))
                    // The saved name is the folder label, or the packageDisplayName of a tree in
                    // that package.
                    value == savedSelectedName() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.package_name_unchanged"))
                    else -> commands.renameStateTreePackage(packageId, value)
                }
            }
            "rename_tree" -> {
                val selected = selectedTree()
                if (selected == null) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_state_tree"))
                } else {
                    val value = nameDraft.trim()
                    when {
                        value.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.state_tree_name_empty"))
                        value == selected.displayName -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.name_unchanged"))
                        else -> commands.renameStateTree(selected.id, value)
                    }
                }
            }
            "rename_graph" -> {
                val selected = selectedAnimationGraph()
                if (selected == null) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
                } else {
                    val value = nameDraft.trim()
                    when {
                        value.isBlank() -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.graph_name_empty"))
                        value == selected.displayName -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.name_unchanged"))
                        else -> commands.renameAnimationGraph(selected.graphId, value)
                    }
                }
            }
            "create_graph" -> {
                // The graph is named player_<entityId>, with a suffix added while that last path
                // segment is used by any entry in any namespace.
                val graphId = nextAnimationGraphId()
                ResourceLocation.tryParse(graphId)?.let { id ->
                    commands.createAnimationGraph(graphId, defaultBlueprintNameForGraph(id), graphId.substringAfterLast('/'), selectedModelIndex().orEmpty())
                }
            }
            "copy_graph" -> selectedAnimationGraph()?.let { graph -> commands.copyAnimationGraph(graph.graphId) }
            "delete_graph" -> selectedAnimationGraph()?.let { graph -> commands.deleteAnimationGraph(graph.graphId, graph.blueprintName) }
            "open_graph" -> commands.openAnimationGraph(selectedRow, packId)
            "open_tree" -> selectedTreeId()?.let { treeId -> commands.openStateTree(treeId, packId) }
            "use_native_player" -> {
                // Switches to the animated default humanoid. applyModel gets the index that
                // openModelFromPack has just stored in editingModelIndex, so the two calls must
                // stay in this order.
                commands.requestContextChange {
                    openModelFromPack(packId, ModelDefaultHumanoid.animatedPlayerIndex.toString())
                    commands.applyModel(editingModelIndex)
                }
            }
        }
    }

    /**
     * Only a "tree:" row yields an id; package rows and bare model or graph ids give null.
     */
    internal fun selectedTreeId(): String? = selectedRow?.takeIf { it.startsWith("tree:") }?.removePrefix("tree:")

    /**
     * A row is mounted only when the snapshot binds that exact asset. The current model counts
     * only when it is not the vanilla player model, so the vanilla model cannot be selected for
     * removal. Without a snapshot no row is mounted.
     */
    internal fun isMountedRow(rowId: String): Boolean = when {
        rowId.startsWith("model:") -> rowId.removePrefix("model:").let { it == snapshot?.currentModelIndex && it != vanillaPlayerModelId(snapshot) }
        rowId.startsWith("state_tree:") -> rowId.removePrefix("state_tree:") in snapshot?.stateTreeBindings.orEmpty()
        rowId.startsWith("animation_graph:") -> rowId.removePrefix("animation_graph:") == snapshot?.currentAnimationGraphId
        else -> false
    }

    /**
     * A package row gives its own id; a tree row gives that tree's package, or null for a root
     * tree whose packageId is blank.
     */
    internal fun selectedPackageId(): String? = selectedRow?.takeIf { it.startsWith("package:") }?.removePrefix("package:") ?: selectedTree()?.packageId?.takeIf(String::isNotBlank)

    internal fun availableStateTrees(payload: S2CPlayerWorkspaceSnapshotPayload? = snapshot): List<NpcStateTreeOptionPayload> =
        if (localPackSelected) localStateTrees else payload?.availableStateTrees.orEmpty()

    /**
     * With a local pack, local entries come first, so distinctBy keeps them over server entries
     * with the same id. Deleted ids are removed and name overrides applied before deduplication.
     */
    internal fun graphEntries(): List<NpcAnimationGraphListEntry> {
        val sourceEntries = if (localPackSelected) localAnimationGraphs + animationGraphs else animationGraphs
        return sourceEntries.asSequence()
            .filterNot { it.graphId in localDeletedAnimationGraphIds }
            .map { entry -> localAnimationGraphNameOverrides[entry.graphId]?.let { entry.copy(displayName = it) } ?: entry }
            .distinctBy(NpcAnimationGraphListEntry::graphId)
            .toList()
    }

    /**
     * Runs only for local packs. Tree rows are stale when no tree matches, package rows when the
     * folder is not in localStateTreePackages, and graph rows when selectedAnimationGraph finds
     * nothing; model rows are never pruned.
     */
    private fun pruneMissingLocalSelection() {
        if (!localPackSelected) return
        val rowId = selectedRow
        val stale = when {
            activeSection == "state_tree" && rowId?.startsWith("tree:") == true -> selectedTree() == null
            activeSection == "state_tree" && rowId?.startsWith("package:") == true -> selectedPackageId() !in localStateTreePackages
            activeSection == "state_tree" -> false
            else -> activeSection == "animation_graph" && rowId != null && selectedAnimationGraph() == null
        }
        if (stale) {
            selectedRow = null
            nameDraft = ""
            nameDraftEdited = false
        }
    }

    /**
     * Depth-first pre-order: each asset comes before its children, recursing with no depth limit.
     */
    private fun List<DbeWorkspaceTreeItem>.flattenAssets(): List<DbeWorkspaceTreeItem> =
        flatMap { asset -> listOf(asset) + asset.children().flattenAssets() }

    /**
     * Searches the active list first and the snapshot's list second, so a tree known only to the
     * server is still found while a local pack is selected.
     */
    internal fun selectedTree(): NpcStateTreeOptionPayload? {
        val treeId = selectedTreeId() ?: return null
        return (availableStateTrees() + snapshot?.availableStateTrees.orEmpty()).firstOrNull { tree -> tree.id == treeId }
    }

    /**
     * When the selected id is the bound graph but missing from graphEntries, an entry is built
     * from the snapshot, named by animationGraphBindingLabel.
     */
    internal fun selectedAnimationGraph(): NpcAnimationGraphListEntry? {
        val graphId = selectedAnimationGraphAssetId() ?: return null
        return graphEntries().firstOrNull { it.graphId == graphId } ?: snapshot
            ?.takeIf { it.currentAnimationGraphId == graphId }
            ?.let { currentSnapshot ->
                NpcAnimationGraphListEntry(
                    currentSnapshot.currentAnimationGraphBlueprintName,
                    graphId,
                    currentSnapshot.currentModelIndex,
                    displayName = animationGraphBindingLabel(currentSnapshot).orEmpty()
                )
            }
    }

    /**
     * Sends the whole binding list, not a change, and only when it differs. Adding keeps the order
     * and avoids duplicates; removing drops every copy of the id.
     */
    private fun setStateTreeBinding(treeId: String, add: Boolean) {
        val currentBindings = snapshot?.stateTreeBindings.orEmpty()
        val nextBindings = if (add) (currentBindings + treeId).distinct() else currentBindings.filterNot { it == treeId }
        if (nextBindings != currentBindings) commands.replaceStateTreeBindings(nextBindings)
    }

    /**
     * Validates the graph registered under the entry's id against the skeleton of the currently
     * applied model. A missing model index, unparsable index, unknown origin, bad id or
     * unregistered graph yields no errors, and binding then goes ahead.
     */
    internal fun animationGraphErrors(entry: NpcAnimationGraphListEntry): List<ValidationError> {
        val modelIndex = snapshot?.currentModelIndex ?: return emptyList()
        val index = ModelIndex.parse(modelIndex) ?: return emptyList()
        val skeleton = ModelOrigin.ORIGINS[index] ?: return emptyList()
        val graphId = ResourceLocation.tryParse(entry.graphId) ?: return emptyList()
        val graph = GraphRegistry.get(graphId) ?: return emptyList()
        return GraphSkeletonValidator.validate(graph, skeleton)
    }

    /**
     * Example: "ns:animation_graphs/run" with no named entry gives "run"; an id without '/' such
     * as "ns:run" is cut after ':' and also gives "run".
     */
    internal fun animationGraphBindingLabel(payload: S2CPlayerWorkspaceSnapshotPayload?): String? {
        val graphId = payload?.currentAnimationGraphId?.takeIf(String::isNotBlank) ?: return null
        return graphEntries().firstOrNull { it.graphId == graphId }?.displayName?.takeIf(String::isNotBlank)
            ?: graphId.substringAfterLast('/').substringAfterLast(':')
    }

    /**
     * Matches only when a model's displayName is exactly this translation key.
     */
    internal fun vanillaPlayerModelId(payload: S2CPlayerWorkspaceSnapshotPayload?): String? = payload
        ?.models.orEmpty()
        .firstOrNull { it.displayName == "screen.dbe_npc.workspace.player.model.vanilla" }
        ?.modelIndex

    internal fun selectedModelAsset(): String? = selectedRow?.takeIf { activeSection == "model" && it.isNotBlank() }

    private fun selectedAnimationGraphAssetId(): String? = selectedRow?.takeIf { activeSection == "animation_graph" && it.isNotBlank() }

    /**
     * FOLDER items match only a selected package row, not a tree inside that package.
     */
    fun isPackAssetSelected(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean = when (kind) {
        DbeWorkspaceTreeItemKind.MODEL -> activeSection == "model" && selectedModelAsset() == assetId
        DbeWorkspaceTreeItemKind.FOLDER -> activeSection == "state_tree" && selectedTreeId() == null && selectedPackageId() == assetId
        DbeWorkspaceTreeItemKind.STATE_TREE -> activeSection == "state_tree" && selectedTreeId() == assetId
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> activeSection == "animation_graph" && selectedAnimationGraphAssetId() == assetId
        else -> false
    }

    /**
     * Models must also come from the snapshot's asset pack. Trees must belong to assetPackId
     * according to LocalPackAssetIdentity.owner, and ids without an owner count as "default".
     * Graphs compare only the id.
     */
    fun isPackAssetActive(
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        assetPackId: String = packId
    ): Boolean = when (kind) {
        DbeWorkspaceTreeItemKind.MODEL -> snapshot?.assetPackId == assetPackId && snapshot?.currentModelIndex == assetId
        DbeWorkspaceTreeItemKind.STATE_TREE -> (LocalPackAssetIdentity.owner(assetId)
            ?: "default") == assetPackId && assetId in snapshot?.stateTreeBindings.orEmpty()
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> snapshot?.currentAnimationGraphId == assetId
        else -> false
    }

    /**
     * Only names in the tree and graph sections can be dirty. A blank draft counts only after user
     * edits, so clearing a saved name is dirty while an untouched empty draft is not. Example:
     * saved "Idle" and draft " Idle " are equal after trimming, so not dirty.
     */
    fun isDirty(): Boolean =
        (activeSection == "state_tree" || activeSection == "animation_graph") &&
                selectedRow != null &&
                (nameDraft.isNotBlank() || nameDraftEdited) &&
                nameDraft.trim() != savedSelectedName()

    fun discardChanges() {
        syncNameDraftFromSelection()
        refreshView?.invoke()
    }

    /**
     * For a package row the local folder label wins, then the packageDisplayName of any available
     * tree in that package. Otherwise the tree's or graph's display name is used, or "" when
     * nothing matches.
     */
    internal fun savedSelectedName(): String = when (activeSection) {
        "state_tree" -> if (selectedRow?.startsWith("package:") == true) {
            selectedPackageId()?.let { packageId -> localStateTreePackages[packageId] ?: availableStateTrees().firstOrNull { tree -> tree.packageId == packageId }?.packageDisplayName }.orEmpty()
        } else selectedTree()?.displayName.orEmpty()
        "animation_graph" -> selectedAnimationGraph()?.displayName.orEmpty()
        else -> ""
    }

    private fun syncNameDraftFromSelection() {
        nameDraft = savedSelectedName()
        nameDraftEdited = false
    }

    /**
     * Tries base, then base_2, base_3 and so on, against the package ids of available trees plus
     * the local folders. Example: with "player" and "player_2" taken, it returns "player_3".
     */
    private fun nextStateTreePackageId(base: String): String {
        val used = availableStateTrees().mapNotNull(NpcStateTreeOptionPayload::packageId).filter(String::isNotBlank).toSet() + localStateTreePackages.keys
        if (base !in used) return base
        var index = 2
        while ("${base}_$index" in used) index++
        return "${base}_$index"
    }

    /**
     * Ids are compared as full namespaced strings, and suffixes start at 2.
     */
    private fun nextStateTreeId(packageId: String, base: String): String {
        val used = availableStateTrees().map(NpcStateTreeOptionPayload::id).toSet()
        if (packagedStateTreeId(packageId, base) !in used) return packagedStateTreeId(packageId, base)
        var index = 2
        while (packagedStateTreeId(packageId, "${base}_$index") in used) index++
        return packagedStateTreeId(packageId, "${base}_$index")
    }

    /**
     * Candidates go through StateTreeIdRules.normalizeTreeId before being checked against the used
     * ids.
     */
    private fun nextRootStateTreeId(base: String): String {
        val used = availableStateTrees().map(NpcStateTreeOptionPayload::id).toSet()
        if (rootStateTreeId(base) !in used) return rootStateTreeId(base)
        var index = 2
        while (rootStateTreeId("${base}_$index") in used) index++
        return rootStateTreeId("${base}_$index")
    }

    /**
     * Example: "ns:state_trees/a/idle" gives "ns:state_trees/a/idle_copy", or
     * "ns:state_trees/a/idle_copy_2" if that is taken. An unparsable id just gets "_copy"
     * appended.
     */
    private fun nextCopiedStateTreeId(sourceId: String): String {
        val source = ResourceLocation.tryParse(sourceId)
        val base = source?.let { "${it.namespace}:${it.path}_copy" } ?: "${sourceId}_copy"
        val used = availableStateTrees().map(NpcStateTreeOptionPayload::id).toSet()
        if (base !in used) return base
        var index = 2
        while ("${base}_$index" in used) index++
        return "${base}_$index"
    }

    /**
     * Uses entity id 0 when there is no snapshot. Unlike nextNamedAnimationGraphId, it checks only
     * last path segments, so a name used in any namespace counts as taken.
     */
    private fun nextAnimationGraphId(): String {
        val used = graphEntries().mapNotNull {
            ResourceLocation.tryParse(it.graphId)?.path?.substringAfterLast('/')
        }.toSet()
        val base = "player_${snapshot?.entityId ?: 0}"
        var name = base
        var index = 2
        while (name in used) {
            name = "${base}_$index"
            index += 1
        }
        return "${LocalPackAssetIdentity.namespace(packId, "dbe_npc")}:animation_graphs/$name"
    }

    /**
     * Checks full ids, so the same name in another namespace does not count as taken.
     */
    private fun nextNamedAnimationGraphId(base: String): String {
        val used = graphEntries().map(NpcAnimationGraphListEntry::graphId).toSet()
        if (namedAnimationGraphId(base) !in used) return namedAnimationGraphId(base)
        var index = 2
        while (namedAnimationGraphId("${base}_$index") in used) index += 1
        return namedAnimationGraphId("${base}_$index")
    }

    /**
     * A null result makes callers fall back to assetName of the display name.
     */
    private fun validatedAssetId(value: String): String? = LocalPackAssetRename.targetId(LocalPackAssetRename.Kind.NPC, "", value)

    /**
     * Example: "  My Tree! " becomes "my_tree": it is lowercased, each run of other characters
     * becomes one '_', and leading or trailing '.', '_' and '-' are trimmed. A name with no
     * allowed characters falls back to the default.
     */
    private fun assetName(value: String, fallback: String): String = value.trim().lowercase().replace(Regex("[^a-z0-9_.-]+"), "_").trim('.', '_', '-').ifBlank { fallback }

    /**
     * Example: "ns:animation_graphs/run" gives "spark_anim_ns_animation_graphs_run". Each
     * disallowed character, including '/', becomes its own '_'.
     */
    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String {
        val safeName = "${graphId.namespace}_${graphId.path}".replace(Regex("[^A-Za-z0-9_.-]"), "_").trim('_')
        return "spark_anim_${safeName.ifBlank { "animation_graph" }}"
    }

    /**
     * These three builders use the namespace that LocalPackAssetIdentity.namespace returns for
     * packId, with "dbe_npc" as its second argument. Only root tree ids also go through
     * StateTreeIdRules.normalizeTreeId.
     */
    private fun packagedStateTreeId(packageId: String, local: String): String =
        "${LocalPackAssetIdentity.namespace(packId, "dbe_npc")}:state_trees/$packageId/$local"

    private fun rootStateTreeId(local: String): String =
        StateTreeIdRules.normalizeTreeId("${LocalPackAssetIdentity.namespace(packId, "dbe_npc")}:state_trees/$local", "dbe_npc").toString()

    private fun namedAnimationGraphId(local: String): String = "${LocalPackAssetIdentity.namespace(packId, "dbe_npc")}:animation_graphs/$local"
}
