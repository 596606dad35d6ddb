package cn.velvatec.ui.workspace

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PackReloadHooks
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.resource.LocalResourceImport
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import net.minecraft.network.chat.Component
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    companion object {
        private const val SAVE_ACK_TIMEOUT_NANOS = 30_000_000_000L
    }

    class Owner(
        private val view: DbeWorkspaceEditorViews,
        internal val assetDrafts: DbeWorkspaceAssetDrafts,
        private val npcOwner: DbeNpcWorkspaceTypedSession,
        private val playerOwner: DbePlayerWorkspaceTypedSession,
        private var closeAction: () -> Unit
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private var packLoad: CompletableFuture<List<DbeWorkspacePackInfo>>? = null
        private var packOperation: CompletableFuture<Unit>? = null
        private var importReloadRevision: Long? = null
        private var importReloadStartedAt = 0L
        private var packReloadRequested = false
        internal var selectedPackId: String? = null
        internal val expandedPackNodes = linkedSetOf<String>()
        private val packTreeDirty = AtomicBoolean()
        private var confirmAction: (Component, Component, () -> Unit) -> Unit = { _, _, _ -> }
        private var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit = { _, _, _, _ -> }
        private var pendingNpcTemplateAction = ""
        private var pendingNpcRequestId = 0L
        private var pendingAssetCommitRequestId = 0L
        private var pendingAssetCommitAction: (() -> Unit)? = null
        private var pendingAssetCommitFailure: (() -> Unit)? = null
        private var pendingAssetCommitError: String? = null
        private var pendingAssetCommitStartedAt = 0L
        private var pendingAssetCommitTrace = 0L
        private var assetCommitInProgress = false
        private var refreshAfterNpcSaveStartedAt = 0L
        private var catalogStatus = false
        private var packTreeTargets: Map<String, PackTreeTarget> = emptyMap()
        private var workspaceClipboard: PackTreeTarget? = null

        private fun packSectionContextActions(packId: String, boardId: String): List<DbeWorkspaceContextAction> {
            val actions = when (boardId) {
                "state_tree" -> listOf(
                    createSectionAction("create_state_tree_group", "state_tree_group"),
                    createSectionAction("create_state_tree", "state_tree"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "animation_blueprint" -> listOf(
                    createSectionAction("create_animation_graph", "animation_graph"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "npc" -> listOf(
                    createSectionAction("create_npc", "npc"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "actions" -> listOf(
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                else -> if (boardForId(boardId) != null) {
                    listOf(DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste")))
                } else {
                    emptyList()
                }
            }.toMutableList()
            val folder = sectionFolder(packId, boardId)
            // Open folder is always listed, and it is disabled when the pack section has no
            // folder.
            actions += DbeWorkspaceContextAction(
                "open_section_folder",
                Component.translatable("screen.dbe_npc.workspace.common.open_folder"),
                folder != null
            )
            // The animations entry is only offered when the resources folder exists and has an
            // "animations" subdirectory at the time the menu is built.
            val animationFolder = if (boardId == "resources") {
                folder?.resolve("animations")
                    ?.takeIf(Files::isDirectory)
                    ?.let { listOf(DbeWorkspaceContextAction("open_animations_folder", Component.translatable("screen.dbe_npc.workspace.common.open_animations_folder"))) }
                    .orEmpty()
            } else {
                emptyList()
            }
            actions += animationFolder
            return actions
        }

        private fun runPackSectionContextAction(packId: String, boardId: String, action: String) {
            setSelectedPack(packId)
            when (action) {
                "paste_asset" -> workspaceClipboard?.let { pastePackNode("section:$packId:$boardId") }
                "create_state_tree_group" -> requestNewAssetName("state_tree_group") { name, sourceId -> submitStateTreeGroup(this, packId, name, sourceId) }
                "create_state_tree" -> requestNewAssetName("state_tree") { name, sourceId -> submitStateTree(this, packId, name, sourceId) }
                "create_animation_graph" -> requestNewAssetName("animation_graph") { name, sourceId -> submitAnimationGraph(this, packId, name, sourceId) }
                "create_npc" -> {
                    // The pane is switched and the view refreshed first so that the NPC session's
                    // create action runs against the pane that is now visible.
                    activePane = DbeWorkspacePane.NPC
                    refresh(view)
                    npcOwner.runAction("create")
                }
                "open_section_folder" -> openOfficialFolder(sectionFolder(packId, boardId))
                "open_animations_folder" -> openOfficialFolder(sectionFolder(packId, boardId)?.resolve("animations"))
            }
        }

        private fun requestNewAssetName(kind: String, submit: (String, String) -> Unit) {
            renameAction(Component.translatable("screen.dbe_npc.workspace.create.$kind"), "", "") { name, sourceId -> submitNewAssetName(submit, name, sourceId) }
        }

        private fun submitNewAssetName(submit: (String, String) -> Unit, name: String, sourceId: String): Result<Unit> {
            // Both inputs are trimmed before checking, so a name made only of spaces counts as
            // empty and is rejected.
            val value = name.trim()
            val fileId = sourceId.trim()
            if (value.isEmpty()) return Result.failure(IllegalArgumentException("请输入名称"))
            if (!DbeWorkspaceFileNames.isValid(fileId)) return Result.failure(IllegalArgumentException("文件 ID 只能使用字母、数字、下划线和点，且不能为空"))
            // submit only runs after both checks pass; on failure the Result goes back to the
            // rename dialog.
            submit(value, fileId)
            return Result.success(Unit)
        }

        internal fun tick() {
            val revision = importReloadRevision
            if (revision != null) {
                // The import counts as applied only once the client resource revision moves past
                // the one taken when the import began; 30_000_000_000 ns is 30 seconds before
                // giving up.
                if (PackReloadHooks.getClientRevision() > revision) {
                    importReloadRevision = null
                    reloadPacks()
                    updateNpcModelPreview()
                    updatePlayerModelPreview()
                    showStatus(Component.literal("文件已导入，模型与动画已刷新"))
                } else if (System.nanoTime() - importReloadStartedAt > 30_000_000_000L) {
                    importReloadRevision = null
                    reloadPacks()
                    showPackMutationFailure(IllegalStateException("文件已写入，但等待客户端资源刷新超时；请检查日志后刷新"))
                }
            }
            if (refreshAfterNpcSaveStartedAt != 0L) {
                val elapsed = System.nanoTime() - refreshAfterNpcSaveStartedAt
                // SAVE_ACK_TIMEOUT_NANOS is 30 seconds; after that the pending NPC request is
                // dropped and the session keeps its unsubmitted input.
                if (elapsed > SAVE_ACK_TIMEOUT_NANOS) {
                    refreshAfterNpcSaveStartedAt = 0L
                    pendingNpcRequestId = 0L
                    pendingNpcTemplateAction = ""
                    val error = Component.literal("等待服务器保存 NPC 超时，未提交输入已保留")
                    npcOwner.acceptSaveFailure(error)
                    showStatus(error)
                }
            }
            // A request id of 0 means no asset commit is waiting, so the timeout check only runs
            // for a real request.
            if (pendingAssetCommitRequestId != 0L && System.nanoTime() - pendingAssetCommitStartedAt > SAVE_ACK_TIMEOUT_NANOS) {
                LocalSaveTrace.end("server_ack", "request=$pendingAssetCommitRequestId pack=$selectedPackId timeout=true", pendingAssetCommitTrace, false)
                pendingAssetCommitTrace = 0L
                pendingAssetCommitRequestId = 0L
                pendingAssetCommitStartedAt = 0L
                // The failure callback is taken before the pending fields are cleared so it can
                // still be run after the state is reset.
                val failure = pendingAssetCommitFailure
                pendingAssetCommitAction = null
                pendingAssetCommitFailure = null
                pendingAssetCommitError = null
                // Payloads already sent are put back into the drafts so edits are kept when the
                // server never answers.
                assetDrafts.restoreSentPayloads()
                assetCommitFailed(IllegalStateException("等待服务器完成资产操作超时"), failure)
            }
            if (activePane == DbeWorkspacePane.NPC) updateNpcEquipmentPreview()
            // getAndSet clears the flag in the same step it is read, so a dirty mark set from
            // another thread between the read and the clear is not lost.
            if (packTreeDirty.getAndSet(false)) {
                reloadPacks()
            }
            // Everything after this point only runs once per finished pack load; while a load is
            // pending or still running, tick returns here each frame.
            val packTask = packLoad ?: return
            if (!packTask.isDone) return
            packLoad = null
            // A reload asked for while this load ran makes its result stale, so the result is
            // dropped and a fresh load starts instead of applying old packs.
            if (packReloadRequested) {
                reloadPacks()
                return
            }
            // The task is already done here, so join() returns at once; a failed task throws a
            // CompletionException, which is why the cause is shown in place of the wrapper.
            runCatching { packTask.join() }
                .onSuccess {
                    applyPacks(it)
                    if (catalogStatus) updateReadyStatus()
                    refresh(view)
                }
                .onFailure { error -> showPackMutationFailure(error.cause ?: error) }
        }

        internal val isPackLoading: Boolean
            get() = isAssetCommitPending() || packLoad != null || packTreeDirty.get() || packOperation != null

        internal fun isPackNodePresentForTest(nodeId: String): Boolean = resolvePackTreeTarget(nodeId) != null

        internal fun isPackNodeVisibleForTest(nodeId: String): Boolean = nodeId in packTreeTargets

        internal fun isPackNodeExpandedForTest(nodeId: String): Boolean = nodeId in expandedPackNodes

        internal fun hasWorkspaceClipboardForTest(): Boolean = workspaceClipboard != null

        override fun closeWorkspace() = closeAction()
        /**
         * A start time of 0 stands for no NPC save in progress, and a null import revision stands
         * for no import waiting on reload.
         */
        internal fun isAssetCommitPending(): Boolean = assetCommitInProgress || packOperation != null || refreshAfterNpcSaveStartedAt != 0L || importReloadRevision != null

        internal fun importFilesAt(files: List<Path>, x: Float, y: Float) {
            if (isPackLoading || files.isEmpty()) return
            val node = view.navigationView.nodeAt(x, y)
            // Only a "resources" section, or a node whose kind is MODEL, is a valid drop target;
            // any other node gets the hint and nothing is imported.
            val section = node?.let { sectionTarget(it) }?.takeIf { it.second == "resources" }
            val target = node?.let { packTreeTargets[it] }?.takeIf { it.kind == DbeWorkspaceTreeItemKind.MODEL }
            val pack = section?.first ?: run {
                if (target == null) {
                    showStatus(Component.literal("请拖到“模型”分类或具体模型"))
                    return
                }
                target.packId
            }
            if (!LocalPackAccess.isLoaded(pack)) {
                showStatus(Component.literal("请先加载目标资产包"))
                return
            }
            // Importing reloads packs and previews, so it is blocked while any draft, NPC or
            // player edit is unsaved and could be overwritten.
            if (assetDrafts.hasPendingChanges(pack) || npcOwner.isDirty || npcOwner.isSavePending || playerOwner.isDirty) {
                showStatus(Component.literal("有未保存修改，请先点击刷新保存或放弃修改，再拖入文件"))
                return
            }
            val model = target?.assetId?.let { ModelIndex.parse(it) }
            // all() is true for an empty list, but files.isEmpty() has already returned earlier,
            // so this only holds when every dropped file is an animation.
            val animationOnly = files.all { AnimationAssetNaming.isAnimationFile(it.fileName.toString()) }
            // Animation files without a target model may be written as the pack's shared animations
            if (model == null && animationOnly) {
                confirmAction(
                    Component.literal("是否作为公共动画？"),
                    Component.literal("确认后写入此包的 animation/public，供同包所有模型选择。取消后可拖到具体模型。")
                ) {
                    prepareResourceImport(pack, files, null, true)
                }
            } else {
                prepareResourceImport(pack, files, model, false)
            }
        }

        private fun prepareResourceImport(
            packId: String,
            files: List<Path>,
            model: ModelIndex?,
            allowPublicAnimation: Boolean
        ) {
            // Checked again because the confirm dialog callback can run after another operation
            // has started.
            if (isPackLoading) return
            showStatus(Component.literal("正在检查拖入文件…"))
            val planning = CompletableFuture.supplyAsync { LocalResourceImport.plan(packId, files, model, allowPublicAnimation) }
            // packOperation stays non-null while the plan runs, so isPackLoading blocks a second
            // import until planReady clears it.
            packOperation = planning.thenApply { plan -> planReady(plan) }
            // Errors are handled on the planning future itself, because the thenApply stage passes
            // on a failure without calling planReady.
            planning.whenComplete { plan, error -> planFailed(plan, error) }
        }
    }
}
