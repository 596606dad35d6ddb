package cn.velvatec.ui.workspace

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.NpcTemplateRequestIds
import cn.velvatec.pack.LoadPlayerPresetPayload
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    companion object

    class Owner(
        private val view: DbeWorkspaceEditorViews,
        private val playerOwner: DbePlayerWorkspaceTypedSession,
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        internal var selectedPackId: String? = null
        internal var selectedPackNodeId: String? = null
        private var activePane: DbeWorkspacePane = DbeWorkspacePane.PLAYER
        internal val expandedPackNodes = linkedSetOf<String>()
        private var confirmAction: (Component, Component, () -> Unit) -> Unit = { _, _, _ -> }
        private var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit = { _, _, _, _ -> }
        internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null
        internal val assetDrafts = DbeWorkspaceAssetDrafts()
        private var packTreeTargets: Map<String, PackTreeTarget> = emptyMap()
        private var workspaceClipboard: PackTreeTarget? = null

        override fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit) {
            // While an asset commit is pending, no context menu opens and no action runs.
            if (isAssetCommitPending()) return
            // Section headers are checked before regular nodes and offer their own action list.
            sectionTarget(nodeId)?.let { (packId, typeId) ->
                selectedPackNodeId = nodeId
                refresh(view)
                show(packSectionContextActions(packId, typeId))
                return
            }
            // The cached target map is tried first; resolvePackTreeTarget covers nodes absent from
            // it.
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            selectedPackNodeId = nodeId
            refresh(view)
            show(packNodeContextActions(target))
        }

        override fun runPackNodeContextAction(nodeId: String, action: String) {
            if (isAssetCommitPending()) return
            sectionTarget(nodeId)?.let { (packId, typeId) ->
                if (packSectionContextActions(packId, typeId).none { it.id == action && it.enabled }) return
                requestActiveContextChange { runPackSectionContextAction(packId, typeId, action) }
                return
            }
            // directStateTreePackageTarget is consulted only here and receives the action, so a
            // node unknown to the cached map and the resolver can still act as a state-tree
            // package for that action.
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: directStateTreePackageTarget(nodeId, action) ?: return
            if (packNodeContextActions(target).none { it.id == action && it.enabled }) return
            // A pack action on a pack other than the selected one first switches the selection and
            // then re-enters this method, so the action always runs against the selected pack.
            if (target.kind == DbeWorkspaceTreeItemKind.PACK && selectedPackId != target.packId) {
                requestActiveContextChange { setSelectedPack(target.packId); runPackNodeContextAction(nodeId, action) }
                return
            }
            when {
                action == "create_tree" -> requestActiveContextChange {
                    // The create is staged as a draft; the package itself is created only when the
                    // commit lambda runs.
                    requestNewAssetName("state_tree") { name, _ ->
                        runCatching {
                            assetDrafts.stageCreate(target.packId, DbeWorkspaceTreeItemKind.STATE_TREE, name) {
                                LocalResourcePackRuntimeBridge.createStateTreePackage(target.packId, name)
                            }
                            // A failure in naming or staging is swallowed by runCatching, unlike
                            // model deletion, which reports it.
                            refreshAfterAssetDraft()
                        }
                    }
                }
                action == "load_pack" -> runPackAction("load")
                action == "copy_pack" -> runPackAction("copy")
                action == "pack_pack" -> runPackAction("export")
                action == "unload_pack" -> runPackAction("unload")
                action == "rename_pack" -> runPackAction("rename")
                action == "delete_pack" -> runPackAction("delete")
                action == "copy_asset" || action == "copy_npc" -> copyPackNode(nodeId)
                action == "paste_asset" -> pastePackNode(nodeId)
                action == "open_asset_folder" -> openOfficialFolder(officialAssetDirectory(target))
                action == "open_pack_folder" -> openOfficialFolder(officialPackDirectory(target.packId))
                action == "open_package" -> { expandedPackNodes += target.nodeId; refresh(view) }
                action == "load_player_preset" || action == "export_player_preset" -> requestActiveContextChange {
                    PacketDistributor.sendToServer(LoadPlayerPresetPayload(target.packId, action == "export_player_preset"))
                    requestPlayerSnapshot()
                }
                action == "view_model" || action == "open_npc" || action == "open_action" || action == "open_skill" -> openPackNode(nodeId)
                action == "delete_npc" -> confirmAction(Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"), Component.translatable("screen.dbe_npc.workspace.common.delete")) {
                    stageAssetDelete(target.packId, DbeWorkspaceTreeItemKind.NPC, target.assetId, C2SDeleteNpcTemplatePayload(target.assetId, NpcTemplateRequestIds.next(), target.packId))
                }
                action == "delete_model" -> requestActiveContextChange {
                    confirmAction(Component.literal("删除模型？"), Component.literal("保存时删除模型整个目录和对应专属动画目录，保留公共动画。")) {
                        runCatching {
                            // An asset id that ModelIndex cannot parse fails here and is shown
                            // through showPackMutationFailure.
                            val model = requireNotNull(ModelIndex.parse(target.assetId))
                            // Deletion paths are computed once at staging time and the same list
                            // is used by the later delete.
                            val paths = LocalResourcePackRuntimeBridge.modelDeletionPaths(target.packId, model)
                            assetDrafts.stageDelete(target.packId, DbeWorkspaceTreeItemKind.MODEL, target.assetId, commit = { LocalResourcePackRuntimeBridge.deleteModel(target.packId, model, paths) }, paths = paths)
                            refreshAfterAssetDraft()
                        }.getOrElse { showPackMutationFailure(it) }
                    }
                }
                action == "rename_npc" || action == "rename_tree" || action == "rename_graph" || action == "rename_package" ->
                    renameAction(Component.translatable("screen.dbe_npc.workspace.common.rename"), projectedAssetName(target), target.assetId.substringAfterLast('/')) { name, _ ->
                        runCatching {
                            assetDrafts.stageRename(target.packId, target.kind, target.assetId, name) {
                                LocalResourcePackRuntimeBridge.renameAsset(target.packId, target.kind, target.assetId, name)
                            }
                            refreshAfterAssetDraft()
                        }
                    }
                // Any other action is handed to the player editor once the matching asset is open there.
                else -> requestActiveContextChange {
                    setSelectedPack(target.packId)
                    activePane = DbeWorkspacePane.PLAYER
                    // Only state trees, animation blueprints and folders open in the player
                    // editor; for other kinds the action is dropped before runAction.
                    when (target.kind) {
                        DbeWorkspaceTreeItemKind.STATE_TREE -> playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                        DbeWorkspaceTreeItemKind.FOLDER -> playerOwner.openStateTreePackageFromPack(target.packId, target.assetId)
                        else -> return@requestActiveContextChange
                    }
                    // A snapshot is requested only when none has been received yet.
                    if (playerSnapshot == null) requestPlayerSnapshot()
                    playerOwner.runAction(action); refresh(view)
                }
            }
        }

        override fun copyPackNode(nodeId: String) {
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            // Assets with no board cannot be copied.
            if (boardForTarget(target) == null) return
            copyPackAssetToClipboard(target.packId, target.kind, target.assetId, target.boardId)
        }

        // Clipboard entries are stored without a tree node id.
        internal fun copyPackAssetToClipboard(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, boardId: String) {
            // A blank asset id is never stored, so the clipboard only holds real assets.
            if (assetId.isBlank()) return
            // The empty string fills the node id slot, since the entry is not tied to a tree node.
            workspaceClipboard = PackTreeTarget(packId, kind, assetId, "", boardId)
            showStatus(Component.translatable("screen.dbe_npc.workspace.common.copied"))
        }

        override fun selectedPackNodeForClipboard(): String = selectedPackNodeId.orEmpty()
        /**
         * The pack comes from the selected node when one resolves, otherwise from selectedPackId.
         */
        private fun selectedTreePackId(): String? = selectedPackNodeId?.let { sectionTarget(it)?.first ?: (packTreeTargets[it] ?: resolvePackTreeTarget(it))?.packId } ?: selectedPackId
        /**
         * Returns an empty list when nothing is selected or the selection no longer resolves.
         */
        override fun selectedTreeActions(): List<DbeWorkspaceContextAction> = selectedPackNodeId?.let { id -> sectionTarget(id)?.let { (packId, typeId) -> packSectionContextActions(packId, typeId) } ?: (packTreeTargets[id] ?: resolvePackTreeTarget(id))?.let(::packNodeContextActions) }.orEmpty()

        override fun pastePackNode(nodeId: String) {
            // With an empty clipboard the user is told to copy first and nothing is pasted.
            val source = workspaceClipboard ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.common.copy_first"))
            val section = sectionTarget(nodeId)
            // Pasting onto a section header builds a synthetic target with a blank asset id, the
            // section node id and the type id as board, taking its kind from the clipboard entry.
            val target = packTreeTargets[nodeId] ?: section?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", nodeId, typeId) } ?: return
            // Only an action dropped on an action category, a state tree dropped on a folder, or
            // any asset dropped on a section header qualifies; anything else is ignored without a
            // status message.
            if (!isTransferDestination(source, target, section != null)) return
            // Pasting is always a copy; a cross-pack drag in movePackNode uses the same transfer
            // with copy set to false.
            prepareCrossPackTransfer(source, target, copy = true)
        }

        override fun movePackNode(sourceNodeId: String, targetNodeId: String) {
            val source = packTreeTargets[sourceNodeId] ?: resolvePackTreeTarget(sourceNodeId) ?: return
            val target = packTreeTargets[targetNodeId] ?: resolvePackTreeTarget(targetNodeId) ?: sectionTarget(targetNodeId)?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", targetNodeId, typeId) } ?: return
            // A cross-pack drop that fails the destination rule is ignored and never falls through
            // to a same-pack move.
            if (source.packId != target.packId) {
                if (isTransferDestination(source, target, sectionTarget(targetNodeId) != null)) prepareCrossPackTransfer(source, target, copy = false)
                return
            }
            movePackNodeWithinPack(source, target)
        }

        override fun canMovePackNode(sourceNodeId: String, targetNodeId: String): Boolean {
            val source = packTreeTargets[sourceNodeId] ?: resolvePackTreeTarget(sourceNodeId) ?: return false
            val targetSection = sectionTarget(targetNodeId)
            val target = packTreeTargets[targetNodeId] ?: resolvePackTreeTarget(targetNodeId) ?: targetSection?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", targetNodeId, typeId) } ?: return false
            val board = boardForTarget(source) ?: return false
            // Boards are compared by identity, so source and target must resolve to the very same
            // board object, not merely equal ones.
            if (board !== boardForTarget(target)) return false
            // Across packs the move check reuses the paste rule, so a section header is a valid
            // cross-pack drop but not a valid same-pack drop.
            if (source.packId != target.packId) return isTransferDestination(source, target, targetSection != null)
            // Within one pack, only actions into action categories and state trees into folders
            // can be moved.
            return source.kind == DbeWorkspaceTreeItemKind.ACTION && target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY ||
                source.kind == DbeWorkspaceTreeItemKind.STATE_TREE && target.kind == DbeWorkspaceTreeItemKind.FOLDER
        }

        private fun isTransferDestination(source: PackTreeTarget, target: PackTreeTarget, targetSection: Boolean): Boolean = targetSection ||
            source.kind == DbeWorkspaceTreeItemKind.ACTION && target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY ||
            source.kind == DbeWorkspaceTreeItemKind.STATE_TREE && target.kind == DbeWorkspaceTreeItemKind.FOLDER
    }
}
