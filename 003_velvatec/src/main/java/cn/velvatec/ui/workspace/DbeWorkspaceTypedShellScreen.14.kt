package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.action.C2SMoveActionAssetPayload
import cn.velvatec.npc.network.editor.state_tree.C2SMoveStateTreeDocumentPayload
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.board.LocalAssetMover
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import kotlin.jvm.internal.Ref
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class DbeWorkspaceTypedShellScreen(
    playerOwner: DbePlayerWorkspaceTypedSession,
    packs: List<DbeWorkspacePackInfo>?,
    confirmAction: (Component, Component, () -> Unit) -> Unit
) : ModularUIScreen(DbeWorkspaceTypedModularUi.create(playerOwner, packs, confirmAction)) {

    class Owner(
        private val playerOwner: DbePlayerWorkspaceTypedSession,
        packs: List<DbeWorkspacePackInfo>,
        confirmAction: (Component, Component, () -> Unit) -> Unit
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {

        private var packs: List<DbeWorkspacePackInfo> = packs

        private var confirmAction: (Component, Component, () -> Unit) -> Unit = confirmAction

        private val assetDrafts = DbeWorkspaceAssetDrafts()

        /** Pack tree 的展开状态：默认空集 → 全部折叠。 */
        private val expandedPackNodes = LinkedHashSet<String>()

        private fun createStateTreeFromPackNode(
            target: PackTreeTarget,
            name: String,
            id: String
        ) {
            setSelectedPack(target.packId)
            playerOwner.createStateTreeFromPack(target.packId, target.assetId, name, id)
        }

        private fun movePackNodeWithinPackAsset(
            source: PackTreeTarget,
            categoryId: String,
            conflict: LocalAssetMoveConflictChoice
        ): CustomPacketPayload {
            return C2SMoveActionAssetPayload(
                source.assetId,
                categoryId,
                conflict,
                source.packId
            )
        }

        private fun movePackNodeWithinPackState(
            source: PackTreeTarget,
            target: PackTreeTarget,
            conflict: LocalAssetMoveConflictChoice
        ): CustomPacketPayload {
            return C2SMoveStateTreeDocumentPayload(
                source.assetId,
                target.assetId,
                conflict,
                source.packId
            )
        }

        /**
         * 选定冲突处理方式后：规划移动、为复制挑选不重名的名称并暂存转移；
         * 源资产仍被其他资产引用时先弹出确认。
         */
        private fun continueCrossPackTransfer(
            sourceTarget: PackTreeTarget,
            requestedAssetId: String,
            occupiedAssetIds: Set<String>,
            isCopy: Boolean,
            targetBoard: LocalStorageBoard,
            targetBoardTarget: PackTreeTarget,
            conflict: LocalAssetMoveConflictChoice
        ) {
            runCatching {
                // The planner is always run in copy mode, whatever isCopy says; only its chosen id
                // and any rename of the occupant are used here, while move versus copy is decided
                // later when staging.
                val planned = LocalAssetMover.move(
                    mapOf(sourceTarget.assetId to requestedAssetId),
                    occupiedAssetIds,
                    conflict,
                    isCopy = true,
                    resolveCrossPackName = { sourceId, targetId, flag ->
                        resolveCrossPackName(sourceId, targetId, flag)
                    }
                )
                // getValue throws if the planner left the source id unresolved; runCatching turns
                // that into a pack mutation failure rather than a crash.
                val finalAssetId = planned.resolved.getValue(sourceTarget.assetId)
                // The label is looked up across every board of the source pack, matching both kind
                // and asset id; with no match it falls back to the last path segment, so
                // "npcs/guard" gives "guard".
                val sourceName = packs.firstOrNull { it.id() == sourceTarget.packId }
                    ?.boards()
                    ?.flatMap { board -> board.assets().flatMap(this::flattenPackTree) }
                    ?.firstOrNull {
                        it.kind() == sourceTarget.kind && it.assetId() == sourceTarget.assetId
                    }
                    ?.label()
                    ?: sourceTarget.assetId.substringAfterLast('/')
                // Name clashes are checked case-insensitively and only against items of the same
                // kind in the target pack.
                val usedNames = packs.firstOrNull { it.id() == targetBoardTarget.packId }
                    ?.boards()
                    ?.flatMap { board -> board.assets().flatMap(this::flattenPackTree) }
                    ?.filter { it.kind() == sourceTarget.kind }
                    ?.map { it.label().lowercase() }
                    ?.toSet()
                    ?: emptySet()
                val copiedName = Ref.ObjectRef<String>()
                copiedName.element = if (isCopy) {
                    // A free name is kept as is; otherwise "_copy", then "_copy_2", "_copy_3", and
                    // so on. With "Guard" and "guard_copy" both taken, the result is
                    // "Guard_copy_2".
                    if (sourceName.lowercase() !in usedNames) sourceName else generateSequence(1) { it + 1 }
                        .map { idx -> if (idx == 1) "${sourceName}_copy" else "${sourceName}_copy_$idx" }
                        .first { it.lowercase() !in usedNames }
                } else sourceName
                // RENAME_EXISTING 时，目标位置上原有资产被改成的新 id。
                val renamedExistingAssetId = if (conflict == LocalAssetMoveConflictChoice.RENAME_EXISTING) {
                    // The planner records the displaced occupant as a move whose first element is
                    // the requested id; the second element is its new id.
                    planned.moves.firstOrNull { it.first == requestedAssetId }?.second
                } else null
                // References are gathered before anything is staged, so the confirmation below
                // reports the count as it stood when the transfer was chosen.
                val references = LocalPackAssetTransfer.references(
                    targetBoard, sourceTarget.packId, sourceTarget.assetId
                )
                // NPC copies are written as a real draft file under the new id right away, instead
                // of only being staged in memory like the other kinds.
                val isCrossDimensionCopy = isCopy && sourceTarget.kind == DbeWorkspaceTreeItemKind.NPC

                // These refs are shared by commit and rollback, so rollback can undo exactly what
                // commit has already done.
                val committedCopyRequests = Ref.ObjectRef<List<Any>>()
                committedCopyRequests.element = emptyList()
                val committedRenameExisting = Ref.BooleanRef()
                val commit: () -> Unit = {
                    commitCrossPackTransfer(
                        renamedExistingAssetId,
                        targetBoard,
                        targetBoardTarget,
                        requestedAssetId,
                        isCrossDimensionCopy,
                        finalAssetId,
                        committedCopyRequests,
                        committedRenameExisting,
                        sourceTarget,
                        isCopy,
                        copiedName,
                        references
                    )
                }
                // Rollback is given the rename state and the requested id so it can restore the
                // occupant if a RENAME_EXISTING commit has to be undone.
                val rollback: () -> Unit = {
                    rollbackCrossPackTransfer(
                        committedRenameExisting,
                        committedCopyRequests,
                        targetBoard,
                        targetBoardTarget,
                        renamedExistingAssetId,
                        requestedAssetId
                    )
                }
                val startTransfer: () -> Unit = {
                    if (isCrossDimensionCopy) {
                        // An unsaved draft is preferred, but only when it carries entity NBT;
                        // otherwise the saved template is read.
                        val source = NpcTemplateStorage.readDraft(
                            sourceTarget.assetId, sourceTarget.packId
                        ).takeIf { it.entityNbt != null }
                            ?: NpcTemplateStorage.read(sourceTarget.assetId, sourceTarget.packId)
                        // Metadata missing from the source is treated as an empty object so that
                        // the new id and display name can still be set.
                        val remapped = JsonParser.parseString(source.metadataJson ?: "{}")
                            .asJsonObject
                            .apply {
                                addProperty("id", finalAssetId)
                                addProperty("displayName", copiedName.element)
                            }
                            .toString()
                        // This throws when neither the draft nor the saved template has entity
                        // NBT, and the failure is reported by onFailure.
                        val entityNbt = requireNotNull(source.entityNbt)
                        val writeResult = NpcTemplateStorage.writeDraft(
                            finalAssetId,
                            remapped,
                            NpcLocalFileService.withTemplateName(entityNbt, copiedName.element),
                            targetBoardTarget.packId
                        )
                        // A failed draft write stops the transfer here, so nothing is staged for a
                        // file that does not exist.
                        check(writeResult.ok)
                        assetDrafts.stageCopy(
                            sourceTarget.packId,
                            sourceTarget.kind,
                            sourceTarget.assetId,
                            finalAssetId,
                            copiedName.element,
                            commit = commit,
                            discard = {
                                val discardResult = NpcTemplateStorage.discard(
                                    finalAssetId,
                                    targetBoardTarget.packId
                                )
                                check(discardResult.ok)
                            },
                            targetPackId = targetBoardTarget.packId,
                            targetBoardId = targetBoardTarget.boardId,
                            includePaletteEntry = true,
                            rollbackCommit = rollback
                        )
                    } else if (isCopy) {
                        assetDrafts.stageCopy(
                            sourceTarget.packId,
                            sourceTarget.kind,
                            sourceTarget.assetId,
                            finalAssetId,
                            copiedName.element,
                            commit = commit,
                            targetPackId = targetBoardTarget.packId,
                            targetAssetId = targetBoardTarget.assetId.takeIf {
                                // A blank target asset id means the board itself was the drop
                                // target; folders are never nested under an asset.
                                it.isNotBlank() && sourceTarget.kind != DbeWorkspaceTreeItemKind.FOLDER
                            },
                            targetBoardId = targetBoardTarget.boardId,
                            renameExistingAssetId = renamedExistingAssetId,
                            includePaletteEntry = true,
                            rollbackCommit = rollback
                        )
                    } else {
                        assetDrafts.stageMove(
                            sourceTarget.packId,
                            sourceTarget.kind,
                            sourceTarget.assetId,
                            finalAssetId,
                            targetBoardTarget.assetId.takeIf {
                                it.isNotBlank() && sourceTarget.kind != DbeWorkspaceTreeItemKind.FOLDER
                            },
                            renamedExistingAssetId,
                            null,
                            targetBoardTarget.packId,
                            targetBoardTarget.boardId,
                            commit,
                            includePaletteEntry = true,
                            rollbackCommit = rollback
                        )
                    }
                    expandedPackNodes.add(targetBoardTarget.nodeId)
                    refreshAfterAssetDraft()
                }
                // Without references the transfer starts at once; otherwise it starts only if the
                // user confirms, and nothing happens if they decline.
                if (references.isEmpty()) {
                    startTransfer()
                } else {
                    confirmAction.invoke(
                        Component.translatable("screen.dbe_npc.workspace.asset_reference.title"),
                        Component.translatable("screen.dbe_npc.workspace.asset_reference.message", references.size),
                        startTransfer
                    )
                }
            }.onFailure { showPackMutationFailure(it) }
        }
    }

    companion object
}
