/*
 * Turns player-workspace panel actions either into payloads sent to the server or into asset
 * drafts staged inside the selected pack. Every method reads shared state from the owner screen:
 * the player snapshot, the selected pack id (falling back to "default") and the pack tree
 * selection. Most network actions stop with a loading status while no snapshot is present.
 * Creation methods reserve the display name, write a draft through a pack-scoped storage service,
 * then hand commit and discard callbacks to the owner's draft stager, so the change is applied or
 * undone later. Deletes and renames are staged with the payload to send on commit, while opening
 * or binding a graph first flushes pending mutations.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUnbindPlayerAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService

import com.google.gson.JsonObject

import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * 玩家窗口的类型化命令：把面板动作转换为发往服务端的 payload，或在当前包内暂存资产草稿。
 */
internal class PlayerOwnerCommands(private val owner: DbeWorkspaceTypedShellScreen.Owner) :
    DbePlayerWorkspaceTypedCommands {
    override fun requestRefresh() = owner.requestPlayerSnapshot()

    override fun requestContextChange(action: () -> Unit) = owner.requestPlayerContextChange(action)

    override fun showStatus(message: net.minecraft.network.chat.Component) = owner.showStatus(message)

    override fun applyModel(modelIndex: String?) {
        // A blank or null index is rejected before the snapshot check, so an empty selection
        // reports the missing-model error even while player data is still loading.
        val model = modelIndex?.takeIf { it.isNotBlank() }
            ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model"))
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // The status that follows only marks the request as pending; nothing here waits for the
        // server's answer.
        PacketDistributor.sendToServer(C2SSwitchPlayerModelPayload(snapshot.entityId, model, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving"))
    }

    override fun selectAnimationGraphSource(graphId: String) {
        // The owning pack is resolved from the graph id itself rather than the current selection;
        // ids with no known owner fall back to "default".
        val sourcePack = LocalPackAssetIdentity.owner(graphId) ?: "default"
        owner.selectedPack = sourcePack
        // Example: graph "dbe_npc:animation_graphs/hero/idle" owned by pack "p1" selects
        // "node:p1/animation_blueprint/hero/idle". If "animation_graphs/" is absent,
        // substringAfter keeps the whole id. Both selection fields are set before the single
        // refresh, so the view redraws with pack and node together.
        owner.selectedPackNodeId = "node:$sourcePack/animation_blueprint/${graphId.substringAfter("animation_graphs/")}"
        owner.refresh(owner.view)
    }

    override fun requestAnimationGraphs() {
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // The id comes from the counter shared with rename requests and is stored on the owner
        // before the packet goes out, so the pending value is already set when any reply arrives.
        val requestId = DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet()
        owner.pendingPlayerAnimationGraphRequestId = requestId
        // The role string "animation" is the same value createAnimationGraph writes as graph_role.
        PacketDistributor.sendToServer(C2SRequestNpcAnimationGraphListPayload(snapshot.entityId, "animation", requestId, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_graphs"))
    }

    override fun openAnimationGraph(graphId: String?, packId: String) {
        // The pack comes from the packId parameter, not from the current selection.
        val id = graphId?.takeIf { it.isNotBlank() } ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // A false result aborts the open. Staged drafts are committed first, so a graph created in
        // this session is written before the server is asked to resolve it.
        if (!owner.commitWorkspaceAssetMutations()) {
            return
        }
        PacketDistributor.sendToServer(C2SResolveNpcAnimationGraphPayload(snapshot.entityId, id, "animation", false, packId = packId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_graph_editor"))
    }

    override fun unbindAnimationGraph() {
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // Only the entity id is sent; unlike binding, no pack id goes with it.
        PacketDistributor.sendToServer(C2SUnbindPlayerAnimationGraphPayload(snapshot.entityId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.unbinding_graph"))
    }

    override fun replaceStateTreeBindings(treeIds: List<String>) {
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // distinct() keeps the first occurrence of each id in order, e.g. [a, b, a] becomes [a,
        // b]. An empty list is sent as is.
        PacketDistributor.sendToServer(C2SUpdatePlayerStateTreeBindingsPayload(snapshot.entityId, treeIds.distinct(), owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving_state_trees"))
    }

    override fun createStateTreePackage(packageId: String, displayName: String) {
        // The pack id is captured once, so the draft, commit and discard steps all target the same
        // pack even if the selection changes before the commit runs.
        val packId = owner.selectedPackId ?: "default"
        // runCatching routes any exception from the name check, draft write or staging to
        // showPackMutationFailure. Steps after the failing one do not run, so the tree selection
        // stays unchanged.
        runCatching {
            // The name is checked against a fresh pack listing for the folder kind before any
            // draft file is written.
            owner.assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), packId, DbeWorkspaceTreeItemKind.FOLDER, displayName)
            StateTreeStorageService.withPack(packId) { StateTreeAuthoringService.createWorkspacePackageDraft(packageId, displayName) }
            // The commit lambda runs later. check throws unless the draft commits or a manifest
            // already exists at dbe_npc:state_trees/<packageId>/main, so a package already present
            // counts as success.
            owner.assetDrafts.stageCreate(packId, DbeWorkspaceTreeItemKind.FOLDER, packageId, displayName, commit = {
                check(StateTreeStorageService.withPack(packId) {
                    StateTreeAuthoringService.commitWorkspacePackageDraft(packageId) ||
                        StateTreeStorageService.readPackageManifest(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/$packageId/main")) != null
                })
            }, discard = { StateTreeStorageService.withPack(packId) { StateTreeAuthoringService.discardWorkspacePackageDraft(packageId) } })
            // The new package node is expanded and selected so the entry is visible after the
            // refresh.
            owner.expandedPackNodes.add("$packId/state_tree/$packageId")
            owner.selectedPackNodeId = "node:$packId/state_tree/$packageId"
            owner.refreshAfterAssetDraft()
        }.onFailure(owner::showPackMutationFailure)
    }

    override fun createStateTree(treeId: String, displayName: String, keepEmptyPackageOnUndo: Boolean) {
        val packId = owner.selectedPackId ?: "default"
        runCatching {
            owner.assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), packId, DbeWorkspaceTreeItemKind.STATE_TREE, displayName)
            StateTreeStorageService.withPack(packId) { StateTreeAuthoringService.createWorkspaceDraft(treeId, displayName) }
            // The commit succeeds if the draft commits or the tree already exists. Because
            // ResourceLocation.parse runs inside the commit, a malformed tree id fails then rather
            // than here. keepEmptyPackageOnUndo is passed only to the discard path.
            owner.assetDrafts.stageCreate(packId, DbeWorkspaceTreeItemKind.STATE_TREE, treeId, displayName, commit = {
                check(StateTreeStorageService.withPack(packId) { StateTreeAuthoringService.commitWorkspaceTreeDraft(treeId) || StateTreeStorageService.exists(net.minecraft.resources.ResourceLocation.parse(treeId)) })
            }, discard = { StateTreeStorageService.withPack(packId) { StateTreeAuthoringService.discardWorkspaceTreeDraft(treeId, keepEmptyPackageOnUndo) } })
            // Everything up to the first "state_trees/" is stripped:
            // "dbe_npc:state_trees/combat/guard" becomes "combat/guard", and its package "combat"
            // is expanded. A relative id with no slash, such as "solo", expands nothing.
            val relativeTreeId = treeId.substringAfter("state_trees/")
            relativeTreeId.substringBefore('/').takeIf { relativeTreeId.contains('/') }?.let { packageId ->
                owner.expandedPackNodes.add("$packId/state_tree/$packageId")
            }
            owner.selectedPackNodeId = "node:$packId/state_tree/$relativeTreeId"
            owner.refreshAfterAssetDraft()
        }.onFailure(owner::showPackMutationFailure)
    }

    override fun openStateTree(treeId: String, packId: String) {
        // Unlike openAnimationGraph, this sends without a snapshot check and without committing
        // staged mutations.
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(treeId, packId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_state_tree_editor"))
    }

    override fun copyStateTree(sourceTreeId: String, targetTreeId: String) {
        owner.copyPackAssetToClipboard(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.STATE_TREE, sourceTreeId, "state_tree")
    }

    override fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String) {
        // This uses the same "state_tree" category as single-tree copies; only the item kind
        // differs, with FOLDER here.
        owner.copyPackAssetToClipboard(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.FOLDER, sourcePackageId, "state_tree")
    }

    /**
     * The delete is staged only after the dialog is confirmed. selectedPackId is read inside the
     * callback, so the pack current at confirmation is used, not the one current when the dialog
     * opened.
     */
    override fun deleteStateTree(treeId: String) = owner.confirmAction(Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"), Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_tree")) {
        owner.stageAssetDelete(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.STATE_TREE, treeId, C2SDeleteStateTreeDocumentPayload(treeId, owner.selectedPackId ?: "default"))
    }

    override fun deleteStateTreePackage(packageId: String) = owner.confirmAction(Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"), Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_package")) {
        owner.stageAssetDelete(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.FOLDER, packageId, C2SDeleteStateTreePackagePayload(packageId, owner.selectedPackId ?: "default"))
    }

    override fun renameStateTree(treeId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        // The request id comes from the same shared counter as graph list requests, so ids stay
        // unique across both kinds.
        owner.stageAssetRename(packId, DbeWorkspaceTreeItemKind.STATE_TREE, treeId, displayName, C2SRenameStateTreeDisplayNamePayload(
        treeId, displayName, DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet(), packId,
        ))
    }

    override fun renameStateTreePackage(packageId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        owner.stageAssetRename(packId, DbeWorkspaceTreeItemKind.FOLDER, packageId, displayName, C2SRenameStateTreePackagePayload(packageId, packageId, displayName, packId))
    }

    override fun createAnimationGraph(graphId: String, blueprintName: String, displayName: String, modelIndex: String) {
        val packId = owner.selectedPackId ?: "default"
        // Both parse failures return with a status message before runCatching, so they never reach
        // showPackMutationFailure.
        val id = net.minecraft.resources.ResourceLocation.tryParse(graphId) ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
        val model = ModelIndex.parse(modelIndex) ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model"))
        runCatching {
            owner.assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), packId, DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, displayName)
            // One metadata object feeds both the template graph and the sidecar config, so both
            // record the same model index and role.
            val metadata = JsonObject().apply { addProperty("model_index", model.toString()); addProperty("authoring", "workspace"); addProperty("graph_role", "animation"); addProperty("graph_scope", "main") }
            // A blank display name falls back to the last path segment, e.g.
            // "animation_graphs/hero/idle" gives "idle".
            val config = SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata).apply { addProperty("display_name", displayName.ifBlank { id.path.substringAfterLast('/') }) })
            AnimationGraphFileStore.withPack(packId) { AnimationGraphFileStore.createDraft(AnimationGraphFileStore.AnimationGraphSource(id, blueprintName, "animation", model.toString(), model.location.toString(), ForMcAnimationGraphAuthoringCodec.createTemplate(id, model.location, metadata), config)) }
            // The raw graphId string is staged for the tree, while commit and discard use the
            // parsed id. check throws unless the draft commits or the graph already exists.
            owner.assetDrafts.stageCreate(packId, DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, graphId, displayName, commit = {
                check(AnimationGraphFileStore.withPack(packId) { AnimationGraphFileStore.commitDraft(id) || AnimationGraphFileStore.exists(id) })
            }, discard = { AnimationGraphFileStore.withPack(packId) { AnimationGraphFileStore.discardDraft(id) } })
            // The node path uses the parsed id's path with the "animation_graphs/" prefix
            // stripped, matching the node format in selectAnimationGraphSource.
            owner.selectedPackNodeId = "node:$packId/animation_blueprint/${id.path.substringAfter("animation_graphs/")}"
            owner.refreshAfterAssetDraft()
        }.onFailure(owner::showPackMutationFailure)
    }

    override fun copyAnimationGraph(graphId: String) {
        owner.copyPackAssetToClipboard(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, graphId, "animation_blueprint")
    }

    override fun deleteAnimationGraph(graphId: String, blueprintName: String) {
        // The snapshot is captured before the dialog opens, so the payload carries the entity id
        // from that moment even if a newer snapshot arrives before confirmation.
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        owner.confirmAction(Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"), Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_graph")) {
            owner.stageAssetDelete(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, graphId, C2SDeleteNpcAnimationGraphPayload(snapshot.entityId, blueprintName, graphId, "animation", owner.selectedPackId ?: "default"))
        }
    }

    override fun bindAnimationGraph(blueprintName: String) {
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // As in openAnimationGraph, staged drafts must commit before the bind request is sent; a
        // false result sends nothing.
        if (!owner.commitWorkspaceAssetMutations()) {
            return
        }
        PacketDistributor.sendToServer(C2SReloadNpcAnimationGraphPayload(snapshot.entityId, blueprintName, true, "animation", owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.binding_graph"))
    }

    override fun renameAnimationGraph(graphId: String, displayName: String) {
        val snapshot = owner.playerSnapshot ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        // Nothing is sent now; the rename payload is staged with the asset and carries the entity
        // id from the current snapshot.
        owner.stageAssetRename(owner.selectedPackId ?: "default", DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, graphId, displayName, C2SRenameNpcAnimationGraphPayload(snapshot.entityId, graphId, displayName, "animation", owner.selectedPackId ?: "default"))
    }
}
