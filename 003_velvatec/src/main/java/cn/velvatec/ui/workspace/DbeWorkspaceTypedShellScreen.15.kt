package cn.velvatec.ui.workspace

import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.board.LocalAssetMoveResult
import cn.velvatec.tools.storage.core.board.LocalAssetMover
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.resource.LocalResourceImport
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.neoforged.neoforge.network.PacketDistributor

class DbeWorkspaceTypedShellScreen : ModularUIScreen {
    class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private var packOperation: CompletableFuture<Unit>? = null
        private var importReloadRevision: Long? = null
        private var importReloadStartedAt: Long = 0L
        private var disposed: Boolean = false
        private val expandedPackNodes = LinkedHashSet<String>()
        private var confirmAction: (Component, Component, () -> Unit) -> Unit
        private val assetDrafts: DbeWorkspaceAssetDrafts
        private val playerOwner: DbePlayerWorkspaceTypedSession

        // Moves an existing destination asset aside first and puts it back if the transfer fails.
        // Returns the committed requests and whether the rename was committed.
        private fun commitCrossPackTransfer(
            board: LocalStorageBoard,
            source: PackTreeTarget,
            target: PackTreeTarget,
            requestedDestination: String,
            destination: String,
            renamedExisting: String?,
            npcCopy: Boolean,
            copy: Boolean,
            copiedName: String?,
            references: List<LocalPackAssetTransfer.Reference>,
        ): Pair<List<LocalPackAssetTransfer.Request>, Boolean> {
            var renamed = false
            try {
                if (renamedExisting != null) {
                    LocalPackAssetTransfer.rename(board, target.packId, requestedDestination, renamedExisting)
                    renamed = true
                }
                val requests = buildList {
                    // The primary request comes first in the list. For an NPC copy its source is
                    // the already-staged destination in the target pack, not the original asset.
                    add(
                        LocalPackAssetTransfer.Request(
                            board,
                            if (npcCopy) target.packId else source.packId,
                            if (npcCopy) destination else source.assetId,
                            target.packId,
                            destination,
                            if (copy) LocalPackAssetTransfer.Mode.COPY else LocalPackAssetTransfer.Mode.MOVE,
                            if (copy && !npcCopy) copiedName else null,
                        )
                    )
                    // Each referenced asset is copied into the target pack under its target-pack
                    // identity, unless an asset with that id already exists there. An existing
                    // asset is kept as it is and never overwritten.
                    references
                        .filterNot {
                            LocalPackAssetTransfer.exists(
                                it.board,
                                target.packId,
                                LocalPackAssetIdentity.assetId(target.packId, it.assetId),
                            )
                        }
                        .forEach { reference ->
                            add(
                                LocalPackAssetTransfer.Request(
                                    reference.board,
                                    source.packId,
                                    reference.assetId,
                                    target.packId,
                                    LocalPackAssetIdentity.assetId(target.packId, reference.assetId),
                                    LocalPackAssetTransfer.Mode.COPY,
                                )
                            )
                        }
                }
                // An NPC copy is committed through NpcTemplateStorage and not through the batch.
                // The request list is still returned, so a caller can revert it as the record of
                // what was committed.
                if (npcCopy) {
                    check(NpcTemplateStorage.commit(destination, target.packId).ok)
                } else {
                    LocalPackAssetTransfer.executeBatch(requests)
                }
                return requests to renamed
            } catch (failure: Throwable) {
                // Only the rename of the existing destination asset is undone here; the original
                // failure is rethrown, and a failed restore is attached to it as a suppressed
                // exception so the root cause is not hidden.
                if (renamed) {
                    runCatching {
                        LocalPackAssetTransfer.rename(board, target.packId, renamedExisting!!, requestedDestination)
                    }.onFailure(failure::addSuppressed)
                }
                throw failure
            }
        }

        /**
         * Undoes a transfer that commitCrossPackTransfer already committed. Both steps always run:
         * the batch is reverted first and the renamed destination asset is restored after. The
         * first error is thrown, and any later error is added to it as suppressed.
         */
        private fun revertCrossPackTransfer(
            board: LocalStorageBoard,
            target: PackTreeTarget,
            requestedDestination: String,
            renamedExisting: String?,
            committedRequests: List<LocalPackAssetTransfer.Request>,
            committedRename: Boolean,
        ) {
            var failure: Throwable? = null
            runCatching {
                LocalPackAssetTransfer.revertBatch(committedRequests)
            }.onFailure { failure = it }
            if (committedRename) {
                runCatching {
                    LocalPackAssetTransfer.rename(board, target.packId, renamedExisting!!, requestedDestination)
                }.onFailure { error ->
                    failure?.addSuppressed(error) ?: run { failure = error }
                }
            }
            failure?.let { throw it }
        }

        private fun stageAssetMove(
            source: PackTreeTarget,
            requestedDestination: String,
            ids: Set<String>,
            target: PackTreeTarget,
            payload: (LocalAssetMoveConflictChoice) -> CustomPacketPayload,
            choice: LocalAssetMoveConflictChoice,
        ) {
            runCatching {
                // The no-op onMove makes this a planning pass only: conflict resolution is
                // computed and nothing is moved. The real change is staged as a draft and carried
                // out later by the payload.
                val planned: LocalAssetMoveResult = LocalAssetMover.move(
                    mapOf(source.assetId to requestedDestination),
                    ids,
                    choice,
                    onMove = { _, _, _ -> },
                )
                // getValue throws if the planner returned no resolution for the source. That
                // exception is caught by runCatching and reported as a mutation failure.
                val destination = planned.resolved.getValue(source.assetId)
                // This finds the entry where an existing asset that held the requested name was
                // moved aside, and takes the new name it was given. It is null when nothing was
                // displaced or when the source was being moved onto itself.
                val renamedExisting = planned.moves
                    .firstOrNull { it.first == requestedDestination && it.first != source.assetId }
                    ?.second
                assetDrafts.stageMove(
                    source.packId,
                    source.kind,
                    source.assetId,
                    destination,
                    target.assetId,
                    renamedExisting,
                    payload(choice),
                )
                expandedPackNodes.add(target.nodeId)
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun findPackTreeItem(
            requested: String,
            items: List<DbeWorkspaceTreeItem>,
            parent: String,
        ): Pair<DbeWorkspaceTreeItem, String>? {
            items.forEach { child ->
                val current = "$parent/${child.id()}"
                if (current == requested) {
                    return child to current
                }
                findPackTreeItem(requested, child.children(), current)?.let { return it }
            }
            return null
        }

        private fun createContextAction(id: String, label: String): DbeWorkspaceContextAction =
            DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.create.$label"))

        private fun createStateTreePackage(packId: String, name: String, id: String) {
            playerOwner.createStateTreePackageFromPack(packId, name, id)
        }

        private fun createStateTree(packId: String, name: String, id: String) {
            playerOwner.createStateTreeFromPack(packId, null, name, id)
        }

        private fun createAnimationGraph(packId: String, name: String, id: String) {
            playerOwner.createAnimationGraphFromPack(packId, name, id)
        }

        private fun submitNewAssetName(submit: (String, String) -> Unit, name: String, id: String): Result<Unit> =
            runCatching {
                require(name.isNotBlank()) { "名称不能为空" }
                // Called only for its validation side effect: an invalid id throws here before
                // anything is submitted. The NPC kind and the empty pack id are used only for that
                // check.
                LocalPackAssetRename.targetId(LocalPackAssetRename.Kind.NPC, "", id)
                // Creating an asset while the catalog is reloading is refused, so a new asset
                // cannot be lost or collide with a refresh in progress.
                check(!isPackLoading()) { "请等待资产目录刷新完成" }
                submit(name, id)
            }

        private fun finishResourceImportPlan(plan: LocalResourceImport.Plan?, error: Throwable?) {
            // Completion can arrive from a worker thread, so all state changes are posted to the
            // client thread. packOperation is cleared before the disposed check, so a late
            // completion never leaves the operation marked as running.
            Minecraft.getInstance().execute {
                packOperation = null
                if (disposed) {
                    return@execute
                }
                if (error != null) {
                    // Failures from the future usually arrive wrapped, so the cause is unwrapped
                    // when there is one.
                    showPackMutationFailure(error.cause ?: error)
                    return@execute
                }
                // The plan is not null here, because the future supplies either a plan or an
                // error.
                if (plan!!.replacements.isEmpty()) {
                    commitResourceImport(plan, false)
                } else {
                    confirmAction(
                        Component.literal("替换同名资源？"),
                        Component.literal(
                            plan.replacements.joinToString("、") { it.fileName.toString() } +
                                "。外部源文件会保留。"
                        ),
                    ) {
                        commitResourceImport(plan, true)
                    }
                }
            }
        }

        private fun finishResourceImport(
            written: Boolean,
            server: MinecraftServer?,
            revision: Long,
            plan: LocalResourceImport.Plan,
            error: Throwable?,
        ) {
            Minecraft.getInstance().execute {
                packOperation = null
                if (disposed) {
                    return@execute
                }
                if (error != null) {
                    // Packs are reloaded even on failure, because files may already have been
                    // written. In that case the message says the write succeeded and only the
                    // refresh failed.
                    reloadPacks()
                    val prefix = if (written) "文件已写入，但资源刷新失败：" else "导入失败："
                    showPackMutationFailure(IllegalStateException(prefix + (error.cause ?: error).message, error))
                } else {
                    runCatching {
                        // With no integrated server, the local packages are reloaded directly.
                        // Otherwise the reload is only recorded through revision and start time so
                        // it can be tracked.
                        if (server == null) {
                            PackLoader.reloadLocalPackages(true, "workspace_resource_import")
                        }
                        importReloadRevision = revision
                        importReloadStartedAt = System.nanoTime()
                        // The pack node and its resources folder are expanded so the imported
                        // files are visible after the reload.
                        expandedPackNodes += plan.packId
                        expandedPackNodes += plan.packId + "/resources"
                    }.onFailure(::showPackMutationFailure)
                }
            }
        }

        private fun sendMutationPayload(payload: CustomPacketPayload, markSent: () -> Unit) {
            // The draft is marked as sent only after sendToServer returns. If sending throws, it
            // stays unsent.
            PacketDistributor.sendToServer(payload)
            markSent()
        }
    }

    companion object
}
