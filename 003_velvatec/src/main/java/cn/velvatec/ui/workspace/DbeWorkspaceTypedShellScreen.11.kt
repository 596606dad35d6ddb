package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.workspace.C2SRenameWorkspaceAssetPayload
import cn.velvatec.pack.LoadPlayerPresetPayload
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

public class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    class Owner(private val view: DbeWorkspaceEditorViews) : DbeWorkspaceTypedOwner,
        DbeMenuWorkspaceTypedOwner {
        private val assetDrafts: DbeWorkspaceAssetDrafts = DbeWorkspaceAssetDrafts()
        private var packs: List<DbeWorkspacePackInfo> = emptyList()
        private var packOperation: CompletableFuture<Unit>? = null
        private var selectedPackId: String? = null
        private var selectedPackNodeId: String? = null
        private val expandedPackNodes: LinkedHashSet<String> = LinkedHashSet()
        /**
         * Defaults run the callback without asking; they are typed as returning Unit, so the
         * returned function reference is discarded.
         */
        private var confirmAction: (Component, Component, () -> Unit) -> Unit =
            { _, _, action -> action::invoke }
        private var inputAction: (Component, Component, String, (String) -> Unit) -> Unit =
            { _, _, _, action -> action::invoke }

        /**
         * Failures from require, error and the duplicate-id check are returned as a failed Result
         * rather than thrown to the caller.
         */
        private fun stageWorkspaceAssetRename(target: PackTreeTarget, requestedName: String, requestedId: String): Result<Unit> = runCatching {
            val wireKind = when (target.kind) {
                DbeWorkspaceTreeItemKind.NPC -> LocalPackAssetRename.Kind.NPC
                DbeWorkspaceTreeItemKind.STATE_TREE -> LocalPackAssetRename.Kind.STATE_TREE
                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> LocalPackAssetRename.Kind.ANIMATION_GRAPH
                DbeWorkspaceTreeItemKind.FOLDER -> LocalPackAssetRename.Kind.STATE_TREE_PACKAGE
                else -> error("该资产不支持修改 ID")
            }
            val displayName = requestedName
            require(displayName.isNotBlank()) { "名字不能为空" }
            require(LocalPackAccess.isLoaded(target.packId)) { "请先加载资产包" }
            val localId = requestedId
            // If the requested local id equals the last path segment, the asset id is kept
            // unchanged so an identity-only name edit never produces a rename request; e.g.
            // assetId "trees/guard" with localId "guard" stays "trees/guard".
            val targetId = if (localId == target.assetId.substringAfterLast('/')) target.assetId else LocalPackAssetRename.targetId(wireKind, target.assetId, localId)
            // Nothing is staged when both name and id are unchanged; the name availability check
            // only runs when the display name itself differs.
            if (displayName != projectedAssetName(target) || targetId != target.assetId) {
                if (displayName != projectedAssetName(target)) assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), target.packId, target.kind, requestedName, target.assetId)
                val board = packs.firstOrNull { it.id() == target.packId }?.boards()?.firstOrNull { it.id() == target.boardId }
                // Folders are matched by node id as well as asset id, so a folder rename collides
                // with any existing folder node of that id on the same board, not only with asset
                // ids.
                if (targetId != target.assetId && board?.assets()?.flatMap(::flattenPackTree)?.any { it.kind() == target.kind && (it.assetId() == targetId || target.kind == DbeWorkspaceTreeItemKind.FOLDER && it.id() == targetId) } == true) throw IllegalArgumentException("ID 已存在：$requestedId")
                val request = C2SRenameWorkspaceAssetPayload(target.packId, wireKind.name, target.assetId, targetId, displayName, REQUEST_IDS.incrementAndGet())
                assetDrafts.stageIdentityRename(target.packId, target.kind, target.assetId, targetId, displayName, request)
                // Keeps the tree selection on the renamed node by swapping the final segment of
                // its node id for the new local id.
                if (targetId != target.assetId) selectedPackNodeId = "node:" + target.nodeId.substringBeforeLast('/') + "/" + requestedId
                refreshAfterAssetDraft()
            }
        }

        private fun stageAssetDelete(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, request: CustomPacketPayload) {
            assetDrafts.stageDelete(packId, kind, assetId, request)
            refreshAfterAssetDraft()
        }

        /**
         * Drafts are projected onto the pack list before reloading, so the refreshed view shows
         * staged changes instead of only what is on disk.
         */
        private fun refreshAfterAssetDraft() {
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
        }

        override fun runPackAction(action: String) {
            // Only one pack operation may run at a time, and none while an asset commit is
            // pending.
            if (packOperation != null || isAssetCommitPending) return
            val packTargetId = selectedTreePackId()
            // Every action except create needs the tree selection to be the active pack; the
            // context switch runs first and the action then re-enters with the new selection.
            if (action != "create" && packTargetId != selectedPackId) {
                requestActiveContextChange {
                    setSelectedPack(packTargetId)
                    runPackAction(action)
                }
                return
            }
            // A pack that is staged for creation or unload exists only as a draft, so loading it
            // is refused until the drafts are committed.
            if (action == "load" && packTargetId != null && (assetDrafts.isPendingCreatedPack(packTargetId) || assetDrafts.isPendingUnloadPack(packTargetId))) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
                return
            }
            // These actions read the pack from local storage and need it loaded first.
            if (action in setOf("copy", "rename", "export", "unload") && (packTargetId == null || !LocalPackAccess.isLoaded(packTargetId))) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.load_first"))
                return
            }
            // Runs the load/export work off-thread and reports the outcome when it finishes.
            fun run(targetId: String?) {
                if (targetId == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                    return
                }
                val runOperation: () -> Unit = {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.pack.$action" + "_pending"))
                    packOperation = CompletableFuture.supplyAsync<Unit> {
                        // Load and unload change what the server has registered, so packages are
                        // reloaded on the server thread and get() blocks this worker until that
                        // finishes; with no running server the reload is skipped.
                        if (action == "load" || action == "unload") {
                            if (action == "load") LocalPackAccess.loadPack(targetId).getOrThrow() else LocalPackAccess.unloadPack(targetId).getOrThrow()
                            ServerLifecycleHooks.getCurrentServer()?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_$action") }?.get()
                        } else LocalPackAccess.pack(targetId).getOrThrow()
                    }
                    packOperation!!.whenComplete { _, failure ->
                        if (failure != null) showStatus(Component.literal(failure.message ?: failure.toString()))
                        else {
                            // Export success shows no message; only load and unload report
                            // completion.
                            when (action) {
                                "load" -> showStatus(Component.translatable("screen.dbe_npc.workspace.pack.load_done"))
                                "unload" -> showStatus(Component.translatable("screen.dbe_npc.workspace.pack.unload_done"))
                            }
                        }
                        // Cleared before reloading so the reload and refresh see no running
                        // operation and new actions are accepted again.
                        packOperation = null
                        reloadPacks()
                        refresh(view)
                    }
                    refresh(view)
                }
                runOperation()
            }
            // Create, rename, copy, delete and unload only stage drafts here; the disk work is
            // passed as callbacks for a later commit, while load and export run immediately
            // through run.
            when (action) {
                "create" -> inputAction(Component.translatable("screen.dbe_npc.workspace.pack.create_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), "") { targetId ->
                    assetDrafts.stageCreatePack(targetId)
                    // The new pack is expanded and selected before projection so the refreshed
                    // tree opens on it.
                    expandedPackNodes.add(targetId)
                    setSelectedPack(targetId)
                    projectCurrentPacks()
                    reloadPacks()
                    refresh(view)
                }
                "rename" -> packTargetId?.let { source -> requestActiveContextChange { inputAction(Component.translatable("screen.dbe_npc.workspace.pack.rename_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), source) { targetId -> assetDrafts.stageRenamePack(source, targetId, null, { LocalPackAccess.packTree(source).getOrThrow() }) { LocalPackAccess.loadPackManifest(source).getOrThrow() }; expandedPackNodes.remove(source); setSelectedPack(targetId); expandedPackNodes.add(targetId); projectCurrentPacks(); reloadPacks(); refresh(view) } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "copy" -> packTargetId?.let { source -> inputAction(Component.translatable("screen.dbe_npc.workspace.pack.copy_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), "${source}_copy") { targetId -> assetDrafts.stageCopyPack(source, targetId, { LocalPackAccess.packTree(source).getOrThrow() }) { LocalPackAccess.loadPackManifest(source).getOrThrow() }; expandedPackNodes.add(targetId); setSelectedPack(targetId); projectCurrentPacks(); reloadPacks(); refresh(view) } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "delete" -> packTargetId?.let { target -> requestActiveContextChange { confirmAction(Component.translatable("screen.dbe_npc.workspace.pack.delete_title"), Component.translatable("screen.dbe_npc.workspace.pack.delete_confirm", target)) { assetDrafts.stageDeletePack(target, { if (!assetDrafts.isPendingCreatedPack(target)) LocalPackAccess.deletePack(target).getOrThrow() }) { }; expandedPackNodes.remove(target); if (selectedPackId == target) { selectedPackNodeId = null; setSelectedPack(null) }; refreshAfterAssetDraft() } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "unload" -> packTargetId?.let { target -> requestActiveContextChange { confirmAction(Component.translatable("screen.dbe_npc.workspace.pack.unload_title"), Component.translatable("screen.dbe_npc.workspace.pack.unload_confirm", target)) { assetDrafts.stageUnloadPack(target) { packId -> LocalPackAccess.unloadPack(packId).getOrThrow(); ServerLifecycleHooks.getCurrentServer()?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_unload") }?.get() }; expandedPackNodes.remove(target); if (selectedPackId == target) setSelectedPack(null); refreshAfterAssetDraft() } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "load_preset", "export_preset" -> {
                    val target = packTargetId
                    // Preset actions are ignored silently when no loaded pack is selected; the
                    // flag tells the server whether to export rather than load.
                    if (target != null && LocalPackAccess.isLoaded(target)) requestActiveContextChange {
                        PacketDistributor.sendToServer(LoadPlayerPresetPayload(target, action == "export_preset"))
                        // Asks for a fresh player snapshot once the preset request has been sent.
                        requestPlayerSnapshot()
                    }
                }
                "load" -> run(packTargetId)
                "export" -> run(packTargetId)
                "open_folder" -> openPackFolder()
            }
        }

    }

    public companion object {
        /**
         * Seeded from System.nanoTime() so request ids from one screen session are unlikely to
         * collide with ids issued by an earlier session; incrementAndGet keeps them unique and
         * rising within the process.
         */
        private val REQUEST_IDS: AtomicLong = AtomicLong(System.nanoTime())
    }
}
