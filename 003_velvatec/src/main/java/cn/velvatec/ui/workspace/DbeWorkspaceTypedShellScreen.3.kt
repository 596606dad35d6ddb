package cn.velvatec.ui.workspace

import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.workspace.S2CWorkspaceAssetRenameResultPayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
  class Owner(
    root: Path = LocalPackRoots.root(),
  ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
    val view = DbeWorkspaceEditorViews(root)
    private val menuView = DbeMenuWorkspaceTypedView()
    private val npcView by lazy { DbeNpcWorkspaceTypedView() }
    private val playerView by lazy { DbePlayerWorkspaceTypedView() }
    override var activePane: DbeWorkspacePane = DbeWorkspacePane.NPC
      private set
    var closeAction: () -> Unit = {}
    var confirmAction: (Component, Component, () -> Unit) -> Unit = { _, _, _ -> }
    var inputAction: (Component, Component, String, (String) -> Unit) -> Unit = { _, _, _, _ -> }
    var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit = { _, _, _, _ -> }
    var moveConflictAction: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit = { _, _, _ -> }
    private var npcEntityId = -1
    private var npcSnapshot: S2COpenNpcBasicEditorPayload? = null
    private var npcSourceKind = "entity"
    private var npcSourceId = ""
    private var newNpcDisplayName: String? = null
    private var pendingNpcTemplateAction = ""
    internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null
    private var pendingNpcRequestId = 0L
    private var pendingFactionRequestId = 0L
    private var pendingAssetCommitRequestId = 0L
    private var pendingAssetCommitError: String? = null
    private var refreshAfterNpcSaveStartedAt = 0L
    internal val assetDrafts = DbeWorkspaceAssetDrafts()
    private val npcOwner = DbeNpcWorkspaceTypedSession()
    private val playerOwner = DbePlayerWorkspaceTypedSession()
    private val npcPresenter = DbeNpcWorkspacePresenter(this)
    private val npcModelPreview = NpcModelPreviewWidget()

    internal fun dismissContextMenus(): Boolean {
      val navigation = view.navigationView.dismissContextMenu()
      val content = when (activePane) {
        DbeWorkspacePane.MENU -> menuView.dismissContextMenu()
        DbeWorkspacePane.PLAYER -> playerView.dismissContextMenu()
        else -> false
      }
      return navigation || content
    }

    internal fun dismissContextMenusOutside(x: Float, y: Float) {
      view.navigationView.dismissContextMenuOutside(x, y)
      when (activePane) {
        DbeWorkspacePane.MENU -> menuView.dismissContextMenuOutside(x, y)
        DbeWorkspacePane.PLAYER -> playerView.dismissContextMenuOutside(x, y)
        else -> Unit
      }
    }

    internal fun acceptAttributeSnapshot(payload: AttributeSnapshotPayload) {
      if (activePane == DbeWorkspacePane.PLAYER && playerOwner.activeSection == "attributes") playerView.acceptAttributeSnapshot(payload)
    }

    override val bindingTransferVisible: Boolean
      get() = activePane == DbeWorkspacePane.PLAYER && playerOwner.activeSection != "attributes"

    fun acceptNpcSnapshot(payload: S2CNpcUiSnapshotPayload) {
      // Replies are matched by request id; a zero pending id never matches a real reply, and stale
      // or duplicate replies for an older request are dropped here.
      if (payload.requestId != pendingNpcRequestId) return
      // A template save is staged as an asset draft instead of being reported as synced.
      val stageTemplateSave = pendingNpcTemplateAction == "save" && npcSourceKind != "entity"
      pendingNpcRequestId = 0L
      pendingNpcTemplateAction = ""
      npcSourceKind = payload.sourceKind
      npcSourceId = payload.sourceId
      npcEntityId = payload.settings.entityId
      npcSnapshot = payload.settings
      npcOwner.setPack(payload.packId)
      npcOwner.acceptSnapshot(payload.settings, payload.sourceKind, payload.sourceId)
      // A new draft carries no display name from the server, so the name typed when creating it is
      // applied locally as a basic draft edit.
      if (payload.sourceKind == "draft") newNpcDisplayName?.let { npcOwner.setBasicDraft("name", it) }
      newNpcDisplayName = null
      updateNpcModelPreview()
      // The commit and discard callbacks run later, when the asset draft is resolved; check turns
      // a failed storage result into an exception for that caller.
      if (stageTemplateSave) {
        assetDrafts.stageWrite(
          payload.packId,
          DbeWorkspaceTreeItemKind.NPC,
          payload.sourceId,
          payload.settings.name,
          {
            check(NpcTemplateStorage.commit(payload.sourceId, payload.packId).ok)
          },
          {
            check(NpcTemplateStorage.discard(payload.sourceId, payload.packId).ok)
          },
          LocalPackLayout.transactionPaths(payload.packId, LocalStorageBoard.NPC),
        )
        refreshAfterAssetDraft()
      } else showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
      // A nonzero start time marks a save that should also refresh the pack list once its snapshot
      // lands; it is cleared first so the refresh runs only once.
      if (refreshAfterNpcSaveStartedAt != 0L) {
        refreshAfterNpcSaveStartedAt = 0L
        refreshPacks()
      }
    }

    internal fun installNpcFixture(payload: S2COpenNpcBasicEditorPayload) {
      npcEntityId = payload.entityId
      npcSourceKind = "entity"
      npcSourceId = payload.entityId.toString()
      npcSnapshot = payload
      npcOwner.acceptSnapshot(payload, npcSourceKind, npcSourceId)
      updateNpcModelPreview()
    }

    internal fun installPlayerFixture(payload: S2CPlayerWorkspaceSnapshotPayload) {
      playerSnapshot = payload
      playerOwner.acceptSnapshot(payload)
      updatePlayerModelPreview()
    }

    internal fun selectedPlayerModelForTest(): String? = playerOwner.selectedModelIndex()

    internal fun isNpcDraftForTest(): Boolean = npcSourceKind == "draft" && npcSnapshot != null

    internal fun isNpcSavePendingForTest(): Boolean = npcOwner.isSavePending()

    /**
     * Failure clears every piece of pending save state so a later snapshot or template result for
     * this request is ignored.
     */
    fun acceptNpcFailure(payload: S2CNpcUiRequestFailurePayload) {
      if (payload.requestId != pendingNpcRequestId) return
      newNpcDisplayName = null
      refreshAfterNpcSaveStartedAt = 0L
      pendingNpcRequestId = 0L
      pendingNpcTemplateAction = ""
      npcOwner.acceptSaveFailure(Component.literal(payload.message))
      showStatus(payload.message)
    }

    fun selectNpcEntity(entityId: Int) {
      if (entityId <= 0) { showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first")); return }
      requestActiveContextChange { loadNpcEntity(entityId, true) }
    }

    fun returnFromEquipment(entityId: Int) {
      activePane = DbeWorkspacePane.NPC
      refresh(view)
      // The selection goes through the placement client first; if it refuses or the id is not
      // positive, the pane stays on NPC but shows a failure instead of loading.
      if (entityId > 0 && RtsNpcPlacementClient.selectNpc(entityId)) loadNpcEntity(entityId, true)
      else showStatus(Component.translatable("screen.dbe_npc.workspace.npc.equipment_return_failed"))
    }

    /**
     * Resets all NPC state before the new request so late replies for the previous NPC, whose
     * pending ids are zeroed here, cannot overwrite the new one.
     */
    private fun loadNpcEntity(entityId: Int, switchPane: Boolean) {
      npcEntityId = entityId
      npcSnapshot = null
      npcSourceKind = "entity"
      npcSourceId = ""
      pendingNpcRequestId = 0L
      pendingFactionRequestId = 0L
      npcOwner.clearSnapshot()
      discardNpcPreviewEntity()
      // The preview uses the client-side entity if loaded; null leaves the preview empty until the
      // snapshot updates it.
      npcModelPreview.entity = Minecraft.getInstance().level?.getEntity(entityId) as? LivingEntity
      if (switchPane) activePane = DbeWorkspacePane.NPC
      refresh(view)
      requestNpcSnapshot()
    }

    fun acceptPlacedNpcDeleted(entityId: Int) {
      // Only the NPC currently being edited is cleared; deletions of other placed NPCs are
      // ignored.
      if (npcEntityId != entityId) return
      npcEntityId = -1
      npcSnapshot = null
      npcSourceKind = "entity"
      npcSourceId = ""
      pendingNpcRequestId = 0L
      pendingFactionRequestId = 0L
      npcOwner.clearSnapshot()
      discardNpcPreviewEntity()
      npcModelPreview.entity = null
      showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.deleted"))
    }

    fun acceptWorkspaceAssetRenameResult(payload: S2CWorkspaceAssetRenameResultPayload) {
      // A failure during a pending asset commit is recorded so the commit flow can report it, even
      // though this reply is not matched by request id.
      if (!payload.ok && pendingAssetCommitRequestId != 0L) pendingAssetCommitError = payload.message
      showStatus(Component.literal(payload.message))
      if (payload.ok) reloadPacks()
    }

    fun acceptNpcTemplateOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
      // Recorded before the request id check, so a failure counts against a pending commit even
      // when it does not belong to the current NPC request.
      if (!payload.ok && pendingAssetCommitRequestId != 0L) pendingAssetCommitError = payload.message
      if (payload.requestId <= 0L || payload.requestId != pendingNpcRequestId) return
      val action = pendingNpcTemplateAction
      // A save keeps its action so acceptNpcSnapshot can decide whether to stage the template as
      // an asset draft.
      if (action != "save") pendingNpcTemplateAction = ""
      showStatus(payload.message, Component.translatable(
        if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.npc.error.invalid_settings",
      ))
      if (!payload.ok) {
        pendingNpcRequestId = 0L
        pendingNpcTemplateAction = ""
        refreshAfterNpcSaveStartedAt = 0L
        npcOwner.acceptSaveFailure(if (payload.message.isBlank()) Component.translatable("screen.dbe_npc.workspace.npc.error.invalid_settings") else Component.literal(payload.message))
        return
      }
      // A successful save keeps its request pending until the snapshot arrives.
      if (action == "save") return
      pendingNpcRequestId = 0L
      // After deleting a template nothing is selected, so the view is rebound in template mode
      // with an empty source.
      if (action == "delete") {
        npcSourceKind = "template"
        npcSourceId = ""
        npcEntityId = -1
        npcSnapshot = null
        npcOwner.clearSnapshot()
        discardNpcPreviewEntity()
        npcModelPreview.entity = null
        npcView.bind(npcPresenter)
      } else when (npcSourceKind) { "entity" -> if (npcEntityId > 0) requestNpcSnapshot(showLoading = false); "template" -> if (npcSourceId.isNotBlank()) requestNpcSnapshot(sourceKind = "template", sourceId = npcSourceId, entityId = -1, loadingStatus = null, packId = npcOwner.packId); else -> npcView.bind(npcPresenter) }
    }

  }
}
