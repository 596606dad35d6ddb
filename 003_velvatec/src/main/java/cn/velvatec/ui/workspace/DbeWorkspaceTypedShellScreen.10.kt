package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.pack.PackReloadHooks
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.tools.storage.resource.LocalResourceImport
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

class DbeWorkspaceTypedShellScreen(
    title: Component,
    private val owner: Owner,
    private val viewportWidth: Int = 1280,
    private val viewportHeight: Int = 800,
) : ModularUIScreen(
    DbeWorkspaceTypedShellGui.create(title, owner, viewportWidth, viewportHeight.coerceAtLeast(420)),
    title
) {

    companion object {
        /** 资产提交请求 id 的来源。 */
        private val REQUEST_IDS = AtomicLong(System.nanoTime())
    }

    /**
     * 包树中一个资产节点的定位：所属包、分区、节点类型与资产 id。
     */
    private class PackTreeTarget(
        val packId: String,
        val boardId: String,
        val kind: DbeWorkspaceTreeItemKind,
        val assetId: String,
    )
    /**
     * 工作区页面状态持有者：包列表、资产草稿与提交状态。
     */
    class Owner(workspace: WorkspaceSnapshot) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private lateinit var view: DbeWorkspaceEditorViews
        private lateinit var packs: List<DbeWorkspacePackInfo>
        private var packOperation: CompletableFuture<Unit>? = null
        /** 当前页面选中的 pack id。 */
        internal var selectedPackId: String? = null
        private var pendingAssetCommitRequestId = 0L
        private var pendingAssetCommitAction: (() -> Unit)? = null
        private var pendingAssetCommitFailure: (() -> Unit)? = null
        private var pendingAssetCommitError: String? = null
        private var pendingAssetCommitStartedAt = 0L
        private var pendingAssetCommitTrace = 0L
        private var assetCommitInProgress = false
        internal lateinit var assetDrafts: DbeWorkspaceAssetDrafts
        private lateinit var npcOwner: DbeNpcWorkspaceTypedSession

        private lateinit var playerOwner: DbePlayerWorkspaceTypedSession

        /**
         * 将完整导入方案写回本地资源包并重载运行资源。
         *
         * 写入在后台线程执行，包重载提交到服务端线程完成。
         */
        private fun commitResourceImport(plan: LocalResourceImport.Plan, replace: Boolean) {
            // Imports and asset commits share one in-flight slot; a second request is dropped
            // silently while either is running.
            if (isAssetCommitPending() || packOperation != null) return
            // Import replaces files under the pack, so any unsaved draft, NPC or player edit would
            // be overwritten or go stale; the user must save first.
            if (assetDrafts.hasPendingChanges(plan.packId) || npcOwner.isDirty || playerOwner.isDirty) {
                showStatus(Component.literal("存在未保存修改，请先保存后重新拖入"))
                return
            }
            val server = ServerLifecycleHooks.getCurrentServer()
            // Captured before the write so the completion handler can tell whether the client
            // revision moved even when the write threw partway.
            var revisionOnClient = PackReloadHooks.getClientRevision()
            var filesWritten = false
            val operation = CompletableFuture.supplyAsync {
                LocalResourceImport.commit(plan, replace)
                filesWritten = true
                // 写入后的客户端资源版本。
                revisionOnClient = PackReloadHooks.getClientRevision()
                // Reload runs on the server thread and get() blocks this worker until it finishes;
                // a false result from reloadPackages fails check, so the future completes
                // exceptionally.
                server?.submit {
                    check(LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_resource_import"))
                    true
                }?.get()
                Unit
            }
            packOperation = operation
            showStatus(Component.literal("正在写入并刷新整批资源…"))
            operation.whenComplete { _, error ->
                packOperation = null
                // Even on failure the pack list must be re-projected if any file may have changed
                // on disk: files were written, the client revision moved, or the import targeted a
                // pack already in the list.
                val reloadable = filesWritten ||
                    PackReloadHooks.getClientRevision() != revisionOnClient ||
                    packs.any { isSamePackReference(it, plan.packId) }
                if (error != null && reloadable) {
                    projectCurrentPacks()
                    reloadPacks()
                }
                // The completion handler runs on a worker thread, so status and view updates are
                // posted to the client thread.
                Minecraft.getInstance().execute {
                    if (error != null) {
                        if (reloadable) updateReadyStatus()
                        DbeResourcePackImportViews.showFailure(view, error)
                    } else {
                        refresh(view)
                    }
                }
            }
        }

        internal fun commitWorkspaceAssetMutations(onFailure: () -> Unit = {}, onSuccess: () -> Unit) {
            if (isAssetCommitPending() || packOperation != null) {
                // 上一批提交尚未完成。
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                onFailure()
                return
            }
            // Set before sending so undo and new commits are refused until the commit finishes or
            // fails; every exit path must clear it.
            assetCommitInProgress = true
            var sentPayload = false
            val result = runCatching {
                LocalSaveTrace.measure("client_submit", "pack=$selectedPackId") {
                    assetDrafts.commitAndDrain({ payload ->
                        PacketDistributor.sendToServer(payload)
                        sentPayload = true
                    }, inlineEmpty = true)
                }
            }
            // 已发出载荷时，需等待服务器确认后再收尾。
            if (sentPayload) {
                // The success callback is kept only if draining threw nothing; a partial send
                // still waits for the server acknowledgement but then reports the stored error.
                pendingAssetCommitAction = onSuccess.takeIf { result.isSuccess }
                pendingAssetCommitFailure = onFailure
                pendingAssetCommitError = result.exceptionOrNull()?.message
                // Ids start from nanoTime at class load and only increase, so an acknowledgement
                // can be matched to the latest request and older ones ignored.
                pendingAssetCommitRequestId = REQUEST_IDS.incrementAndGet()
                pendingAssetCommitStartedAt = System.nanoTime()
                pendingAssetCommitTrace = LocalSaveTrace.begin(
                    "server_ack",
                    "request=$pendingAssetCommitRequestId pack=$selectedPackId",
                )
                // The snapshot request acts as the acknowledgement round trip; if it cannot be
                // sent, nothing will ever complete the pending state, so it is rolled back here.
                runCatching {
                    PacketDistributor.sendToServer(
                        C2SRequestPlayerWorkspaceSnapshotPayload(
                            pendingAssetCommitRequestId,
                            selectedPackId ?: "default",
                        )
                    )
                }.onFailure {
                    LocalSaveTrace.end(
                        "server_ack",
                        "request=$pendingAssetCommitRequestId sendFailed=true",
                        pendingAssetCommitTrace,
                        success = false,
                    )
                    // Zero marks "no pending commit"; all pending fields are cleared together so
                    // isAssetCommitPending cannot see half a state.
                    pendingAssetCommitTrace = 0L
                    pendingAssetCommitRequestId = 0L
                    pendingAssetCommitStartedAt = 0L
                    pendingAssetCommitAction = null
                    pendingAssetCommitFailure = null
                    pendingAssetCommitError = null
                    // Payloads already sent are put back into the draft queue so the user's
                    // changes are not lost when the acknowledgement request fails.
                    assetDrafts.restoreSentPayloads()
                    assetCommitFailed(it, onFailure)
                }
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            // Nothing was sent: a drain error fails at once, otherwise finish locally without
            // waiting for the server.
            result.exceptionOrNull()?.let {
                assetCommitFailed(it, onFailure)
                return
            }
            finishAssetCommit(onSuccess, onFailure)
        }

        private fun finishAssetCommit(onSuccess: () -> Unit, onFailure: () -> Unit) {
            // Without pending unloads the commit ends on the calling thread; otherwise unloading
            // and the server reload run off-thread and occupy packOperation.
            if (!assetDrafts.hasPendingUnloads()) {
                assetCommitInProgress = false
                reloadPacks()
                LocalSaveTrace.measure("after_commit", "pack=$selectedPackId", onSuccess)
                return
            }
            val server = ServerLifecycleHooks.getCurrentServer()
            val operation = CompletableFuture.supplyAsync {
                LocalSaveTrace.measure("unload_packs", "pack=$selectedPackId") {
                    assetDrafts.finishPendingUnloads()
                }
                // A null server, such as when no integrated server is running, skips the reload
                // but still finishes the unload.
                server?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_unload") }?.get()
                Unit
            }
            packOperation = operation
            operation.whenComplete { _, error ->
                if (error != null) assetCommitFailed(error, onFailure)
                else {
                    assetCommitInProgress = false
                    reloadPacks()
                    Minecraft.getInstance().execute(onSuccess)
                }
            }
        }

        /**
         * The failure path always resets the progress flag and rebuilds the pack view from drafts
         * before notifying, so the UI matches what is actually staged.
         */
        private fun assetCommitFailed(error: Throwable, onFailure: (() -> Unit)?) {
            assetCommitInProgress = false
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showPackMutationFailure(error)
            onFailure?.invoke()
        }

        /** 撤销最近一次未提交资产改动；返回是否实际改变了草稿队列。 */
        internal fun undoLastWorkspaceAssetMutation(): Boolean {
            // Undo during a commit could reorder the queue while payloads are in flight, so it is
            // refused.
            if (assetCommitInProgress) return false
            val changed = runCatching { assetDrafts.undoLast() }.getOrElse {
                showPackMutationFailure(it)
                return false
            }
            if (!changed) return false
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_undone"))
            return true
        }

        /** 暂存资产重命名；新名称须在包内可用。 */
        internal fun stageAssetRename(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, displayName: String, payload: CustomPacketPayload) {
            runCatching {
                // The name check runs against a fresh read of the pack tree, excluding the asset
                // itself so keeping its own name passes.
                assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), packId, kind, displayName, assetId)
                assetDrafts.stageRename(packId, kind, assetId, displayName, payload)
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }


        /** 返回目标资产在当前包树中的显示名；找不到时取资产 id 的末段。 */
        private fun projectedAssetName(target: PackTreeTarget): String {
            // Falls back to the last path segment, e.g. "npc/guards/captain" gives "captain", when
            // the pack, board or item is not found.
            val pack = packs.firstOrNull { it.id() == target.packId } ?: return target.assetId.substringAfterLast('/')
            val board = pack.boards()?.firstOrNull { it.id() == target.boardId }
                ?: return target.assetId.substringAfterLast('/')
            val item = board.assets().flatMap { flattenPackTree(it) }.firstOrNull {
                it.kind() == target.kind && (
                    it.assetId() == target.assetId ||
                        target.kind == DbeWorkspaceTreeItemKind.FOLDER && it.id() == target.assetId
                )
            }
            return item?.label() ?: target.assetId.substringAfterLast('/')
        }
    }
}
