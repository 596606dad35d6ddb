/*
 * Keeps an ordered client-side log of staged asset renames and deletes, each holding the packet to
 * send later. project replays every draft for a pack over its tree in staging order. drainPayloads
 * hands out the packets in that same order and empties the log, so later projections show the
 * unchanged tree. undoLast drops only the newest draft.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceSectionInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Client-side pending asset renames and deletes. They are projected over the
 * workspace tree until their payloads are drained.
 */
internal class DbeWorkspaceAssetDrafts {
    /**
     * A null displayName marks a delete, and a non-null one is the new label of a rename.
     */
    private data class Draft(
        val packId: String,
        val kind: DbeWorkspaceTreeItemKind,
        val assetId: String,
        val displayName: String?,
        val payload: CustomPacketPayload
    )

    /**
     * Kept in staging order, so for the same asset a later rename wins in both project and
     * animationGraphNameOverrides.
     */
    private val drafts = mutableListOf<Draft>()

    fun stageRename(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        displayName: String,
        payload: CustomPacketPayload
    ) {
        drafts += Draft(packId, kind, assetId, displayName, payload)
    }

    fun stageDelete(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        payload: CustomPacketPayload
    ) {
        drafts += Draft(packId, kind, assetId, null, payload)
    }

    fun undoLast(): Boolean {
        // Returns false when nothing is staged, so callers can tell whether undo changed anything.
        if (drafts.isEmpty()) return false
        drafts.removeLast()
        return true
    }

    fun drainPayloads(): List<CustomPacketPayload> {
        // Payloads keep staging order, so they can be sent in the order the operations were made.
        val payloads = drafts.map(Draft::payload)
        drafts.clear()
        return payloads
    }

    fun project(packs: List<DbeWorkspacePackInfo>): List<DbeWorkspacePackInfo> = packs.map { pack ->
        val packDrafts = drafts.filter { it.packId == pack.id() }
        // Packs with no drafts are returned as the same instance.
        if (packDrafts.isEmpty()) return@map pack
        // A draft records no board, so each draft is applied to every board of the pack.
        val boards = pack.boards().map { board ->
            val assets = packDrafts.fold(board.assets()) { nodes, draft -> rewrite(nodes, draft) }
            DbeWorkspaceSectionInfo(
                board.id(),
                board.displayName(),
                board.enabled(),
                board.fileCount(),
                board.draftCount(),
                board.operationCount(),
                assets
            )
        }
        // Only the boards change; the counts and other pack fields are copied as they were.
        DbeWorkspacePackInfo(
            pack.id(),
            pack.name(),
            pack.version(),
            pack.path(),
            pack.modules(),
            boards,
            pack.draftCount(),
            pack.operationCount()
        )
    }

    /**
     * Deletes have no name and are skipped; if a graph was renamed twice, toMap keeps the last
     * pair.
     */
    fun animationGraphNameOverrides(packId: String): Map<String, String> = drafts
        .asSequence()
        .filter { it.packId == packId && it.kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT }
        .mapNotNull { draft -> draft.displayName?.let { draft.assetId to it } }
        .toMap()

    fun deletedAnimationGraphIds(packId: String): Set<String> = drafts
        .asSequence()
        .filter {
            it.packId == packId &&
                it.kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT &&
                it.displayName == null
        }
        .mapTo(linkedSetOf()) { it.assetId }

    private fun rewrite(nodes: List<DbeWorkspaceTreeItem>, draft: Draft): List<DbeWorkspaceTreeItem> =
        nodes.mapNotNull { rewrite(it, draft) }

    /**
     * Returns null when the node is removed, otherwise the node with its new label and rewritten
     * children.
     */
    private fun rewrite(item: DbeWorkspaceTreeItem, draft: Draft): DbeWorkspaceTreeItem? {
        // Both kind and asset id must match, so equal ids of different kinds stay untouched.
        val matches = item.kind() == draft.kind && item.assetId() == draft.assetId
        if (matches && draft.displayName == null) return null
        // For example, a folder whose only child is the deleted asset gets an empty list here and
        // is dropped below.
        val children = rewrite(item.children(), draft)
        // A delete that empties a folder removes the folder as well
        if (draft.displayName == null && item.children().isNotEmpty() && children.isEmpty()) return null
        val label = if (matches) draft.displayName.orEmpty() else item.label()
        // Unchanged nodes keep their instance, so untouched subtrees are not rebuilt.
        return if (label == item.label() && children == item.children()) {
            item
        } else {
            DbeWorkspaceTreeItem(item.id(), label, children, item.kind(), item.assetId())
        }
    }
}
