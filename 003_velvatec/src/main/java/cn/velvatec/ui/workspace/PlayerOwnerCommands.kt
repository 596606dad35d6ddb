/*
 * Carries out the player workspace commands, passing each UI action on to the shell screen's
 * owner, to a packet for the server, or to local pack storage. Most commands that need the player
 * entity read owner.playerSnapshot first; when it is null they show a loading status and return
 * without sending. Create commands write a draft inside a storage withPack block and then register
 * it with owner.assetDrafts.stageCreate, along with a commit lambda guarded by check and a discard
 * lambda. After that they move the tree selection to the new node. Deletes and renames go to
 * owner.stageAssetDelete or stageAssetRename with the payload to send, and every delete asks for
 * confirmation first.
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
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService

import com.google.gson.JsonObject

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Holds no state of its own: selection, pending request ids, expanded nodes and the snapshot all
 * live on owner and are shared with the screen.
 */
internal class PlayerOwnerCommands(
    private val owner: DbeWorkspaceTypedShellScreen.Owner
) : DbePlayerWorkspaceTypedCommands {
    /**
     * The snapshot requested here is the source of the entityId that the entity-bound commands
     * below read.
     */
    override fun requestRefresh() = owner.requestPlayerSnapshot()

    override fun requestContextChange(action: () -> Unit) = owner.requestPlayerContextChange(action)

    override fun showStatus(message: Component) = owner.showStatus(message)

    /**
     * A null or blank index (such as "" or "  ") gets the no-model status before the snapshot is
     * checked, so that error takes precedence over the loading message. The value is not trimmed,
     * so " a" passes through unchanged.
     */
    override fun applyModel(modelIndex: String?) {
        val value = modelIndex?.takeIf { it.isNotBlank() } ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model"))
            return
        }
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        PacketDistributor.sendToServer(
            C2SSwitchPlayerModelPayload(
                snapshot.entityId,
                value,
                owner.selectedPackId ?: "default"
            )
        )
        // The saving status is shown as soon as the packet is queued; nothing here waits for the
        // server's answer.
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving"))
    }

    /**
     * The node id is built from the text after the first "animation_graphs/". For example, graphId
     * "x:animation_graphs/walk/main" owned by pack "p" gives
     * "node:p/animation_blueprint/walk/main". If the marker is missing, substringAfter returns the
     * whole id. The pack is set before the node id, and the refresh comes last.
     */
    override fun selectAnimationGraphSource(graphId: String) {
        val sourcePack = LocalPackAssetIdentity.owner(graphId) ?: "default"
        owner.setSelectedPack(sourcePack)
        owner.selectedPackNodeId = "node:$sourcePack/animation_blueprint/${graphId.substringAfter("animation_graphs/")}"
        owner.refresh(owner.view)
    }

    /**
     * Works like selectAnimationGraphSource but cuts at "state_trees/" and uses the state_tree
     * segment: "x:state_trees/combat/main" in pack "p" becomes "node:p/state_tree/combat/main".
     */
    override fun selectStateTreeSource(treeId: String) {
        val sourcePack = LocalPackAssetIdentity.owner(treeId) ?: "default"
        owner.setSelectedPack(sourcePack)
        owner.selectedPackNodeId = "node:$sourcePack/state_tree/${treeId.substringAfter("state_trees/")}"
        owner.refresh(owner.view)
    }

    override fun requestAnimationGraphs() {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        // A new id from the shared counter is stored before the packet is sent, so the pending
        // field always holds the id of the latest list request made from here.
        val requestId = DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet()
        owner.pendingPlayerAnimationGraphRequestId = requestId
        // "animation" is the graph role literal. The same value goes into the resolve, delete,
        // reload and rename payloads and into the graph_role metadata.
        PacketDistributor.sendToServer(
            C2SRequestNpcAnimationGraphListPayload(
                snapshot.entityId,
                "animation",
                requestId,
                owner.selectedPackId ?: "default"
            )
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_graphs"))
    }

    override fun openAnimationGraph(graphId: String?, packId: String) {
        val value = graphId?.takeIf { it.isNotBlank() } ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.select_graph"))
            return
        }
        // No snapshot yet: remember the graph and open it once the snapshot arrives.
        val snapshot = owner.playerSnapshot ?: run {
            owner.pendingPackAnimationGraphOpen = value
            owner.requestPlayerSnapshot()
            return
        }
        // The resolve packet and its status are issued from inside the block given to
        // commitWorkspaceAssetMutations rather than directly. The pack comes from the packId
        // argument, not from the current selection.
        owner.commitWorkspaceAssetMutations {
            PacketDistributor.sendToServer(
                C2SResolveNpcAnimationGraphPayload(
                    snapshot.entityId,
                    value,
                    "animation",
                    false,
                    packId = packId
                )
            )
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_graph_editor"))
        }
    }

    override fun unbindAnimationGraph() {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        PacketDistributor.sendToServer(C2SUnbindPlayerAnimationGraphPayload(snapshot.entityId))
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.unbinding_graph"))
    }

    /**
     * Duplicates are removed with distinct, which keeps the first occurrence in order: [a, b, a]
     * is sent as [a, b]. An empty list is sent as an empty list.
     */
    override fun replaceStateTreeBindings(treeIds: List<String>) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        PacketDistributor.sendToServer(
            C2SUpdatePlayerStateTreeBindingsPayload(
                snapshot.entityId,
                treeIds.distinct(),
            )
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saving_state_trees"))
    }

    override fun createStateTreePackage(packageId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        // The name check runs before any draft is written and is made against a fresh read of the
        // workspace packs.
        owner.assetDrafts.requireAvailableAssetName(
            DbeWorkspacePackLoader.read(),
            packId,
            DbeWorkspaceTreeItemKind.FOLDER,
            displayName
        )
        StateTreeStorageService.withPack(packId) {
            StateTreeAuthoringService.createWorkspacePackageDraft(packageId, displayName)
        }
        owner.assetDrafts.stageCreate(
            packId,
            DbeWorkspaceTreeItemKind.FOLDER,
            packageId,
            displayName,
            {
                // The commit succeeds if commitWorkspacePackageDraft returns true. Failing that,
                // it succeeds if a manifest already exists at
                // dbe_npc:state_trees/<packageId>/main. Because || short-circuits, the manifest is
                // only read after a false commit, and check throws IllegalStateException when both
                // tests fail.
                check(StateTreeStorageService.withPack(packId) {
                    StateTreeAuthoringService.commitWorkspacePackageDraft(packageId)
                        || StateTreeStorageService.readPackageManifest(
                        ResourceLocation.fromNamespaceAndPath(
                            "dbe_npc",
                            "state_trees/$packageId/main"
                        )
                    ) != null
                })
            },
            {
                // The discard runs under the same pack as the draft, so undo clears the draft that
                // was written above.
                StateTreeStorageService.withPack(packId) {
                    StateTreeAuthoringService.discardWorkspacePackageDraft(packageId)
                }
            },
            LocalPackLayout.transactionPaths(
                packId,
                LocalStorageBoard.STATE_TREE
            )
        )
        // The folder is expanded and selected under the key "$packId/state_tree/$packageId"; only
        // the node id carries the "node:" prefix.
        owner.expandedPackNodes += "$packId/state_tree/$packageId"
        owner.selectedPackNodeId = "node:$packId/state_tree/$packageId"
        owner.refreshAfterAssetDraft()
    }

    /**
     * keepEmptyPackageOnUndo is used only by the discard lambda. It decides whether the tree's
     * package survives when the draft is discarded.
     */
    override fun createStateTree(
        treeId: String,
        displayName: String,
        keepEmptyPackageOnUndo: Boolean
    ) {
        val packId = owner.selectedPackId ?: "default"
        owner.assetDrafts.requireAvailableAssetName(
            DbeWorkspacePackLoader.read(),
            packId,
            DbeWorkspaceTreeItemKind.STATE_TREE,
            displayName
        )
        StateTreeStorageService.withPack(packId) {
            StateTreeAuthoringService.createWorkspaceDraft(treeId, displayName)
        }
        owner.assetDrafts.stageCreate(
            packId,
            DbeWorkspaceTreeItemKind.STATE_TREE,
            treeId,
            displayName,
            {
                // Same commit-or-exists rule as packages, but the fallback checks the tree itself
                // through ResourceLocation.parse(treeId). That parse only happens when the commit
                // returns false.
                check(StateTreeStorageService.withPack(packId) {
                    StateTreeAuthoringService.commitWorkspaceTreeDraft(treeId)
                        || StateTreeStorageService.exists(ResourceLocation.parse(treeId))
                })
            },
            {
                StateTreeStorageService.withPack(packId) {
                    StateTreeAuthoringService.discardWorkspaceTreeDraft(
                        treeId,
                        keepEmptyPackageOnUndo
                    )
                }
            },
            LocalPackLayout.transactionPaths(
                packId,
                LocalStorageBoard.STATE_TREE
            )
        )
        // Only a relative id that contains '/' expands its parent folder. For
        // "x:state_trees/combat/main" in pack "p", "p/state_tree/combat" is expanded and
        // "node:p/state_tree/combat/main" is selected. A plain "idle" expands nothing.
        val relativeTreeId = treeId.substringAfter("state_trees/")
        relativeTreeId.substringBefore('/').takeIf { relativeTreeId.contains('/') }?.let {
            owner.expandedPackNodes += "$packId/state_tree/$it"
        }
        owner.selectedPackNodeId = "node:$packId/state_tree/$relativeTreeId"
        owner.refreshAfterAssetDraft()
    }

    /**
     * Uses the same commit wrapper as openAnimationGraph, and likewise takes packId from the
     * argument.
     */
    override fun openStateTree(treeId: String, packId: String) {
        owner.commitWorkspaceAssetMutations {
            PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(treeId, packId))
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.opening_state_tree_editor"))
        }
    }

    override fun copyStateTree(sourceTreeId: String, targetTreeId: String) {
        val packId = owner.selectedPackId ?: "default"
        // Only the source id, the item kind and the "state_tree" category reach the owner's
        // clipboard copy.
        owner.copyPackAssetToClipboard(
            packId,
            DbeWorkspaceTreeItemKind.STATE_TREE,
            sourceTreeId,
            "state_tree"
        )
    }

    override fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String) {
        val packId = owner.selectedPackId ?: "default"
        // Copies a package with the FOLDER kind but the same "state_tree" category as a single
        // tree.
        owner.copyPackAssetToClipboard(
            packId,
            DbeWorkspaceTreeItemKind.FOLDER,
            sourcePackageId,
            "state_tree"
        )
    }

    override fun deleteStateTree(treeId: String) {
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_tree")
        ) {
            // The pack is read inside the confirmation callback, so it reflects the selection at
            // the moment the callback runs.
            val packId = owner.selectedPackId ?: "default"
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.STATE_TREE,
                treeId,
                C2SDeleteStateTreeDocumentPayload(treeId, packId)
            )
        }
    }

    override fun deleteStateTreePackage(packageId: String) {
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_package")
        ) {
            val packId = owner.selectedPackId ?: "default"
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.FOLDER,
                packageId,
                C2SDeleteStateTreePackagePayload(packageId, packId)
            )
        }
    }

    override fun renameStateTree(treeId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        // Each rename draws a new request id from the shared counter when the payload is built.
        owner.stageAssetRename(
            packId,
            DbeWorkspaceTreeItemKind.STATE_TREE,
            treeId,
            displayName,
            C2SRenameStateTreeDisplayNamePayload(
                treeId,
                displayName,
                DbeWorkspaceTypedShellScreen.REQUEST_IDS.incrementAndGet(),
                packId
            )
        )
    }

    override fun renameStateTreePackage(packageId: String, displayName: String) {
        val packId = owner.selectedPackId ?: "default"
        owner.stageAssetRename(
            packId,
            DbeWorkspaceTreeItemKind.FOLDER,
            packageId,
            displayName,
            C2SRenameStateTreePackagePayload(
                packageId,
                packageId,
                displayName,
                packId
            )
        )
    }

    /**
     * Unlike the other commands, bad input throws here instead of showing a status. A graphId that
     * cannot be parsed and a model index that cannot be parsed both raise error before the name
     * check and before any draft is written.
     */
    override fun createAnimationGraph(
        graphId: String,
        blueprintName: String,
        displayName: String,
        modelIndex: String
    ) {
        val packId = owner.selectedPackId ?: "default"
        val id = ResourceLocation.tryParse(graphId) ?: error("动画图 ID 无效")
        val model = ModelIndex.parse(modelIndex)
            ?: error(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model").string)
        owner.assetDrafts.requireAvailableAssetName(
            DbeWorkspacePackLoader.read(),
            packId,
            DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
            displayName
        )
        // The same JsonObject is passed to both the sidecar and the template, so the model index,
        // authoring, role and scope fields appear in both.
        val metadata = JsonObject().apply {
            addProperty("model_index", model.toString())
            addProperty("authoring", "workspace")
            addProperty("graph_role", "animation")
            addProperty("graph_scope", "main")
        }
        val sidecar = SparkAnimationGraphSidecarConfig.empty(metadata).apply {
            // A blank displayName falls back to the last path segment: for
            // "p:animation_graphs/hero/run" it becomes "run".
            addProperty("display_name", displayName.ifBlank { id.path.substringAfterLast('/') })
        }
        val config = SparkAnimationGraphSidecarConfig.markUnified(sidecar)
        // The draft records the parsed id, blueprintName, the role, and the model as both its
        // index string and its location string. It is written under the selected pack.
        AnimationGraphFileStore.withPack(packId) {
            AnimationGraphFileStore.createDraft(
                AnimationGraphFileStore.AnimationGraphSource(
                    id,
                    blueprintName,
                    "animation",
                    model.toString(),
                    model.location.toString(),
                    ForMcAnimationGraphAuthoringCodec.createTemplate(id, model.location, metadata),
                    config
                )
            )
        }
        owner.assetDrafts.stageCreate(
            packId,
            DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
            graphId,
            displayName,
            {
                // The commit passes if commitDraft returns true or if the graph already exists;
                // otherwise check throws.
                check(AnimationGraphFileStore.withPack(packId) {
                    AnimationGraphFileStore.commitDraft(id) || AnimationGraphFileStore.exists(id)
                })
            },
            {
                AnimationGraphFileStore.withPack(packId) {
                    AnimationGraphFileStore.discardDraft(id)
                }
            },
            LocalPackLayout.transactionPaths(
                packId,
                LocalStorageBoard.ANIMATION_GRAPH
            )
        )
        // Selects the new blueprint node, with a path cut after "animation_graphs/". Unlike
        // createStateTree, no parent folder is expanded.
        owner.selectedPackNodeId = "node:$packId/animation_blueprint/${id.path.substringAfter("animation_graphs/")}"
        owner.refreshAfterAssetDraft()
    }

    override fun copyAnimationGraph(graphId: String) {
        val packId = owner.selectedPackId ?: "default"
        owner.copyPackAssetToClipboard(
            packId,
            DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
            graphId,
            "animation_blueprint"
        )
    }

    override fun deleteAnimationGraph(graphId: String, blueprintName: String) {
        // The snapshot is captured before the dialog opens, so the entityId in the delete payload
        // comes from that earlier snapshot.
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        owner.confirmAction(
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"),
            Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_graph")
        ) {
            val packId = owner.selectedPackId ?: "default"
            owner.stageAssetDelete(
                packId,
                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
                graphId,
                C2SDeleteNpcAnimationGraphPayload(
                    snapshot.entityId,
                    blueprintName,
                    graphId,
                    "animation",
                    packId
                )
            )
        }
    }

    /**
     * Binding is sent as a reload payload with its flag set to true, under the selected pack or
     * "default".
     */
    override fun bindAnimationGraph(blueprintName: String) {
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        PacketDistributor.sendToServer(
            C2SReloadNpcAnimationGraphPayload(
                snapshot.entityId,
                blueprintName,
                true,
                "animation",
                owner.selectedPackId ?: "default"
            )
        )
        showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.binding_graph"))
    }

    override fun renameAnimationGraph(graphId: String, displayName: String) {
        // Unlike the state tree renames, this rename needs a snapshot because its payload carries
        // the entity id.
        val snapshot = owner.playerSnapshot ?: run {
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
            return
        }
        val packId = owner.selectedPackId ?: "default"
        owner.stageAssetRename(
            packId,
            DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
            graphId,
            displayName,
            C2SRenameNpcAnimationGraphPayload(
                snapshot.entityId,
                graphId,
                displayName,
                "animation",
                packId
            )
        )
    }
}
