package cn.velvatec.ui.workspace

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.Locale
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private var packs: List<DbeWorkspacePackInfo> = emptyList()
        private var moveConflictAction: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit = { _, _, _ -> }

        private fun movePackNodeWithinPack(source: PackTreeTarget, target: PackTreeTarget) {
            when {
                source.kind == DbeWorkspaceTreeItemKind.ACTION &&
                    target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> {
                    // The "uncategorized" category maps to an empty category id, so the action
                    // moves to the root. For example, "a/jump" dropped on "combat" gives
                    // "combat/jump", and on "uncategorized" gives "jump".
                    val categoryId = target.assetId.takeUnless { it == "uncategorized" }.orEmpty()
                    val actionPath = source.assetId.substringAfterLast('/')
                    // A blank category is dropped from the list, so no leading slash is produced.
                    val destination = listOfNotNull(categoryId.takeIf(String::isNotBlank), actionPath).joinToString("/")
                    prepareAssetMove(source, target, destination) { choice ->
                        DbeAssetMoveRequestPayload.assetPath(
                            PACK_ACTION_CATEGORY_BOARD,
                            source.assetId,
                            PACK_ASSET_ACTION_KIND,
                            categoryId,
                            choice,
                        )
                    }
                }
                source.kind == DbeWorkspaceTreeItemKind.STATE_TREE &&
                    target.kind == DbeWorkspaceTreeItemKind.FOLDER -> {
                    // An unparsable source id aborts the move without any message.
                    val id = ResourceLocation.tryParse(source.assetId) ?: return
                    // The tree keeps its namespace and local id and is put under the target
                    // folder. For example, "ns:state_trees/old/idle" dropped on folder "walk"
                    // gives "ns:state_trees/walk/<local id>", with the local id taken from
                    // StateTreeIdRules.
                    val destination = ResourceLocation.fromNamespaceAndPath(
                        id.namespace,
                        "state_trees/${target.assetId}/${StateTreeIdRules.treeLocalId(id)}",
                    ).toString()
                    prepareAssetMove(source, target, destination) { choice ->
                        DbeAssetMoveRequestPayload.assetPath(
                            PACK_STATE_TREE_FOLDER_BOARD,
                            source.assetId,
                            NodeTreeWorkspaceConfig.KIND_STATE_TREE,
                            target.assetId,
                            choice,
                        )
                    }
                }
                // These branches are here so the kinds are matched on purpose and do nothing, not
                // left to fall through.
                source.kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> {
                    // Animation blueprints are not moved within a pack.
                }
                source.kind == DbeWorkspaceTreeItemKind.NPC -> {
                    // NPCs are not moved within a pack.
                }
            }
        }

        private fun prepareCrossPackTransfer(source: PackTreeTarget, target: PackTreeTarget, copy: Boolean) {
            val board = boardForTarget(source) ?: return
            // Source and target must resolve to the same board; a transfer between different
            // boards is dropped without any message.
            if (board != boardForTarget(target)) return
            // The destination follows the same rules as a move within one pack and is then scoped
            // to the target pack. Any other kind pair keeps the source id unchanged.
            val requestedDestination = when {
                source.kind == DbeWorkspaceTreeItemKind.ACTION &&
                    target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY ->
                    LocalPackAssetIdentity.assetId(target.packId, listOfNotNull(
                        target.assetId.takeUnless { it == "uncategorized" },
                        source.assetId.substringAfterLast('/'),
                    ).joinToString("/"))
                source.kind == DbeWorkspaceTreeItemKind.STATE_TREE &&
                    target.kind == DbeWorkspaceTreeItemKind.FOLDER -> {
                    val id = ResourceLocation.tryParse(source.assetId) ?: return
                    LocalPackAssetIdentity.assetId(target.packId, ResourceLocation.fromNamespaceAndPath(
                        id.namespace,
                        "state_trees/${target.assetId}/${StateTreeIdRules.treeLocalId(id)}",
                    ).toString())
                }
                else -> LocalPackAssetIdentity.assetId(target.packId, source.assetId)
            }
            // Only assets of the source's kind on the matching board of the target pack are
            // gathered for the clash check. A missing pack or board yields an empty set.
            val existingIds = packs.firstOrNull { it.id() == target.packId }
                ?.boards()
                ?.firstOrNull { it.id() == boardId(board) }
                ?.assets()
                ?.flatMap(::flattenPackTree)
                ?.filter { it.kind() == source.kind }
                ?.map(DbeWorkspaceTreeItem::assetId)
                ?.toSet() ?: emptySet()
            val targetExists = requestedDestination in existingIds ||
                LocalPackAssetTransfer.exists(board, target.packId, requestedDestination)
            // The requested id counts as taken when either the pack tree snapshot or the storage
            // lookup reports it, so staging sees the conflict even if the tree is stale.
            val effectiveExisting = existingIds + if (targetExists) setOf(requestedDestination) else emptySet()
            fun stage(choice: LocalAssetMoveConflictChoice) {
                stageCrossPackTransfer(source, requestedDestination, effectiveExisting, copy, board, target, choice)
            }
            // A copy never asks the user about a clash: it always stages with RENAME_MOVED, so the
            // existing asset is kept. Only a move prompts, and with no clash it stages with SKIP.
            if (targetExists && copy) {
                stage(LocalAssetMoveConflictChoice.RENAME_MOVED)
            } else if (targetExists) {
                moveConflictAction.invoke(
                    Component.translatable("screen.dbe_npc.workspace.move_conflict.title"),
                    Component.translatable(
                        "screen.dbe_npc.workspace.move_conflict.message",
                        workspaceAssetLabel(source.assetId).string,
                        workspaceAssetLabel(requestedDestination).string,
                    ),
                    ::stage,
                )
            } else {
                stage(LocalAssetMoveConflictChoice.SKIP)
            }
        }

        /**
         * A non-blank board id on the target takes precedence; if it is blank or unknown, the
         * board is inferred from the item kind.
         */
        private fun boardForTarget(target: PackTreeTarget): LocalStorageBoard? =
            target.boardId.takeIf(String::isNotBlank)?.let(::boardForId) ?: boardForKind(target.kind)

        private fun boardForId(id: String): LocalStorageBoard? = when (id) {
            "state_tree" -> LocalStorageBoard.STATE_TREE
            "actions" -> LocalStorageBoard.ACTION
            "input_mapping" -> LocalStorageBoard.INPUT_MAPPING
            "animation_blueprint" -> LocalStorageBoard.ANIMATION_GRAPH
            "npc" -> LocalStorageBoard.NPC
            "notifications" -> LocalStorageBoard.NOTIFICATION
            "others" -> LocalStorageBoard.OTHERS
            "resources" -> LocalStorageBoard.RESOURCE
            "tags" -> LocalStorageBoard.TAG
            else -> null
        }

        /**
         * Folders and categories map to the board of the assets they hold, so a drop onto a
         * container resolves to the same board as its contents.
         */
        private fun boardForKind(kind: DbeWorkspaceTreeItemKind): LocalStorageBoard? = when (kind) {
            DbeWorkspaceTreeItemKind.NPC -> LocalStorageBoard.NPC
            DbeWorkspaceTreeItemKind.STATE_TREE,
            DbeWorkspaceTreeItemKind.FOLDER -> LocalStorageBoard.STATE_TREE

            DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> LocalStorageBoard.ANIMATION_GRAPH
            DbeWorkspaceTreeItemKind.ACTION,
            DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> LocalStorageBoard.ACTION
            else -> null
        }

        /**
         * Maps a board back to the ids that boardForId accepts. Boards not listed fall back to
         * their lowercased enum name, which suits boards whose id matches that name.
         */
        private fun boardId(board: LocalStorageBoard): String = when (board) {
            LocalStorageBoard.STATE_TREE -> "state_tree"
            LocalStorageBoard.ACTION -> "actions"
            LocalStorageBoard.ANIMATION_GRAPH -> "animation_blueprint"
            LocalStorageBoard.NPC -> "npc"
            else -> board.name.lowercase(Locale.ROOT)
        }

        private fun prepareAssetMove(
            source: PackTreeTarget,
            target: PackTreeTarget,
            requestedDestination: String,
            payload: (LocalAssetMoveConflictChoice) -> CustomPacketPayload,
        ) {
            // Dropping an asset where it already lives does nothing, so no conflict prompt is
            // raised for a no-op move.
            if (source.assetId == requestedDestination) return
            // Unlike the cross-pack check, this collects ids from every board of the source pack,
            // filtered by kind alone.
            val existingIds = packs.firstOrNull { it.id() == source.packId }
                ?.boards()
                ?.flatMap { it.assets() }
                ?.flatMap(::flattenPackTree)
                ?.filter { it.kind() == source.kind }
                ?.map(DbeWorkspaceTreeItem::assetId)
                ?.toSet().orEmpty()
            fun stage(choice: LocalAssetMoveConflictChoice) =
                stageAssetMove(source, requestedDestination, existingIds, target, payload, choice)
            if (requestedDestination in existingIds) {
                moveConflictAction.invoke(
                    Component.translatable("screen.dbe_npc.workspace.move_conflict.title"),
                    Component.translatable(
                        "screen.dbe_npc.workspace.move_conflict.message",
                        source.assetId,
                        requestedDestination,
                    ),
                    ::stage,
                )
            } else {
                stage(LocalAssetMoveConflictChoice.SKIP)
            }
        }

        /**
         * Depth-first, with the parent ahead of its children, so nested assets are included in the
         * clash checks.
         */
        private fun flattenPackTree(item: DbeWorkspaceTreeItem): List<DbeWorkspaceTreeItem> =
            listOf(item) + item.children().flatMap(::flattenPackTree)

    }
}
