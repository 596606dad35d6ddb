package cn.velvatec.ui.workspace

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.NpcFactionRequestIds
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.NpcTemplateRequestIds
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.ui.npc.NpcEquipmentScreen
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {

    companion object

    class Owner(
        private val packRoot: Path,
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        val view = DbeWorkspaceEditorViews()
        private val menuView = DbeMenuWorkspaceTypedView()
        /**
         * Built lazily so the first access happens after the preview widget properties below are
         * initialized; those are declared after this property, so an eager initializer would read
         * them while they are still null.
         */
        private val npcView by lazy {
            DbeNpcWorkspaceTypedView().also { typedView ->
                typedView.modelPreview = npcModelPreview
                typedView.equipmentModelPreview = npcEquipmentModelPreview
            }
        }
        /**
         * Lazy for the same reason as npcView: playerModelPreview is declared further down and is
         * not yet initialized when this line runs.
         */
        private val playerView by lazy {
            DbePlayerWorkspaceTypedView().also { typedView -> typedView.modelPreview = playerModelPreview }
        }
        private var basePacks: List<DbeWorkspacePackInfo> = emptyList()
        private var packs: List<DbeWorkspacePackInfo> = emptyList()
        private var activePane = DbeWorkspacePane.MENU
        private val expandedPackNodes = LinkedHashSet<String>()
        private val packTreeDirty = AtomicBoolean()
        /**
         * The refresh callback only raises a flag, so it does no tree work on the caller's thread;
         * the pack tree is expected to be rebuilt later by whoever reads and clears packTreeDirty.
         */
        private val packRefreshSubscription = LocalStorageRefreshCenter.register {
            packTreeDirty.set(true)
        }
        private var closeAction: () -> Unit = {}
        private var confirmAction: (Component, Component, () -> Unit) -> Unit = { title, message, action ->
            confirm(title, message, action)
        }
        private var inputAction: (Component, Component, String, (String) -> Unit) -> Unit = { title, message, initial, submit ->
            input(title, message, initial, submit)
        }
        private var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit = { title, oldName, newName, rename ->
            rename(title, oldName, newName, rename)
        }
        private var moveConflictAction: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit = { title, message, choose ->
            moveConflict(title, message, choose)
        }
        private var npcEntityId = -1
        private var npcSnapshot: S2COpenNpcBasicEditorPayload? = null
        private var npcSourceKind = "template"
        private var npcSourceId = ""
        private var newNpcDisplayName: String? = null
        private var pendingNpcTemplateAction = ""
        private var pendingNpcRequestId = 0L
        private var pendingFactionRequestId = 0L
        private var statusMessage: Component = Component.translatable("screen.dbe_npc.workspace.pack.select_first")
        private var catalogStatus = true
        private val assetDrafts = DbeWorkspaceAssetDrafts()
        private var packTreeTargets: Map<String, PackTreeTarget> = LinkedHashMap()
        private val npcOwner = DbeNpcWorkspaceTypedSession(object : DbeNpcWorkspaceTypedCommands {
            override fun saveBasic(settings: NpcEditableSettingsPayload) {
                if (npcSnapshot == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                    return
                }
                val requestId = NpcTemplateRequestIds.next()
                // The request id is stored so a later reply can be matched to this save; a newer
                // save or copy overwrites it, so only the latest request counts as pending.
                pendingNpcRequestId = requestId
                pendingNpcTemplateAction = "save"
                PacketDistributor.sendToServer(
                    C2SApplyNpcUiSettingsPayload(
                        npcSourceKind, npcSourceId, npcEntityId, settings, requestId, npcOwner.packId,
                    ),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.saving", npcSnapshot?.name ?: ""))
            }

            override fun syncLive(settings: NpcEditableSettingsPayload, dirty: Boolean) {
                updateNpcModelPreview()
                showStatus(
                    Component.translatable(
                        if (dirty) {
                            "screen.dbe_npc.workspace.common.unsaved"
                        } else {
                            "screen.dbe_npc.workspace.common.synced"
                        },
                    ),
                )
                // Live sync goes to the server only when editing a spawned entity with a positive
                // id; templates and drafts are changed locally until saveBasic sends them.
                if (npcSourceKind == "entity" && npcEntityId > 0) {
                    PacketDistributor.sendToServer(C2SSyncNpcUiSettingsPayload(npcEntityId, settings))
                }
            }

            override fun showStatus(message: Component) {
                this@Owner.showStatus(message)
            }

            override fun openTemplate(packId: String, templateId: String) {
                requestNpcSnapshot("template", templateId, -1, null, packId)
            }

            override fun beginDraft() {
                requestNewAssetName("npc") { displayName, id ->
                    if (NpcTemplateStorage.existsOrDraft(id, npcOwner.packId)) {
                        // Throwing inside the name callback rejects the chosen id, so no draft
                        // snapshot is requested for a name that already exists.
                        error("ID 已存在：$id")
                    }
                    // The pack list is read again here, not taken from the cached packs field, so
                    // the name check sees the current state on disk.
                    assetDrafts.requireAvailableAssetName(
                        packs = DbeWorkspacePackLoader.read(),
                        packId = npcOwner.packId,
                        kind = DbeWorkspaceTreeItemKind.NPC,
                        displayName = displayName,
                    )
                    // Stored before the request so the display name is ready when the draft
                    // snapshot comes back.
                    newNpcDisplayName = displayName
                    requestNpcSnapshot("draft", id, -1, null, npcOwner.packId)
                }
            }

            override fun beginPlacement(packId: String, templateId: String, settings: NpcEditableSettingsPayload) {
                // Drafts and blank template ids use the fixed placement id "__new_npc__", since
                // there is no saved template to point at yet; the status message below checks the
                // same id.
                val placementId = if (npcSourceKind == "draft" || templateId.isBlank()) {
                    "__new_npc__"
                } else {
                    templateId
                }
                RtsNpcPlacementClient.selectMenuTemplate(placementId, settings, packId)
                RtsNpcPlacementClient.ensureMenuCamera()
                // The workspace returns to the menu pane so placement can go on with the camera
                // set up by ensureMenuCamera.
                activePane = DbeWorkspacePane.MENU
                refresh(view)
                showStatus(
                    Component.translatable(
                        if (placementId == "__new_npc__") {
                            "screen.dbe_npc.workspace.npc.status.draft_placed"
                        } else {
                            "screen.dbe_npc.workspace.npc.status.placed"
                        },
                    ),
                )
            }

            override fun copyTemplate(packId: String, templateId: String, settings: NpcEditableSettingsPayload) {
                val requestId = NpcTemplateRequestIds.next()
                pendingNpcRequestId = requestId
                pendingNpcTemplateAction = "copy"
                PacketDistributor.sendToServer(
                    C2SCopyNpcTemplatePayload(
                        templateId,
                        settings.takeIf { npcOwner.isDirty },
                        requestId,
                        packId,
                    ),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.copying", templateId))
            }

            override fun deleteTemplate(packId: String, templateId: String) {
                // The delete is staged with its payload rather than sent at once; the snapshot is
                // cleared whatever the staging does, so the editor no longer shows the template.
                stageAssetDelete(
                    packId = packId,
                    kind = DbeWorkspaceTreeItemKind.NPC,
                    assetId = templateId,
                    payload = C2SDeleteNpcTemplatePayload(templateId, NpcTemplateRequestIds.next(), packId),
                )
                npcOwner.clearSnapshot()
            }

            override fun createFaction(factionId: String, displayName: String) {
                // A faction change is tied to an entity only when a spawned entity is being
                // edited; otherwise -1 is sent, as in the other faction commands below.
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 } ?: -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(C2SCreateFactionPayload(entityId, factionId, displayName, requestId))
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.creating"))
            }

            override fun renameFaction(factionId: String, displayName: String) {
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 } ?: -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(C2SRenameFactionPayload(entityId, factionId, displayName, requestId))
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.renaming"))
            }

            override fun deleteFaction(factionId: String, replacementFactionId: String) {
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 } ?: -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(
                    C2SDeleteFactionPayload(entityId, factionId, replacementFactionId, requestId),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.deleting"))
            }

            override fun cycleFactionPlayerRelation(factionId: String, relation: String) {
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 } ?: -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                // The relation is always set toward "player", with the empty string as the second
                // target argument.
                PacketDistributor.sendToServer(
                    C2SSetFactionRelationPayload(entityId, factionId, "player", "", relation, requestId),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.relation"))
            }

            override fun openEquipment() {
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 }
                if (entityId != null) {
                    // Opening the equipment menu runs through the context-change guard, so pending
                    // NPC edits can be dealt with before the screen changes. The current screen is
                    // remembered so the equipment screen can return to it.
                    requestNpcContextChange {
                        NpcEquipmentScreen.rememberReturnParent(entityId, Minecraft.getInstance().screen)
                        PacketDistributor.sendToServer(C2SOpenEquipmentMenu(entityId))
                    }
                } else {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.select_before_equipment"))
                }
            }

            override fun requestContextChange(action: () -> Unit) {
                requestNpcContextChange(action)
            }
        })
        private val playerOwner = DbePlayerWorkspaceTypedSession(object : DbePlayerWorkspaceTypedCommands {
            // A fixed built-in list. The empty id stands for the Classic entry, so require("")
            // selects Classic.
            override fun listSelections(): List<DbePlayerSkinTypedCommand.SkinSelection> {
                return listOf(
                    DbePlayerSkinTypedCommand.SkinSelection(
                        id = "",
                        displayName = "Classic",
                        sourceKind = "model",
                        sourcePlayerName = "",
                        description = "Use the legacy PlayerModel renderer.",
                    ),
                    DbePlayerSkinTypedCommand.SkinSelection(
                        id = "classic_alex",
                        displayName = "Alex",
                        sourceKind = "model",
                        sourcePlayerName = "",
                        description = "Use the built-in slim PlayerModel-style model with a local skin.",
                    ),
                    DbePlayerSkinTypedCommand.SkinSelection(
                        id = "classic_steve",
                        displayName = "Steve",
                        sourceKind = "model",
                        sourcePlayerName = "",
                        description = "Use the built-in default PlayerModel-style model with a local skin.",
                    ),
                )
            }

            // Skins cannot be created, renamed or deleted. These commands throw, and the error
            // reaches the caller.
            override fun createSelection(displayName: String) {
                error("Classic skin management is built in and cannot create saved skins.")
            }

            override fun renameSelection(skinId: String, displayName: String) {
                error("Classic skin management is built in and cannot rename skins.")
            }

            override fun saveSelection(skinId: String) {
                val selection = require(skinId)
                view.selectPlayerSkin(this@Owner, selection.id)
                refresh(view)
                showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.saved", selection.displayName))
            }

            override fun deleteSelection(skinId: String) {
                error("Classic skin management is built in and cannot delete skins.")
            }

            override fun revealSelection(skinId: String) {
                require(skinId)
                showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.reveal_unavailable"))
            }

            override fun placeSelection(skinId: String) {
                val selection = require(skinId)
                showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.place_unavailable", selection.displayName))
            }

            override fun updateSelection(skinId: String) {
                val selection = require(skinId)
                showStatus(
                    Component.translatable("screen.dbe_npc.workspace.player.status.unavailable", selection.displayName),
                )
            }

            override fun reportError(message: String) {
                showStatus(Component.literal(message))
            }

            private fun require(skinId: String): DbePlayerSkinTypedCommand.SkinSelection {
                // The id is trimmed before matching. A blank id is shown as "<empty>" in the error
                // text.
                return listSelections().firstOrNull { it.id == skinId.trim() } ?: error("找不到皮肤：${skinId.ifBlank { "<empty>" }}")
            }
        })
        private val npcPresenter = DbeNpcWorkspacePresenter(npcOwner)
        private val playerPresenter = DbePlayerWorkspacePresenter(playerOwner) { key, argument ->
            showStatus(Component.translatable(key, argument))
        }

        init {
            // These hooks are set after both presenters exist; the lambdas capture the Owner, so
            // they run against the fully built instance.
            playerPresenter.onRefresh = { view.updateTransfer(this) }
            playerPresenter.createAction = { action -> showStatus(action) }
        }

        /**
         * The model id is read through the provider on each use, so the preview follows the
         * session's current model. A null or missing id gives no model.
         */
        private val npcModelPreview = NpcModelPreviewWidget(
            previewEntity = null,
            modelIdProvider = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            rotatable = false,
            zoomable = false,
            cameraDistance = 56f,
            modelYawOffset = 0.18f,
        )
        /**
         * This is the same model source as npcModelPreview, with a slightly larger distance and a
         * smaller yaw offset for the equipment layout.
         */
        private val npcEquipmentModelPreview = NpcModelPreviewWidget(
            previewEntity = null,
            modelIdProvider = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            rotatable = false,
            zoomable = false,
            cameraDistance = 58f,
            modelYawOffset = 0.16f,
        )
        /**
         * The preview entity is the player at the time Owner is built. It is null when no player
         * is loaded.
         */
        private val playerModelPreview = NpcModelPreviewWidget(
            previewEntity = Minecraft.getInstance().player,
            modelIdProvider = { playerOwner.selectedModelIndex()?.let(ModelIndex::parse) },
            rotatable = false,
            zoomable = false,
            cameraDistance = 56f,
            modelYawOffset = 0.18f,
        )

    }
}
