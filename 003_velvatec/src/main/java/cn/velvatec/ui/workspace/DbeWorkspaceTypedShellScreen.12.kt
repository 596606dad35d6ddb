package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import net.minecraft.network.chat.Component

class DbeWorkspaceTypedShellScreen : ModularUIScreen {

    class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private var packs: MutableList<DbeWorkspacePackInfo> = mutableListOf()
        private var selectedPackId: String? = null
        private var selectedPackNodeId: String? = null
        private val expandedPackNodes = linkedSetOf<String>()
        private var npcSourceKind = "class"
        private var npcSourceId = ""
        private val assetDrafts: DbeWorkspaceAssetDrafts
        private var packTreeTargets = mutableMapOf<String, PackTreeTarget>()
        private val playerOwner = DbePlayerWorkspaceTypedSession()

        private fun appendPackTreeNodes(
            rows: MutableList<DbeWorkspaceTreeRow>,
            nodes: List<DbeWorkspaceTreeItem>,
            parentNodeId: String,
            depth: Int,
        ) {
            nodes.forEach { node ->
                val nodeId = "$parentNodeId/${node.id()}"
                val children = node.children()
                val hasChildren = children.isNotEmpty()
                val expanded = hasChildren && nodeId in expandedPackNodes
                val rowId = "node:$nodeId"
                // The first segment of any node id is the pack id, since pack-level node ids are
                // the bare pack id and children append "/<id>".
                val packId = parentNodeId.substringBefore('/')
                // Folders directly under a pack's state_tree board stand for state tree packages.
                val rawStateTreePackageId = parentNodeId.takeIf {
                    it == "$packId/state_tree" && node.kind() == DbeWorkspaceTreeItemKind.FOLDER
                }?.let { node.id() }
                // The board id is the second path segment; for a section's direct children
                // parentNodeId is "<pack>/<board>", so substringBefore leaves it whole.
                val boardId = parentNodeId.substringAfter('/').substringBefore('/')
                // Folder targets use the path below the board, e.g. "p1/npc/a/b" gives "a/b", so
                // nested folders keep their full relative path.
                val relativeNodeId = nodeId.substringAfter("$packId/$boardId/")
                val targetAssetId = when {
                    rawStateTreePackageId != null -> rawStateTreePackageId
                    node.kind() == DbeWorkspaceTreeItemKind.FOLDER -> relativeNodeId
                    else -> node.assetId()
                }
                val displayName = LocalPackAssetIdentity.display(node.label())
                val label = Component.literal(displayName)
                val tooltipLabel = Component.literal("$displayName\n$packId\nID: $targetAssetId")
                // Rows with a blank target are still shown but get no entry, so clicks on them
                // resolve to nothing.
                if (targetAssetId.isNotBlank()) {
                    packTreeTargets[rowId] = PackTreeTarget(packId, node.kind(), targetAssetId, nodeId, boardId)
                }
                // An explicit row selection wins; only when none is set does the row light up from
                // what the active pane currently has open.
                val selected = rowId == selectedPackNodeId ||
                        (selectedPackNodeId == null && isPackAssetSelected(node.kind(), targetAssetId))
                rows.add(
                    DbeWorkspaceTreeRow(
                        rowId, label,
                        if (node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) {
                            packAssetDetail(playerOwner, node.kind(), node.assetId())
                        } else if (children.isNotEmpty()) {
                            Component.translatable("screen.dbe_npc.workspace.player.count", countPackAssets(node.children()))
                        } else {
                            Component.empty()
                        },
                        depth, hasChildren, expanded, nodeId,
                        selected,
                        playerOwner.isPackAssetActive(node.kind(), node.assetId(), packId),
                        targetAssetId.isNotBlank() && !(node.kind() == DbeWorkspaceTreeItemKind.ACTION_CATEGORY && node.assetId() == "uncategorized"),
                        node.kind() == DbeWorkspaceTreeItemKind.ACTION_CATEGORY || rawStateTreePackageId != null,
                        packId.takeIf { node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.FOLDER },
                        tooltipLabel,
                        if (node.kind() == DbeWorkspaceTreeItemKind.MODEL) node.assetId() else null,
                    ),
                )
                // Children are added only when expanded, so collapsed subtrees add no rows and
                // register no targets.
                if (expanded) {
                    appendPackTreeNodes(rows, children, nodeId, depth + 1)
                }
            }
        }

        // Model rows are listed flat under the resources section, without their folders.
        private fun appendModelRows(
            rows: MutableList<DbeWorkspaceTreeRow>,
            nodes: List<DbeWorkspaceTreeItem>,
            parentNodeId: String,
        ) {
            nodes.forEach { node ->
                if (node.kind() == DbeWorkspaceTreeItemKind.MODEL) {
                    // Each model is re-added as a leaf with no children at depth 2, so nested
                    // folders under resources never appear as rows.
                    appendPackTreeNodes(rows, listOf(
                        DbeWorkspaceTreeItem(
                            node.id(),
                            node.label(),
                            emptyList(),
                            node.kind(),
                            node.assetId(),
                        ),
                    ), parentNodeId, 2)
                    // A model's own children are not searched further.
                    return@forEach
                }
                // Non-model nodes contribute only their descendants, with the path extended so
                // node ids still match the real tree.
                appendModelRows(rows, node.children(), "$parentNodeId/${node.id()}")
            }
        }

        private fun buildPackTree(): List<DbeWorkspaceTreeRow> {
            // The target map is replaced on every rebuild before rows are added, so targets of
            // rows that are no longer visible are dropped.
            val targets = linkedMapOf<String, PackTreeTarget>().also { packTreeTargets = it }
            val rows = mutableListOf<DbeWorkspaceTreeRow>()
            packs.forEach { pack ->
                val packExpanded = pack.id() in expandedPackNodes
                val packRowId = "pack:${pack.id()}"
                rows.add(
                    DbeWorkspaceTreeRow(
                        packRowId, Component.literal(pack.name()),
                        Component.translatable(when {
                            assetDrafts.isPendingCreatedPack(pack.id()) -> "message.dbe_npc.editor.draft"
                            pack.loaded() -> "screen.dbe_npc.workspace.pack.loaded"
                            else -> "screen.dbe_npc.workspace.pack.unloaded"
                        }),
                        0, pack.loaded(), packExpanded,
                        pack.id(), selectedPackNodeId == "pack:${pack.id()}" ||
                                (selectedPackNodeId == null && pack.id() == selectedPackId),
                    ),
                )
                targets[packRowId] = PackTreeTarget(pack.id(), DbeWorkspaceTreeItemKind.PACK, pack.id(), "pack:${pack.id()}")
                // A collapsed pack shows only its own row; its sections are not listed.
                if (!packExpanded) return@forEach
                pack.boards()
                    .filter { it.id() in setOf("npc", "state_tree", "animation_blueprint", "resources", "actions") }
                    .forEach sectionForEach@{ section ->
                        val sectionNodeId = "${pack.id()}/${section.id()}"
                        val sectionExpanded = sectionNodeId in expandedPackNodes
                        val sectionRowId = "section:${pack.id()}:${section.id()}"
                        rows.add(
                            DbeWorkspaceTreeRow(
                                sectionRowId,
                                if (section.id() == "resources") Component.translatable("screen.dbe_npc.workspace.board.models") else Component.literal(section.displayName()),
                                Component.translatable(
                                    "screen.dbe_npc.workspace.player.count",
                                    if (section.id() == "resources") {
                                        // The resources count covers models only, matching the
                                        // flat model list shown when expanded.
                                        section.assets().flatMap { flattenPackTree(it) }.count { it.kind() == DbeWorkspaceTreeItemKind.MODEL }
                                    } else {
                                        countPackAssets(section.assets())
                                    },
                                ),
                                1, true, sectionExpanded,
                                sectionNodeId, selectedPackNodeId == "section:${pack.id()}:${section.id()}",
                                false, false, true,
                            ),
                        )
                        if (!sectionExpanded) return@sectionForEach
                        if (section.id() == "resources") appendModelRows(rows, section.assets(), sectionNodeId)
                        else appendPackTreeNodes(rows, section.assets(), sectionNodeId, 2)
                    }
            }
            return rows
        }

        /**
         * Counts every descendant with an asset id, except action categories, which group assets
         * rather than being one.
         */
        private fun countPackAssets(nodes: List<DbeWorkspaceTreeItem>): Int =
            nodes.sumOf { node ->
                (if (node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) 1 else 0) +
                        countPackAssets(node.children())
            }

        private fun isPackAssetSelected(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean = when (kind) {
            // Action categories are selected through the NPC pane's template source, not the
            // player pane.
            DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> activePane == DbeWorkspacePane.NPC && npcSourceKind == "template" && npcSourceId == assetId
            else -> activePane == DbeWorkspacePane.PLAYER && playerOwner.isPackAssetSelected(kind, assetId)
        }

        private fun openPackAsset(target: PackTreeTarget) {
            // Skills entries, actions and animation resources are opened only after pending asset
            // mutations are committed; other kinds open at once.
            if (target.kind == DbeWorkspaceTreeItemKind.OTHER && target.boardId == "skills" ||
                target.kind in setOf(DbeWorkspaceTreeItemKind.ACTION, DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION)
            ) {
                commitWorkspaceAssetMutations { openPackAssetNow(target) }
            } else {
                openPackAssetNow(target)
            }
        }
    }
}
