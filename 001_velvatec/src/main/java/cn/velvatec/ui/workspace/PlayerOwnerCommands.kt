/*
 * Turns player-workspace editor actions into client-to-server payloads sent through NeoForge's
 * PacketDistributor, and shows a translatable status on the owner screen for each one. Each call
 * that needs the player entity first reads owner.playerSnapshot. If the snapshot is still null,
 * the call shows a loading status and sends nothing. State tree document and package calls skip
 * that check. New or changed assets go to owner.selectedPackId, or to "default" when none is
 * selected, while open calls use the pack id their caller passes. Deletes and renames are not sent
 * here. They are handed to owner.stageAssetDelete or stageAssetRename with a ready payload, and
 * deletes first wait for owner.confirmAction.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUnbindPlayerAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind

import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Keeps no state of its own. The snapshot, the selected pack and the pending request id are all
 * read from owner at call time, so the result depends on what the screen holds at that moment.
 */
internal class PlayerOwnerCommands(
    private val owner: DbeWorkspaceTypedShellScreen.Owner,
) : DbePlayerWorkspaceTypedCommands {
    override fun requestRefresh() {
        owner.requestPlayerSnapshot()
    }

    /**
     * Passes the action on unchanged; owner decides when, or whether, it runs.
     */
    override fun requestContextChange(action: () -> Unit) {
        owner.requestPlayerContextChange(action)
    }

    override fun showStatus(message: Component) {
        owner.showStatus(message)
    }

    override fun applyModel(modelIndex: String?) {
        // Null, empty or whitespace-only input becomes null. For example, "  " fails isNotBlank,
        // so the call stops with the no-editable-model error before the snapshot is looked at.
        val index = modelIndex?.takeIf { it.isNotBlank() }
        if (index == null) {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model"))
            return
        }
        // This check comes after the index check, so a blank index reports the model error even
        // while player data is still loading.
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // The index is sent exactly as given, without trimming. Only the status changes on this
        // side.
        PacketDistributor.sendToServer(
            C2SSwitchPlayerModelPayload(snapshot.entityId, index),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving"))
    }

    override fun requestAnimationGraphs() {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // The counter is reached through the screen class, not through owner. Tree renames draw
        // from the same counter, so the ids of list requests can skip numbers, for example 41 and
        // then 43.
        val requestId = DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet()
        // Recorded on owner before the packet goes out. A second call overwrites it, so only the
        // newest list request stays pending.
        owner.pendingPlayerAnimationGraphRequestId = requestId
        // The list is scoped by the fixed "animation" string and by the selected pack, or
        // "default".
        PacketDistributor.sendToServer(
            C2SRequestNpcAnimationGraphListPayload(
                snapshot.entityId,
                "animation",
                requestId,
                owner.selectedPackId ?: "default",
            ),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_graphs"))
    }

    /**
     * The pack comes from the caller, not from selectedPackId, so a graph can be opened from a
     * pack other than the one selected.
     */
    override fun openAnimationGraph(graphId: String?, packId: String) {
        // A null or blank graph id stops the call with the select-graph error before the snapshot
        // is checked.
        val targetGraphId = graphId?.takeIf { it.isNotBlank() }
        if (targetGraphId == null) {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
            return
        }
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        PacketDistributor.sendToServer(
            C2SResolveNpcAnimationGraphPayload(
                snapshot.entityId,
                targetGraphId,
                "animation",
                false,
                packId = packId,
            ),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_graph_editor"))
    }

    override fun unbindAnimationGraph() {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // Only the entity id is sent; no graph or pack is named.
        PacketDistributor.sendToServer(C2SUnbindPlayerAnimationGraphPayload(snapshot.entityId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.unbinding_graph"))
    }

    override fun replaceStateTreeBindings(treeIds: List<String>) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // distinct() drops repeated ids and keeps the order in which each first appears, so [a, b,
        // a] is sent as [a, b]. An empty list is still sent, as an empty list.
        PacketDistributor.sendToServer(C2SUpdatePlayerStateTreeBindingsPayload(snapshot.entityId, treeIds.distinct()))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving_state_trees"))
    }

    /**
     * State tree calls do not read playerSnapshot, so they are sent even before player data has
     * loaded.
     */
    override fun createStateTreePackage(packageId: String, displayName: String) {
        PacketDistributor.sendToServer(C2SCreateStateTreePackagePayload(packageId, displayName, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.creating_state_tree_package"))
    }

    override fun createStateTree(treeId: String) {
        PacketDistributor.sendToServer(C2SCreateStateTreeDocumentPayload(treeId, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.creating_state_tree"))
    }

    /**
     * Like openAnimationGraph, this uses the caller's pack id rather than the selected one.
     */
    override fun openStateTree(treeId: String, packId: String) {
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(treeId, packId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_state_tree_editor"))
    }

    override fun copyStateTree(sourceTreeId: String, targetTreeId: String) {
        PacketDistributor.sendToServer(C2SCopyStateTreeDocumentPayload(sourceTreeId, targetTreeId, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.copying_state_tree"))
    }

    override fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String) {
        PacketDistributor.sendToServer(C2SCopyStateTreePackagePayload(sourcePackageId, targetPackageId, owner.selectedPackId ?: "default"))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.copying_state_tree_package"))
    }

    override fun deleteStateTree(treeId: String) {
        // Nothing is staged until the user confirms; cancelling leaves everything as it was.
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_tree"),
        ) {
            // Read inside the callback, so it is the pack selected when the user confirms, not
            // when the dialog opened.
            val packId = owner.selectedPackId ?: "default"
            // The delete payload is handed to owner together with its pack, kind and id, and is
            // not sent here. When it reaches the server is decided by stageAssetDelete.
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.STATE_TREE,
                treeId,
                C2SDeleteStateTreeDocumentPayload(treeId, packId),
            )
        }
    }

    override fun deleteStateTreePackage(packageId: String) {
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_package"),
        ) {
            val packId = owner.selectedPackId ?: "default"
            // Package deletes are staged under the FOLDER kind, not STATE_TREE.
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.FOLDER,
                packageId,
                C2SDeleteStateTreePackagePayload(packageId, packId),
            )
        }
    }

    override fun renameStateTree(treeId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        // A fresh id from the shared counter goes into the payload, but unlike
        // requestAnimationGraphs it is not stored on owner as pending.
        owner.stageAssetRename(packId, DbeWorkspaceTreeItemKind.STATE_TREE, treeId, displayName, C2SRenameStateTreeDisplayNamePayload(treeId, displayName, DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet(), packId))
    }

    override fun renameStateTreePackage(packageId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        // The package id fills both of the first two payload arguments, and no request id is
        // drawn, unlike a tree rename.
        owner.stageAssetRename(packId, DbeWorkspaceTreeItemKind.FOLDER, packageId, displayName, C2SRenameStateTreePackagePayload(packageId, packageId, displayName, packId))
    }

    override fun createAnimationGraph(graphId: String, blueprintName: String) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // The blueprint name comes before the graph id in this payload, which is the reverse of
        // this method's parameter order.
        PacketDistributor.sendToServer(
            C2SCreateNpcAnimationGraphPayload(
                snapshot.entityId,
                blueprintName,
                graphId,
                "animation",
                owner.selectedPackId ?: "default",
            ),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.creating_graph"))
    }

    override fun copyAnimationGraph(graphId: String) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // Only the source graph id is sent; no target id is given here.
        PacketDistributor.sendToServer(
            C2SCopyNpcAnimationGraphPayload(
                snapshot.entityId,
                graphId,
                "animation",
                owner.selectedPackId ?: "default",
            ),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.copying_graph"))
    }

    override fun deleteAnimationGraph(graphId: String, blueprintName: String) {
        // The snapshot is required before the dialog opens. Its entity id is captured now and used
        // later, when the confirmed delete is staged.
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_graph"),
        ) {
            // As with state tree deletes, the pack is read at confirmation time.
            val packId = owner.selectedPackId ?: "default"
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
                graphId,
                C2SDeleteNpcAnimationGraphPayload(snapshot.entityId, blueprintName, graphId, "animation", packId),
            )
        }
    }

    override fun bindAnimationGraph(blueprintName: String) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // Binding is sent as a reload payload with true as its third argument, scoped to the
        // selected pack.
        PacketDistributor.sendToServer(
            C2SReloadNpcAnimationGraphPayload(
                snapshot.entityId,
                blueprintName,
                true,
                "animation",
                owner.selectedPackId ?: "default",
            ),
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.binding_graph"))
    }

    override fun renameAnimationGraph(graphId: String, displayName: String) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // A rename needs the snapshot as well, because the payload carries the player's entity id.
        val packId = owner.selectedPackId ?: "default"
        owner.stageAssetRename(packId, DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT, graphId, displayName, C2SRenameNpcAnimationGraphPayload(snapshot.entityId, graphId, displayName, "animation", packId))
    }
}
