package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.npc.list.NpcWorkspaceTemplateCatalog
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class DbeWorkspaceTypedShellScreen protected constructor(
    private val menu: DbeMenuWorkspaceMenu?,
) : ModularUIScreen(cn.velvatec.npc.ui.editor.DbeWorkspaceEditorScreen.modularUI(menu)) {
    constructor() : this(null)

    companion object {
        // Seeded from nanoTime so ids differ from those of earlier screens in the same run. Each
        // request gets a fresh nonzero id, and zero in a pending field means nothing is awaited.
        private val REQUEST_IDS = AtomicLong(System.nanoTime())
    }

    /**
     * Requests NPC and player snapshots from the server and handles the server's replies to them
     * and to the editor actions.
     */
    class Owner(
        private val view: DbeWorkspaceEditorViews,
        internal val assetDrafts: DbeWorkspaceAssetDrafts,
        private val npcOwner: DbeNpcWorkspaceTypedSession,
        private val playerOwner: DbePlayerWorkspaceTypedSession,
        private val npcModelPreview: NpcModelPreviewWidget,
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        internal var selectedPackId: String? = null
        private val packTreeDirty = AtomicBoolean(false)
        private var npcEntityId: Int = -1
        private var npcSourceKind: String = "entity"
        private var npcSourceId: String = ""
        private var newNpcDisplayName: String? = null
        internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null
        private var pendingNpcRequestId: Long = 0L
        private var pendingFactionRequestId: Long = 0L
        private var pendingPlayerRequestId: Long = 0L
        private var pendingAssetCommitRequestId: Long = 0L
        private var pendingAssetCommitAction: (() -> Unit)? = null
        private var pendingAssetCommitFailure: (() -> Unit)? = null
        private var pendingAssetCommitError: String? = null
        private var pendingAssetCommitStartedAt: Long = 0L
        private var pendingAssetCommitTrace: Long = 0L
        internal var pendingPlayerAnimationGraphRequestId: Long = 0L
        internal var pendingPackAnimationGraphOpen: String? = null

        private fun requestNpcSnapshot(showLoading: Boolean = true) {
            // Template and draft sources need no world entity. Only the entity branch falls back
            // to the crosshair pick.
            if (npcSourceKind == "template") {
                // A template source with no id clears the NPC view and preview instead of sending
                // a request.
                if (npcSourceId.isBlank()) {
                    npcOwner.clearSnapshot()
                    discardNpcPreviewEntity()
                    npcModelPreview.setEntity(null)
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.empty.hint"))
                    return
                }
                val entry = NpcWorkspaceTemplateCatalog.load().entries()
                    .firstOrNull { it.id() == npcSourceId }
                requestNpcSnapshot(
                    npcSourceKind,
                    npcSourceId,
                    -1,
                    if (showLoading) {
                        Component.translatable(
                            "screen.dbe_npc.workspace.npc.status.loading",
                            entry?.displayName()?.ifBlank { npcSourceId } ?: npcSourceId,
                        )
                    } else {
                        null
                    },
                    npcOwner.packId,
                )
                return
            }
            if (npcSourceKind == "draft") {
                requestNpcSnapshot(
                    npcSourceKind,
                    "",
                    -1,
                    if (showLoading) Component.translatable("screen.dbe_npc.workspace.npc.status.creating_draft") else null,
                    npcOwner.packId,
                )
                return
            }
            // A remembered entity id wins over the crosshair. Ids at or below zero mean no entity
            // is selected.
            val targetEntityId = if (npcEntityId > 0) npcEntityId else crosshairPickEntityId(Minecraft.getInstance())
            if (targetEntityId <= 0) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                return
            }
            requestNpcSnapshot(
                "entity",
                targetEntityId.toString(),
                targetEntityId,
                if (showLoading) Component.translatable("screen.dbe_npc.workspace.npc.status.loading_placed") else null,
                npcOwner.packId,
            )
        }

        private fun requestNpcSnapshot(
            sourceKind: String,
            sourceId: String,
            entityId: Int,
            loadingStatus: Component? = Component.translatable("screen.dbe_npc.workspace.common.loading"),
            packId: String = npcOwner.packId,
        ) {
            // The first request fixes the selected pack. Later requests never replace a pack that
            // is already chosen.
            if (selectedPackId == null) selectedPackId = packId
            npcSourceKind = sourceKind
            npcSourceId = sourceId
            // A draft keeps its pending display name across reloads, and any other source discards
            // it.
            if (sourceKind != "draft") {
                newNpcDisplayName = null
            }
            npcEntityId = entityId
            // The new id supersedes every earlier NPC request, so only the latest reply matches
            // pendingNpcRequestId.
            val requestId = REQUEST_IDS.incrementAndGet()
            pendingNpcRequestId = requestId
            PacketDistributor.sendToServer(
                C2SRequestNpcUiSnapshotPayload(sourceKind, sourceId, entityId, requestId, packId),
            )
            if (loadingStatus != null) {
                showStatus(loadingStatus)
            }
        }

        fun requestPlayerSnapshot() {
            val requestId = REQUEST_IDS.incrementAndGet()
            pendingPlayerRequestId = requestId
            PacketDistributor.sendToServer(
                C2SRequestPlayerWorkspaceSnapshotPayload(requestId, selectedPackId ?: "default"),
            )
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        }

        internal fun refreshPlayerAfterChildClose() {
            if (activePane == DbeWorkspacePane.PLAYER) {
                requestPlayerSnapshot()
            }
        }

        fun acceptPlayerSnapshot(payload: S2CPlayerWorkspaceSnapshotPayload) {
            // A snapshot answering a pending asset commit settles that commit instead of refreshing the view.
            if (payload.requestId == pendingAssetCommitRequestId && pendingAssetCommitRequestId != 0L) {
                LocalSaveTrace.end(
                    "server_ack",
                    "request=${payload.requestId} pack=$selectedPackId",
                    pendingAssetCommitTrace,
                    payload.ok && pendingAssetCommitError == null,
                )
                pendingAssetCommitTrace = 0L
                pendingAssetCommitRequestId = 0L
                pendingAssetCommitStartedAt = 0L
                // The pending callbacks and error are copied to locals and cleared before any of
                // them runs, so a callback that starts a new commit does not have its state wiped
                // afterwards.
                val successAction = pendingAssetCommitAction
                val failureAction = pendingAssetCommitFailure
                val errorMessage = pendingAssetCommitError
                pendingAssetCommitAction = null
                pendingAssetCommitFailure = null
                pendingAssetCommitError = null
                // The server reporting ok is not enough: an error recorded earlier by an
                // animation-graph or state-tree result for this commit still fails it.
                if (payload.ok && errorMessage == null) {
                    if (successAction != null) {
                        assetDrafts.confirmSentPayloads()
                        finishAssetCommit(successAction, failureAction)
                    } else {
                        assetDrafts.restoreSentPayloads()
                        assetCommitFailed(IllegalStateException("资产操作提交失败"), failureAction)
                    }
                } else {
                    assetDrafts.restoreSentPayloads()
                    assetCommitFailed(
                        IllegalStateException(errorMessage ?: payload.message),
                        failureAction,
                    )
                }
                return
            }
            // Replies to any request other than the latest player request are dropped, so an older
            // snapshot arriving late cannot overwrite a newer one.
            if (payload.requestId != pendingPlayerRequestId) {
                return
            }
            pendingPlayerRequestId = 0L
            if (!payload.ok) {
                showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
                return
            }
            playerSnapshot = payload
            playerOwner.acceptSnapshot(payload)
            updatePlayerModelPreview()
            // The deferred graph open is consumed by the first accepted snapshot. The graph opens
            // only if the player pane is still active and the same graph is still selected.
            pendingPackAnimationGraphOpen?.let { selectedGraphId ->
                pendingPackAnimationGraphOpen = null
                if (activePane == DbeWorkspacePane.PLAYER && playerOwner.selectedAnimationGraphId() == selectedGraphId) {
                    playerOwner.runAction("open_graph")
                }
            }
            if (activePane == DbeWorkspacePane.PLAYER) {
                refresh(view)
            }
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.common.synced"))
        }

        internal fun acceptPendingPlayerFixture(payload: S2CPlayerWorkspaceSnapshotPayload) {
            // Only valid while a player request is pending. The fixture is stamped with that id so
            // it passes the request-id filter.
            check(pendingPlayerRequestId != 0L)
            acceptPlayerSnapshot(payload.copy(requestId = pendingPlayerRequestId))
        }

        fun acceptNpcModelSwitchResult(payload: S2CNpcModelSwitchResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.npc.status.model_changed" else "screen.dbe_npc.workspace.npc.error.no_model_switch",
                ),
            )
            if (payload.ok) {
                requestNpcSnapshot(showLoading = false)
            }
        }

        fun acceptFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
            // A faction reply must match the current NPC entity and the exact pending request. Ids
            // at or below zero are never accepted.
            if (payload.entityId != npcEntityId || payload.requestId <= 0L || payload.requestId != pendingFactionRequestId) {
                return
            }
            pendingFactionRequestId = 0L
            if (!payload.ok) {
                showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                return
            }
            updateNpcFactionLibrary(payload.currentFactionId, payload.selectedFactionId, payload.factions)
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.status.synced"))
            // The NPC snapshot is reloaded only for a placed entity, since template and draft
            // sources keep npcEntityId at -1.
            if (npcEntityId > 0) {
                requestNpcSnapshot(showLoading = false)
            }
        }

        fun acceptPlayerModelSwitchResult(payload: S2CPlayerModelSwitchResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.player.status.model_switched" else "screen.dbe_npc.workspace.player.error.no_editable_model",
                    workspaceAssetLabel(payload.modelIndex).string,
                ),
            )
            if (payload.ok) {
                requestPlayerSnapshot()
            }
        }

        fun acceptPlayerStateTreeBindingsResult(payload: S2CPlayerStateTreeBindingsResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.player.error.select_state_tree",
                ),
            )
            if (payload.ok) {
                requestPlayerSnapshot()
            }
        }

        fun acceptPlayerAnimationGraphUnbindResult(payload: S2CPlayerAnimationGraphUnbindResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.player.status.unbinding_graph" else "screen.dbe_npc.workspace.player.error.select_graph",
                ),
            )
            if (payload.ok) {
                requestPlayerSnapshot()
            }
        }

        fun acceptPlayerAnimationGraphList(payload: S2CNpcAnimationGraphListPayload) {
            // Graph lists are accepted only for the snapshot's entity, the animation role and the
            // latest pending list request.
            if (playerSnapshot == null || payload.entityId != playerSnapshot!!.entityId || payload.graphRole != "animation") {
                return
            }
            if (payload.requestId != pendingPlayerAnimationGraphRequestId) {
                return
            }
            // The pending id is cleared before the pack check, so a list for another pack is
            // consumed and dropped, not waited on again.
            pendingPlayerAnimationGraphRequestId = 0L
            if (payload.packId != selectedPackId) {
                return
            }
            playerOwner.acceptAnimationGraphs(payload)
            if (activePane == DbeWorkspacePane.PLAYER) {
                refresh(view)
            }
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.common.synced"))
        }

        fun acceptPlayerAnimationGraphResult(payload: S2CNpcAnimationGraphEditResultPayload): Boolean {
            // A failure is recorded against a pending asset commit before any filtering, so that
            // commit fails even when this result is for another entity or pack.
            if (!payload.ok && pendingAssetCommitRequestId != 0L) {
                pendingAssetCommitError = payload.message
            }
            if (playerSnapshot == null || payload.entityId != playerSnapshot!!.entityId || payload.graphRole != "animation") {
                return false
            }
            if (payload.packId != selectedPackId) {
                return false
            }
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) {
                        "screen.dbe_npc.workspace.common.synced"
                    } else {
                        "screen.dbe_npc.workspace.player.error.select_graph"
                    },
                ),
            )
            // No reload happens when the editor is being opened. The open flow handles the
            // follow-up itself.
            if (payload.ok && !payload.openEditor) {
                requestPlayerSnapshot()
            }
            // True means this result belonged to the player workspace and was shown here.
            return true
        }

        fun playerAnimationGraphNavigationMetadata(): Map<String, String> {
            // Empty when no player snapshot has arrived. The graph id and blueprint keys are left
            // out when blank.
            val snapshot = playerSnapshot ?: return emptyMap()
            val graphId = playerOwner.selectedAnimationGraphId().orEmpty()
            val blueprintName = playerOwner.selectedAnimationGraphBlueprintName().orEmpty()
            return buildMap {
                put("entity_id", snapshot.entityId.toString())
                put("animation_graph_role", "animation")
                if (graphId.isNotBlank()) put("animation_graph_id", graphId)
                if (blueprintName.isNotBlank()) put("animation_graph_blueprint_name", blueprintName)
            }
        }

        fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
            // As with graph results, a failure marks a pending asset commit as failed before the
            // pack filter is applied.
            if (!payload.ok && pendingAssetCommitRequestId != 0L) {
                pendingAssetCommitError = payload.message
            }
            if (payload.packId != selectedPackId) {
                return
            }
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.player.error.select_state_tree",
                ),
            )
            if (payload.ok) {
                playerOwner.acceptStateTreeOperationResult(payload)
                requestPlayerSnapshot()
                // A successful state-tree change also marks the pack tree as needing a rebuild.
                packTreeDirty.set(true)
            }
        }
    }
}
