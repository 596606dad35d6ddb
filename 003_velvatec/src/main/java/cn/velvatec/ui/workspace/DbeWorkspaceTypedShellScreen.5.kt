package cn.velvatec.ui.workspace

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.animation.C2SCommitAnimationEditorMetadataPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class DbeWorkspaceTypedShellScreen : ModularUIScreen {
    /** 工作空间界面的状态与交互逻辑。 */
    internal class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private val view: DbeWorkspaceEditorViews

        private val menuView: DbeMenuWorkspaceTypedView

        private var packs: List<DbeWorkspacePackInfo>
        private var packOperation: CompletableFuture<Unit>? = null

        private var selectedPackId: String? = null

        private var selectedPackNodeId: String? = null

        override var activePane: DbeWorkspacePane
            private set

        /** 弹出确认框：标题、提示文本和确认后的回调。 */
        private var confirmAction: (Component, Component, () -> Unit) -> Unit

        private var npcSnapshot: S2COpenNpcBasicEditorPayload? = null

        /** 当前 NPC 来源类型；来源 id 为空的模板不请求服务端快照。 */
        private var npcSourceKind: String

        private var npcSourceId: String

        /** 当前玩家资源快照。 */
        private var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null

        private var refreshAfterNpcSaveStartedAt = 0L

        /** 当前状态栏文本。 */
        private var statusMessage: Component
        private var catalogStatus = false

        /** 待提交的包文件草稿。 */
        private val assetDrafts: DbeWorkspaceAssetDrafts

        private var packTreeTargets: Map<String, PackTreeTarget>

        private val npcOwner: DbeNpcWorkspaceTypedSession

        private val playerOwner: DbePlayerWorkspaceTypedSession

        private val npcPresenter: DbeNpcWorkspacePresenter
        private val playerPresenter: DbePlayerWorkspacePresenter
        /** 设置当前状态并同步到状态栏。 */
        fun showStatus(message: String) {
            showStatus(Component.literal(message))
        }

        /**
         * A blank server or pack message falls back to the given component, so the status bar
         * never goes empty.
         */
        private fun showStatus(message: String, fallback: Component) {
            showStatus(if (message.isBlank()) fallback else Component.literal(message))
        }

        fun showStatus(message: Component) {
            // Any explicit status replaces the catalog status, so the flag is cleared before the
            // text is swapped.
            catalogStatus = false
            // Status text goes through LocalPackAssetIdentity.display first; a new Component is
            // built only when that changes the string, so translatable messages that need no
            // rewriting keep their original form.
            val safeMessage =
                LocalPackAssetIdentity.display(message.string).takeIf { it != message.string }?.let(Component::literal)
                    ?: message
            statusMessage = safeMessage
            view.status.setText(safeMessage)
            view.status.style { it.tooltips(safeMessage) }
        }
        fun bind() {
            reloadPacks()
            updateReadyStatus()
            view.bind(this)
        }

        /** 切换当前编辑上下文前确认未保存的修改。 */
        fun requestActiveContextChange(action: () -> Unit) {
            // While workspace asset drafts are being committed, no context switch is allowed,
            // because the target pane could read packs that are halfway through being written.
            if (isAssetCommitPending) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            val guardedAction: () -> Unit = {
                action()
            }
            when (activePane) {
                DbeWorkspacePane.NPC -> requestNpcContextChange(guardedAction)
                DbeWorkspacePane.PLAYER -> requestPlayerContextChange(guardedAction)
                else -> guardedAction()
            }
        }

        private fun requestNpcContextChange(action: () -> Unit) {
            // A pending NPC save blocks the switch outright. Discarding changes mid-save could
            // race the server reply that clears the dirty state.
            if (npcOwner.isSavePending) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            if (!npcOwner.isDirty) {
                action()
                return
            }
            confirmAction(
                Component.translatable("screen.dbe_npc.workspace.unsaved.title"),
                Component.translatable("screen.dbe_npc.workspace.unsaved.discard_npc")
            ) {
                // Changes are discarded before the action runs, so the new context starts from
                // clean session state and not the abandoned edits.
                npcOwner.discardChanges()
                action()
            }
        }

        /**
         * The player session has no save-pending check here, only the dirty check.
         */
        private fun requestPlayerContextChange(action: () -> Unit) {
            if (!playerOwner.isDirty) {
                action()
                return
            }
            confirmAction(
                Component.translatable("screen.dbe_npc.workspace.unsaved.player_title"),
                Component.translatable("screen.dbe_npc.workspace.unsaved.discard_player")
            ) {
                playerOwner.discardChanges()
                action()
            }
        }

        /** 按当前状态重建分包树、标签页和编辑面板。 */
        override fun refresh(view: DbeWorkspaceEditorViews) {
            val treeRows = buildPackTree()
            // The tree is rebuilt before the selected pack id is read, so pack actions match the
            // rows that are about to be shown.
            val selectedTreePackId = selectedTreePackId()
            view.navigationView.updatePackActions(
                selectedTreePackId != null,
                packs.firstOrNull { it.id() == selectedTreePackId }?.loaded() == true,
                selectedTreePackId != null && LocalPackAccess.isUnloadable(selectedTreePackId),
                packOperation != null || isAssetCommitPending,
                selectedTreePackId != null && assetDrafts.isPendingCreatedPack(selectedTreePackId),
                selectedPackNodeId ?: "",
                selectedTreeActions()
            )
            view.replacePackTree(treeRows, ::selectPackNode, ::openPackNode)
            view.rebuildTabs(this)
            when (activePane) {
                DbeWorkspacePane.MENU -> {
                    menuView.bind(this)
                    view.mountPane(menuView)
                }

                DbeWorkspacePane.PLAYER -> {
                    playerView.bind(playerPresenter)
                    view.mountPane(playerView)
                    updatePlayerModelPreview()
                }

                DbeWorkspacePane.NPC -> {
                    npcView.bind(npcPresenter)
                    view.mountPane(npcView)
                    updateNpcModelPreview()
                    updateNpcEquipmentPreview()
                }

                // The animation editor opens as its own screen in selectPaneNow, so this pane only
                // keeps the player view mounted behind it.
                DbeWorkspacePane.ANIMATION_EDITOR -> {
                    playerView.bind(playerPresenter)
                    view.mountPane(playerView)
                }
            }
            view.updateTransfer(this)
            view.status.setText(statusMessage)
        }

        /** 当前编辑面板是否有获得焦点的文本输入框。 */
        internal fun hasFocusedTextInput(): Boolean =
            when (activePane) {
                DbeWorkspacePane.NPC -> npcView.hasFocusedTextInput()
                DbeWorkspacePane.PLAYER -> playerView.hasFocusedTextInput()
                DbeWorkspacePane.MENU, DbeWorkspacePane.ANIMATION_EDITOR -> false
            }

        override fun selectPane(pane: DbeWorkspacePane) {
            // Only a real pane change goes through the unsaved-changes guard. Reselecting the
            // current pane refreshes it directly.
            if (pane != activePane) {
                requestActiveContextChange { selectPaneNow(pane) }
                return
            }
            selectPaneNow(pane)
        }

        private fun selectPaneNow(pane: DbeWorkspacePane) {
            if (pane == DbeWorkspacePane.NPC || pane == DbeWorkspacePane.PLAYER) {
                // A pack that is created but not yet committed has no server-side assets, so the
                // NPC and player panes refuse to open while it is selected.
                val pendingCreatedPack =
                    selectedPackId?.let { assetDrafts.isPendingCreatedPack(it) } == true
                if (pendingCreatedPack) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
                    return
                }
            }
            if (pane == DbeWorkspacePane.ANIMATION_EDITOR) {
                // Leaving for the animation editor needs committed assets, so it waits on any
                // running pack operation. The screen opens only after the commit callback fires.
                if (packOperation != null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                    return
                }
                commitWorkspaceAssetMutations {
                    // Metadata is committed to the server before the editor screen is opened. The
                    // current screen is passed in so the editor can return to it.
                    PacketDistributor.sendToServer(C2SCommitAnimationEditorMetadataPayload)
                    val mc = Minecraft.getInstance()
                    mc.setScreen(AnimationEditorShellScreen(mc.screen, selectedPackId))
                }
                return
            }
            activePane = pane
            when (pane) {
                DbeWorkspacePane.MENU -> {
                    RtsNpcPlacementClient.ensureMenuCamera()
                }
                DbeWorkspacePane.PLAYER -> requestPlayerSnapshot()

                DbeWorkspacePane.NPC -> when {
                    npcSnapshot != null -> showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
                    // A template with a blank source id exists only on the client, so no server
                    // snapshot is requested for it.
                    npcSourceKind == "template" && npcSourceId.isBlank() -> showStatus(
                        Component.translatable("screen.dbe_npc.workspace.common.synced")
                    )

                    else -> requestNpcSnapshot()
                }

                else -> Unit
            }
            refresh(view)
        }

        override fun selectPackNode(nodeId: String) {
            // Tree clicks are ignored during an asset commit, because the selection could point at
            // assets being rewritten.
            if (isAssetCommitPending) return
            // A "toggle:" node only expands or collapses a branch; it never changes the selection
            // or the pane.
            if (nodeId.startsWith("toggle:")) {
                togglePackNode(nodeId.removePrefix("toggle:"))
                refresh(view)
                return
            }
            val assetTarget = packTreeTargets[nodeId]
            if (assetTarget != null) {
                // Categories and folders just move the selection, with no pane switch, so they
                // skip the unsaved-changes guard.
                if (assetTarget.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY) {
                    setSelectedPack(assetTarget.packId)
                    selectedPackNodeId = nodeId
                    refresh(view)
                    return
                }
                if (assetTarget.kind == DbeWorkspaceTreeItemKind.FOLDER) {
                    setSelectedPack(assetTarget.packId)
                    selectedPackNodeId = nodeId
                    refresh(view)
                    return
                }
                // Opening an asset node can replace the open editor content, so it is guarded. The
                // selection is applied only after the user confirms.
                requestActiveContextChange {
                    setSelectedPack(assetTarget.packId)
                    selectedPackNodeId = nodeId
                    when (assetTarget.kind) {
                        DbeWorkspaceTreeItemKind.NPC -> {
                            activePane = DbeWorkspacePane.NPC
                            npcOwner.openTemplateFromPack(assetTarget.packId, assetTarget.assetId)
                        }

                        DbeWorkspaceTreeItemKind.STATE_TREE -> {
                            activePane = DbeWorkspacePane.PLAYER
                            playerOwner.openStateTreeFromPack(assetTarget.packId, assetTarget.assetId)
                            // State trees and models need the player snapshot, which is fetched
                            // lazily on first use.
                            if (playerSnapshot == null) requestPlayerSnapshot()
                        }

                        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> {
                            activePane = DbeWorkspacePane.PLAYER
                            playerOwner.openAnimationGraphFromPack(assetTarget.packId, assetTarget.assetId)
                        }
                        DbeWorkspaceTreeItemKind.MODEL -> {
                            activePane = DbeWorkspacePane.PLAYER
                            playerOwner.openModelFromPack(assetTarget.packId, assetTarget.assetId)
                            if (playerSnapshot == null) requestPlayerSnapshot()
                        }
                        else -> Unit
                    }
                    refresh(view)
                }
                return
            }
            if (nodeId.startsWith("pack:")) {
                val packId = nodeId.removePrefix("pack:")
                val selectPackNode: () -> Unit = {
                    setSelectedPack(packId)
                    selectedPackNodeId = nodeId
                    updateReadyStatus()
                    refresh(view)
                }
                // Reselecting the current pack cannot lose edits, so the guard is skipped.
                if (packId == selectedPackId) {
                    selectPackNode()
                } else {
                    requestActiveContextChange(selectPackNode)
                }
                return
            }
            if (nodeId.startsWith("section:")) {
                val parts = nodeId.removePrefix("section:")
                val separator = parts.indexOf(':')
                // The pack id must be non-empty. For "section:a:b" the separator index is 1,
                // giving packId "a" and sectionId "b"; "section::b" is ignored.
                if (separator <= 0) return
                val packId = parts.substring(0, separator)
                val sectionId = parts.substring(separator + 1)
                // The node is highlighted right away, but the pack switch waits for confirmation.
                // If the user cancels, the highlight stays on the new node while the old pack
                // remains selected.
                selectedPackNodeId = nodeId
                requestActiveContextChange {
                    setSelectedPack(packId)
                    refresh(view)
                }
                return
            }
            if (nodeId.startsWith("node:")) {
                selectedPackNodeId = nodeId
                updateReadyStatus()
                refresh(view)
            }
        }

        override fun refreshPacks() {
            if (isAssetCommitPending || packOperation != null) return
            // Refreshing with NPC edits first starts a save and records its start time, then
            // returns. The refresh itself does not happen in this call.
            if (activePane == DbeWorkspacePane.NPC && (npcOwner.isDirty || npcOwner.isSavePending)) {
                if (!npcOwner.isSavePending) npcOwner.runAction("save_basic")
                if (npcOwner.isSavePending) refreshAfterNpcSaveStartedAt = System.nanoTime()
                return
            }
            if (activePane == DbeWorkspacePane.PLAYER && playerOwner.isDirty) {
                // Dirty player edits are flushed through the rename action that matches the active
                // section. If the session is still dirty afterwards, the refresh is abandoned so
                // edits are not reloaded away.
                playerOwner.runAction(
                    when {
                        playerOwner.activeSection == "animation_graph" -> "rename_graph"
                        playerOwner.selectedTreeId() != null -> "rename_tree"
                        else -> "rename_package"
                    }
                )
                if (playerOwner.isDirty) return
            }
            commitWorkspaceAssetMutations {
                // Local packages are reloaded only after staged asset mutations have been
                // committed, so the reload sees the written files.
                PackLoader.reloadLocalPackages(true, "workspace_refresh")
                reloadPacks()
                updateReadyStatus()
                updateNpcModelPreview()
                refresh(view)
            }
        }

        override fun openPackNode(nodeId: String) {
            // Opening a pack node toggles it, unlike a click, which selects it.
            if (nodeId.startsWith("pack:")) {
                togglePackNode(nodeId.removePrefix("pack:"))
                refresh(view)
                return
            }
            val sectionTarget = sectionTarget(nodeId)
            if (sectionTarget != null) {
                val packId = sectionTarget.first
                val sectionId = sectionTarget.second
                openPackSection(packId, sectionId)
                return
            }
            // Targets missing from the cached map are resolved from the node id. If neither finds
            // one, the open request is ignored.
            val assetTarget = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            if (assetTarget.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY
                || assetTarget.kind == DbeWorkspaceTreeItemKind.FOLDER
            ) {
                togglePackNode(assetTarget.nodeId)
                refresh(view)
                return
            }
            requestActiveContextChange {
                setSelectedPack(assetTarget.packId)
                openPackAsset(assetTarget)
            }
        }

}
}
