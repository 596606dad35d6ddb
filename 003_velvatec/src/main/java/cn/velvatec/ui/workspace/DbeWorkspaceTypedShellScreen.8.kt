package cn.velvatec.ui.workspace

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen

import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.Util
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    companion object;

    private val parent: Screen? = null

    class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private lateinit var view: DbeWorkspaceEditorViews
        private lateinit var packs: List<DbeWorkspacePackInfo>
        internal lateinit var assetDrafts: DbeWorkspaceAssetDrafts

        private fun resolvePackTreeTarget(nodeId: String): PackTreeTarget? {
            // Walks the tree depth-first and returns the item whose node path equals the requested one.
            fun find(requested: String, items: List<DbeWorkspaceTreeItem>, parent: String): Pair<DbeWorkspaceTreeItem, String>? {
                for (entry in items) {
                    val current = "$parent/${entry.id}"
                    if (current == requested) return entry to current
                    find(requested, entry.children, current)?.let { return it }
                }
                return null
            }

            // The first segment picks the pack and the second the board; the full path is then
            // matched against tree paths built from item ids.
            val parts = nodeId.removePrefix("node:").split('/')
            // A node needs at least pack, board and one asset segment, e.g. "node:p/b/x"; anything
            // shorter resolves to nothing.
            if (parts.size < 3) return null
            val packId = parts[0]
            val boardId = parts[1]
            val item = packs.firstOrNull { pack -> pack.id == packId }
                ?.boards?.firstOrNull { board -> board.id == boardId }
                ?: return null
            val resolved = find(
                requested = nodeId.removePrefix("node:"),
                items = item.assets,
                parent = "$packId/$boardId",
            ) ?: return null
            // A blank assetId falls back to the node path below the board, e.g. "p/b/x/y" gives
            // "x/y".
            val assetId = resolved.first.assetId.ifBlank {
                resolved.second.removePrefix("$packId/$boardId/")
            }
            return PackTreeTarget(packId, resolved.first.kind, assetId, resolved.second, boardId)
        }

        private fun directStateTreePackageTarget(nodeId: String, action: String): PackTreeTarget? {
            // A "create_tree" directly on a state_tree package node ("node:pack/state_tree/name")
            // is turned into a folder target without consulting the loaded tree.
            if (action != "create_tree" || !nodeId.startsWith("node:")) return null
            val parts = nodeId.removePrefix("node:").split('/')
            if (
                parts.size == 3 &&
                parts[1] == "state_tree" &&
                parts[2].isNotBlank()
            ) {
                return PackTreeTarget(
                    packId = parts[0],
                    kind = DbeWorkspaceTreeItemKind.FOLDER,
                    assetId = parts[2],
                    nodeId = nodeId,
                    boardId = "state_tree",
                )
            }
            return null
        }

        private fun packNodeContextActions(target: PackTreeTarget): List<DbeWorkspaceContextAction> {
            // The animated player model index gets no context menu at all.
            if (target.assetId == ModelDefaultHumanoid.animatedPlayerIndex.toString()) return emptyList()
            val base = dbeWorkspaceAssetContextActions(target.kind)
            if (target.kind == DbeWorkspaceTreeItemKind.PACK) {
                // A pack that is pending unload counts as unloaded for the menu, even while
                // LocalPackAccess still reports it loaded.
                val loaded = LocalPackAccess.isLoaded(target.packId) && !assetDrafts.isPendingUnloadPack(target.packId)
                val visible = base.map { action ->
                    if (action.id == "open_pack_folder") action.copy(
                        component = Component.translatable(if (loaded) "screen.dbe_npc.workspace.pack.open_folder" else "screen.dbe_npc.workspace.pack.open_archive_folder"),
                        enabled = officialPackDirectory(target.packId) != null,
                    )
                    else action
                }
                // Unloaded packs offer only load, delete and open folder. Load needs the archive
                // file on disk and no pending create or unload.
                if (!loaded) return listOf(
                    DbeWorkspaceContextAction(
                        "load_pack",
                        Component.translatable("screen.dbe_npc.workspace.pack.load"),
                        Files.isRegularFile(LocalPackAccess.archivePath(target.packId)) && !assetDrafts.isPendingCreatedPack(target.packId) && !assetDrafts.isPendingUnloadPack(target.packId),
                    ),
                ) + visible.filter { it.id in setOf("delete_pack", "open_pack_folder") }
                return listOf(
                    DbeWorkspaceContextAction("unload_pack", Component.translatable("screen.dbe_npc.workspace.pack.unload")),
                    DbeWorkspaceContextAction("pack_pack", Component.translatable("screen.dbe_npc.workspace.pack.export")),
                ) + visible
            }
            // The "uncategorized" action category only accepts pastes.
            if (target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY && target.assetId == "uncategorized") {
                return base.filter { it.id == "paste_asset" }
            }
            return base.map { action ->
                if (assetDrafts.isPendingPhysicalLocation(target.packId, target.kind, target.assetId)) {
                    if (action.id in setOf("open_graph", "open_tree")) {
                        // Never true here: the outer check admits only "open_graph" and
                        // "open_tree", so for pending-location targets the folder action keeps its
                        // enabled state unchanged.
                        if (action.id == "open_asset_folder") action.copy(enabled = officialAssetDirectory(target) != null)
                        else action
                    } else action.copy(enabled = false)
                } else {
                    if (action.id == "open_asset_folder") action.copy(enabled = officialAssetDirectory(target) != null) else action
                }
            }
        }

        private fun officialAssetDirectory(target: PackTreeTarget): Path? {
            // Nothing is opened while the pack or the asset still has a pending physical location,
            // since the path on disk would not match the draft.
            if (
                assetDrafts.isPendingPhysicalLocation(target.packId, DbeWorkspaceTreeItemKind.PACK, target.packId) ||
                assetDrafts.isPendingPhysicalLocation(target.packId, target.kind, target.assetId)
            ) return null
            // Path lookup failures are treated the same as a missing folder.
            val path = runCatching {
                if (target.kind == DbeWorkspaceTreeItemKind.MODEL) {
                    ModelIndex.parse(target.assetId)?.let { index ->
                        LocalResourcePackRuntimeBridge.modelSourceDirectory(target.packId, index)
                    }
                } else {
                    boardForTarget(target)?.let { board ->
                        LocalPackAssetTransfer.officialPath(target.packId, board, target.assetId)
                    }
                }
            }.getOrNull() ?: return null
            // A file path opens its parent folder. The result is returned only if that folder
            // exists.
            val directory = if (Files.isDirectory(path)) path else path.parent
            return directory?.takeIf(Files::isDirectory)
        }

        private fun officialPackDirectory(packId: String): Path? {
            if (assetDrafts.isPendingPhysicalLocation(packId, DbeWorkspaceTreeItemKind.PACK, packId)) return null
            return when {
                // Loaded packs open their "files" root. Otherwise the folder holding the archive
                // is used, if that archive exists.
                LocalPackAccess.isLoaded(packId) && !assetDrafts.isPendingUnloadPack(packId) -> LocalPackRoots.packRoot(packId).resolve("files").takeIf(Files::isDirectory)
                else -> LocalPackAccess.archivePath(packId).takeIf(Files::isRegularFile)?.parent?.takeIf(Files::isDirectory)
            }
        }

        /**
         * Only loaded packs with a known board and no pending location get a section folder, and
         * only if that folder already exists.
         */
        private fun sectionFolder(packId: String, boardId: String): Path? =
            if (
                LocalPackAccess.isLoaded(packId) &&
                boardForId(boardId) != null &&
                !assetDrafts.isPendingPhysicalLocation(packId, DbeWorkspaceTreeItemKind.PACK, packId)
            ) {
                LocalPackRoots.packRoot(packId).resolve("files").resolve(boardId).takeIf(Files::isDirectory)
            } else null

        private fun openOfficialFolder(folder: Path?) {
            // On a missing folder, packs are reloaded and the view refreshed so the tree stops
            // showing the stale entry.
            if (folder == null || !Files.isDirectory(folder)) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.open_folder.failed", "目录不存在"))
                reloadPacks()
                refresh(view)
                return
            }
            runCatching { Util.getPlatform().openFile(folder.toFile()) }
                .onSuccess { showStatus(Component.translatable("screen.dbe_npc.workspace.open_folder.success")) }
                .onFailure { error ->
                    val message = error.message ?: error.javaClass.simpleName
                    showStatus(Component.translatable("screen.dbe_npc.workspace.open_folder.failed", message))
                }
        }

        private fun sectionTarget(nodeId: String): Pair<String, String>? {
            if (!nodeId.startsWith("section:")) return null
            val payload = nodeId.removePrefix("section:")
            val separator = payload.indexOf(':')
            // Needs a non-empty part on both sides of the first colon, e.g. "section:p:b" gives
            // ("p", "b"). Any later colons stay in the second part.
            if (separator <= 0 || separator == payload.lastIndex) return null
            return payload.substring(0, separator) to payload.substring(separator + 1)
        }
    }
}
