/*
 * Hosts the client workspace editor as a non-pausing screen and passes keys, ticks and server
 * reply payloads into a nested Owner that holds all workspace state. Owner keeps the selected
 * local pack, an expandable pack tree, and per-pane sessions for the NPC, player and menu views.
 * Editor actions go out as C2S payloads stamped with a request id, and a reply is applied only
 * when its id matches the one stored as pending for that channel. Changing pane, pack or asset
 * goes through a guard that asks before discarding unsaved NPC or player edits. Staged asset
 * renames and deletes are projected onto the loaded packs until they are committed or undone, and
 * the pack tree rows are rebuilt on every refresh.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.NpcFactionRequestIds
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.NpcTemplateRequestIds
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.editor.workspace.npc.list.NpcWorkspaceTemplateCatalog
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.npc.NpcEquipmentScreen
import cn.velvatec.ui.npc.NpcModelPreviewWidget

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor

import org.lwjgl.glfw.GLFW

/**
 * The primary constructor takes an EditorWindow that is already open, whose current editor must be
 * a DbeWorkspaceEditor. The UI turns off closing on Esc and on the inventory key, and keyPressed
 * sends Esc to the editor's own close path instead.
 */
class DbeWorkspaceTypedShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(workspaceEditorUi(editorWindow)).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false),
    Component.empty(),
) {
    /**
     * This is an unchecked cast, so construction throws ClassCastException if the window's current
     * editor is any other type.
     */
    private val editor = editorWindow.currentEditor as DbeWorkspaceEditor
    /**
     * This is a getter rather than a stored field, so each access reads whichever Owner the editor
     * holds at that moment.
     */
    private val owner get() = editor.owner

    /**
     * Registers this screen as the editor's host as soon as it is built; onClose undoes this
     * through detachHost.
     */
    init {
        editor.attachHost()
    }

    /**
     * The factory lambda builds the editor around an Owner supplied by the caller, so the caller
     * keeps a reference to the same Owner this screen drives.
     */
    constructor(parent: Screen?, owner: Owner) : this(
        parent,
        EditorWindow.open(DbeWorkspaceEditor.WINDOW_ID) { DbeWorkspaceEditor(owner) },
    )

    /**
     * Uses DbeWorkspaceEditor's no-argument constructor, so the Owner comes from that editor
     * rather than from the caller.
     */
    constructor(parent: Screen?) : this(
        parent,
        EditorWindow.open(DbeWorkspaceEditor.WINDOW_ID) { DbeWorkspaceEditor() },
    )

    /**
     * The parent screen is restored only from the callback given to detachHost, never directly
     * here, so closing waits on whatever the editor does when it detaches.
     */
    override fun onClose() {
        editor.detachHost {
            minecraft?.setScreen(parent)
        }
    }

    /**
     * Rebuilds pack tree, tabs, active pane and status from the Owner's current state into its
     * main view.
     */
    internal fun refreshAfterChildClose() {
        owner.refresh(owner.view)
    }

    /**
     * The Owner ticks before the editor, so a pack reload flagged by a storage notification is
     * applied before the editor's own tick runs.
     */
    override fun tick() {
        super.tick()
        owner.tick()
        editor.tickEditor()
    }

    /**
     * Key order matters here. Esc is always consumed and routed to editor.close(), never to the
     * base screen. Ctrl+Z is tried next, then normal widget handling, and only keys that nothing
     * else consumed fall through to the R placement rotation.
     */
    override fun keyPressed(key: Int, scancode: Int, modifiers: Int): Boolean {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            editor.close()
            return true
        }
        // Ctrl+Z undoes the last staged asset change unless a text field has focus
        if (
            key == GLFW.GLFW_KEY_Z &&
            modifiers and GLFW.GLFW_MOD_CONTROL != 0 &&
            !hasFocusedTextInput() &&
            owner.undoLastWorkspaceAssetMutation()
        ) {
            // Reached only when an undo actually happened; with nothing staged, Ctrl+Z goes on to
            // normal widget handling below.
            return true
        }
        if (super.keyPressed(key, scancode, modifiers)) {
            return true
        }
        // R is checked last, so widgets that consume R keep it. Shift is passed as the flag to
        // rotatePlacementYaw, and its return value decides whether the key counts as handled.
        return key == GLFW.GLFW_KEY_R &&
            RtsNpcPlacementClient.rotatePlacementYaw(modifiers and GLFW.GLFW_MOD_SHIFT != 0)
    }

    /**
     * Drags with the right (1) or middle (2) button go straight to the root widget and are always
     * reported as handled, skipping the base screen's drag dispatch; drags with the left button
     * use the normal path.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean =
        when (button) {
            1, 2 -> {
                modularUI.widget.mouseDragged(mouseX, mouseY, button, dragX, dragY)
                true
            }
            else -> super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
        }

    /**
     * Public close entry point that takes the same editor.close path as Esc, so the host is
     * detached before the parent screen returns.
     */
    fun requestClose() {
        editor.close()
    }

    /**
     * Returning false keeps the game world running while the workspace is open.
     */
    override fun isPauseScreen(): Boolean = false

    internal val isMenuPaneActive: Boolean get() = owner.activePane == DbeWorkspacePane.MENU

    /**
     * True if either the editor chrome or the Owner's active pane has a focused text input;
     * keyPressed checks this so Ctrl+Z does not undo asset drafts while the user is typing.
     */
    internal fun hasFocusedTextInput(): Boolean =
        editor.hasFocusedTextInput() || owner.hasFocusedTextInput()


    /**
     * Owner.selectNpcEntity rejects ids <= 0 and runs the unsaved-changes guard before loading the
     * entity.
     */
    fun openNpcEntity(entityId: Int) {
        owner.selectNpcEntity(entityId)
    }

    /**
     * The Owner switches to the NPC pane before it checks the id, so even a failed return leaves
     * the NPC pane showing.
     */
    fun returnFromEquipment(entityId: Int) {
        owner.returnFromEquipment(entityId)
    }

    fun playerAnimationGraphNavigationMetadata(): Map<String, String> =
        owner.playerAnimationGraphNavigationMetadata()

    /**
     * The accept methods from here on only forward server reply payloads to the Owner; all request
     * id matching, filtering and state changes happen there.
     */
    internal fun acceptPlacedNpcDeleted(entityId: Int) {
        owner.acceptPlacedNpcDeleted(entityId)
    }

    internal fun acceptNpcTemplateOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
        owner.acceptNpcTemplateOperationResult(payload)
    }

    internal fun acceptNpcUiSnapshot(payload: S2CNpcUiSnapshotPayload) {
        owner.acceptNpcSnapshot(payload)
    }

    internal fun acceptNpcUiFailure(payload: S2CNpcUiRequestFailurePayload) {
        owner.acceptNpcFailure(payload)
    }

    internal fun acceptPlayerWorkspaceSnapshot(payload: S2CPlayerWorkspaceSnapshotPayload) {
        owner.acceptPlayerSnapshot(payload)
    }

    internal fun acceptNpcModelSwitchResult(payload: S2CNpcModelSwitchResultPayload) {
        owner.acceptNpcModelSwitchResult(payload)
    }

    internal fun acceptFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
        owner.acceptFactionLibrarySnapshot(payload)
    }

    internal fun acceptPlayerModelSwitchResult(payload: S2CPlayerModelSwitchResultPayload) {
        owner.acceptPlayerModelSwitchResult(payload)
    }

    internal fun acceptPlayerStateTreeBindingsResult(payload: S2CPlayerStateTreeBindingsResultPayload) {
        owner.acceptPlayerStateTreeBindingsResult(payload)
    }

    internal fun acceptPlayerAnimationGraphUnbindResult(payload: S2CPlayerAnimationGraphUnbindResultPayload) {
        owner.acceptPlayerAnimationGraphUnbindResult(payload)
    }

    internal fun acceptPlayerAnimationGraphList(payload: S2CNpcAnimationGraphListPayload) {
        owner.acceptPlayerAnimationGraphList(payload)
    }

    /**
     * Returns whether the Owner claimed the result. It is false when no player snapshot is loaded,
     * or when the entity, graph role or pack does not match, so the caller can tell whether the
     * payload was handled.
     */
    internal fun acceptPlayerAnimationGraphResult(payload: S2CNpcAnimationGraphEditResultPayload): Boolean =
        owner.acceptPlayerAnimationGraphResult(payload)

    internal fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
        owner.acceptPlayerStateTreeOperationResult(payload)
    }

    /**
     * Holds all workspace state and implements both the workspace and the menu owner interfaces.
     * packRoot defaults to LocalPackRoots.root() and is used only as the last fallback folder in
     * openPackFolder.
     */
    class Owner(private val packRoot: Path = LocalPackRoots.root()) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        /**
         * The main editor view; refresh(view) writes the pack tree, tabs, mounted pane and status
         * into it.
         */
        val view = DbeWorkspaceEditorViews()
        /**
         * The three pane views are created once and rebound to their sessions on every refresh;
         * they are not rebuilt.
         */
        private val menuView = DbeMenuWorkspaceTypedView()
        private val npcView = DbeNpcWorkspaceTypedView()
        private val playerView = DbePlayerWorkspaceTypedView()

        /**
         * Loaded local packs sorted by id, with staged asset drafts projected on top; reloadPacks
         * replaces the whole list.
         */
        private var packs: List<DbeWorkspacePackInfo> = emptyList()
        /**
         * Normally changed through setSelectedPack, which resets NPC state whenever the id changes
         * and points both sessions at the pack.
         */
        internal var selectedPackId: String? = null
        override var activePane: DbeWorkspacePane = DbeWorkspacePane.MENU
            private set
        /**
         * Holds the ids of expanded tree entries: a pack id, a "pack/board" section id, or a
         * deeper slash path such as "core/state_tree/combat". Only membership is ever read.
         */
        private val expandedPackNodes = linkedSetOf<String>()
        /**
         * The subscription callback sets this flag and tick consumes it with getAndSet, so several
         * storage notifications between ticks lead to a single reload.
         */
        private val packTreeDirty = AtomicBoolean()
        /**
         * Stays registered until dispose closes it; until then every local storage refresh marks
         * the pack tree dirty.
         */
        private val packRefreshSubscription = LocalStorageRefreshCenter.register { packTreeDirty.set(true) }
        /**
         * Hooks the host fills in. The defaults need no UI: closing does nothing, confirmation
         * runs the action at once, and input submits the initial value unchanged, so with no host
         * a rename resubmits the current name.
         */
        var closeAction: () -> Unit = {}
        var confirmAction: (Component, Component, () -> Unit) -> Unit = { _, _, action -> action() }
        var inputAction: (Component, Component, String, (String) -> Unit) -> Unit = { _, _, initial, submit -> submit(initial) }

        /**
         * npcEntityId is -1 when no placed entity is targeted. npcSourceKind is set here to
         * "template", "draft" or "entity", and is also copied from snapshot replies. npcSourceId
         * holds the template id, a blank value, or the entity id as text.
         */
        private var npcEntityId = -1
        private var npcSnapshot: S2COpenNpcBasicEditorPayload? = null
        private var npcSourceKind = "template"
        private var npcSourceId = ""
        /**
         * Set to "copy" or "delete" while a template operation waits for its result, blank
         * otherwise; acceptNpcTemplateOperationResult reads it once and clears it.
         */
        private var pendingNpcTemplateAction = ""
        internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null
        /**
         * Each pending id is the id of the newest request on its channel. Replies with any other
         * id are dropped as stale, and the value is reset to 0 once a reply is used or the context
         * changes.
         */
        private var pendingNpcRequestId = 0L
        private var pendingFactionRequestId = 0L
        private var pendingPlayerRequestId = 0L
        internal var pendingPlayerAnimationGraphRequestId = 0L
        /**
         * A client-side BlankNpcEntity used to preview templates and drafts that have no placed
         * entity. It is discarded whenever a real entity is shown or the NPC context resets.
         */
        private var npcPreviewEntity: BlankNpcEntity? = null
        /**
         * Kept apart from the view label so refresh can write it back after remounting panes;
         * updateReadyStatus changes it without touching the label.
         */
        private var statusMessage: Component = Component.translatable("screen.dbe_npc.workspace.pack.select_first")
        private val assetDrafts = DbeWorkspaceAssetDrafts()
        /**
         * Maps tree row ids to openable assets. Every buildPackTree call replaces it, so a row id
         * resolves only until the next refresh.
         */
        private var packTreeTargets = mutableMapOf<String, PackTreeTarget>()

        /**
         * The NPC session's command callbacks turn editor actions into C2S payloads and status
         * messages, and they read and write the Owner's NPC fields directly.
         */
        private val npcOwner = DbeNpcWorkspaceTypedSession(object : DbeNpcWorkspaceTypedCommands {
            // A save is refused until a snapshot is loaded. It is sent against the current source
            // kind, source id and entity, and the session's pack. The request id is stored so only
            // the matching reply clears the pending state.
            override fun saveBasic(settings: NpcEditableSettingsPayload) {
                if (npcSnapshot == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                    return
                }
                val requestId = NpcTemplateRequestIds.next()
                pendingNpcRequestId = requestId
                PacketDistributor.sendToServer(
                    C2SApplyNpcUiSettingsPayload(
                        npcSourceKind,
                        npcSourceId,
                        npcEntityId,
                        settings,
                        requestId,
                        npcOwner.packId,
                    ),
                )
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.npc.status.saving",
                        npcSnapshot?.name.orEmpty(),
                    ),
                )
            }

            // The preview and the status change on every edit. Live settings reach the server only
            // while a placed entity with a positive id is being edited; templates and drafts stay
            // local until they are saved.
            override fun syncLive(settings: NpcEditableSettingsPayload, dirty: Boolean) {
                updateNpcModelPreview()
                showStatus(
                    Component.translatable(
                        if (dirty) "screen.dbe_npc.workspace.common.unsaved"
                        else "screen.dbe_npc.workspace.common.synced",
                    ),
                )
                if (npcSourceKind != "entity" || npcEntityId <= 0) return
                PacketDistributor.sendToServer(C2SSyncNpcUiSettingsPayload(npcEntityId, settings))
            }

            override fun showStatus(message: Component) {
                this@Owner.showStatus(message)
            }

            // Opening a template replaces the source fields through the snapshot request, so any
            // earlier pending NPC reply becomes stale.
            override fun openTemplate(packId: String, templateId: String) {
                requestNpcSnapshot("template", templateId, -1, null, packId)
            }

            // Asks the server for a draft snapshot with a blank source id and no entity, in the
            // session's current pack.
            override fun beginDraft() {
                requestNpcSnapshot("draft", "", -1, null, npcOwner.packId)
            }

            // Hands the settings to the RTS placement client and switches to the menu pane, where
            // the placement camera and controls live. For example, source kind "draft" with
            // templateId "guard" is still placed as "__new_npc__" and reports draft_placed.
            override fun beginPlacement(packId: String, templateId: String, settings: NpcEditableSettingsPayload) {
                // Drafts and unnamed templates are placed under a placeholder template id
                val placementTemplate = if (npcSourceKind == "draft" || templateId.isBlank()) {
                    "__new_npc__"
                } else {
                    templateId
                }
                RtsNpcPlacementClient.selectMenuTemplate(placementTemplate, settings, packId)
                RtsNpcPlacementClient.ensureMenuCamera()
                activePane = DbeWorkspacePane.MENU
                refresh(view)
                showStatus(
                    Component.translatable(
                        if (placementTemplate == "__new_npc__") {
                            "screen.dbe_npc.workspace.npc.status.draft_placed"
                        } else {
                            "screen.dbe_npc.workspace.npc.status.placed"
                        },
                    ),
                )
            }

            // Records "copy" as the pending action, so a successful result takes the re-fetch path
            // rather than clearing the editor; the reply is matched by requestId.
            override fun copyTemplate(packId: String, templateId: String, settings: NpcEditableSettingsPayload) {
                val requestId = NpcTemplateRequestIds.next()
                pendingNpcRequestId = requestId
                pendingNpcTemplateAction = "copy"
                PacketDistributor.sendToServer(
                    C2SCopyNpcTemplatePayload(templateId, settings, requestId, packId),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.copying", templateId))
            }

            // Records "delete" so that a successful result clears the NPC editor back to an empty
            // template selection.
            override fun deleteTemplate(packId: String, templateId: String) {
                val requestId = NpcTemplateRequestIds.next()
                pendingNpcRequestId = requestId
                pendingNpcTemplateAction = "delete"
                PacketDistributor.sendToServer(
                    C2SDeleteNpcTemplatePayload(templateId, requestId, packId),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.deleting", templateId))
            }

            // Faction commands send the placed entity id only when editing an entity (kind
            // "entity" and id > 0), and -1 otherwise. acceptFactionLibrarySnapshot accepts a reply
            // only when its entityId equals npcEntityId.
            override fun createFaction(factionId: String, displayName: String) {
                val entityId = if (npcSourceKind == "entity" && npcEntityId > 0) npcEntityId else -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(C2SCreateFactionPayload(entityId, factionId, displayName, requestId))
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.creating"))
            }

            // Same entity rule and request tracking as createFaction; only the newest faction
            // request id is kept, so an earlier faction reply is ignored.
            override fun renameFaction(factionId: String, displayName: String) {
                val entityId = if (npcSourceKind == "entity" && npcEntityId > 0) npcEntityId else -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(C2SRenameFactionPayload(entityId, factionId, displayName, requestId))
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.renaming"))
            }

            // The replacement faction id is sent along with the deleted one, for the server to
            // apply; the reply is matched by the faction request id.
            override fun deleteFaction(factionId: String, replacementFactionId: String) {
                val entityId = if (npcSourceKind == "entity" && npcEntityId > 0) npcEntityId else -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(C2SDeleteFactionPayload(entityId, factionId, replacementFactionId, requestId))
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.deleting"))
            }

            // Sets the relation between the faction and the "player" target, with the second
            // target id sent blank.
            override fun cycleFactionPlayerRelation(factionId: String, relation: String) {
                val entityId = if (npcSourceKind == "entity" && npcEntityId > 0) npcEntityId else -1
                val requestId = NpcFactionRequestIds.next()
                pendingFactionRequestId = requestId
                PacketDistributor.sendToServer(
                    C2SSetFactionRelationPayload(
                        entityId,
                        factionId,
                        "player",
                        "",
                        relation,
                        requestId,
                    ),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.relation"))
            }

            // Only placed entities have equipment. The unsaved-changes guard runs first. The
            // screen that is current when the action runs is then remembered as the return parent,
            // before the server is asked to open the equipment menu.
            override fun openEquipment() {
                val entityId = if (npcSourceKind == "entity" && npcEntityId > 0) npcEntityId else null
                if (entityId == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.select_before_equipment"))
                    return
                }
                requestNpcContextChange {
                    NpcEquipmentScreen.rememberReturnParent(entityId, Minecraft.getInstance().screen)
                    PacketDistributor.sendToServer(C2SOpenEquipmentMenu(entityId))
                }
            }

            // Routes the session's own context-change requests through the NPC guard, not through
            // whichever pane is active.
            override fun requestContextChange(action: () -> Unit) = this@Owner.requestNpcContextChange(action)
        })

        /**
         * Refreshes that the player session triggers update only the binding transfer controls,
         * not the whole view.
         */
        private val playerOwner = DbePlayerWorkspaceTypedSession(PlayerWorkspaceCommands(this)).apply {
            setOnRefresh { view.updateTransfer(this@Owner) }
        }

        /**
         * Both NPC previews start with no entity and read the model id from the NPC session;
         * updateNpcModelPreview always gives them the same entity, and only scale and pitch
         * differ.
         */
        private val npcModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            null,
            editableSource = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            modelScale = 56F,
            pitch = 0.18F,
        )

        private val npcEquipmentModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            null,
            editableSource = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            modelScale = 58F,
            pitch = 0.16F,
        )

        /**
         * Starts on the local player, which can be null before a player exists;
         * updatePlayerModelPreview sets it again from Minecraft.getInstance().player.
         */
        private val playerModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            Minecraft.getInstance().player,
            editableSource = { playerOwner.selectedModelIndex()?.let(ModelIndex::parse) },
            modelScale = 56F,
            pitch = 0.18F,
        )
        /**
         * The binding transfer controls are shown only while the player pane is active.
         */
        override val bindingTransferVisible: Boolean get() = activePane == DbeWorkspacePane.PLAYER

        /**
         * Drops replies that do not match the pending NPC request, such as a late reply for a
         * template opened earlier. On a match the source kind, id, entity id and pack are taken
         * from the reply rather than the request, and then the session and previews are updated.
         */
        fun acceptNpcSnapshot(payload: S2CNpcUiSnapshotPayload) {
            if (payload.requestId != pendingNpcRequestId) return
            pendingNpcRequestId = 0L
            npcSourceKind = payload.sourceKind
            npcSourceId = payload.sourceId
            npcEntityId = payload.settings.entityId
            npcSnapshot = payload.settings
            npcOwner.setPack(payload.packId)
            npcOwner.acceptSnapshot(payload.settings, payload.sourceKind, payload.sourceId)
            updateNpcModelPreview()
            showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
        }

        /**
         * Installs an NPC payload directly as a placed entity without sending a request; pending
         * ids and the session pack are left unchanged.
         */
        internal fun installNpcFixture(payload: S2COpenNpcBasicEditorPayload) {
            npcEntityId = payload.entityId
            npcSourceKind = "entity"
            npcSourceId = payload.entityId.toString()
            npcSnapshot = payload
            npcOwner.acceptSnapshot(payload, npcSourceKind, npcSourceId)
            updateNpcModelPreview()
        }

        /**
         * Installs a player snapshot without a request, leaving pendingPlayerRequestId untouched
         * and skipping the view refresh.
         */
        internal fun installPlayerFixture(payload: S2CPlayerWorkspaceSnapshotPayload) {
            playerSnapshot = payload
            playerOwner.acceptSnapshot(payload)
            updatePlayerModelPreview()
        }

        /**
         * Only the matching pending request can fail; the session gets the message as a literal
         * component, and the status shows the raw text.
         */
        fun acceptNpcFailure(payload: S2CNpcUiRequestFailurePayload) {
            if (payload.requestId != pendingNpcRequestId) return
            pendingNpcRequestId = 0L
            npcOwner.acceptSaveFailure(Component.literal(payload.message))
            showStatus(payload.message)
        }

        /**
         * Ids <= 0 are rejected before the guard, so no prompt appears for an invalid selection.
         */
        fun selectNpcEntity(entityId: Int) {
            if (entityId <= 0) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                return
            }
            requestActiveContextChange {
                loadNpcEntity(entityId, switchPane = true)
            }
        }

        /**
         * The pane switch and refresh happen before the id is checked. The entity is reloaded only
         * if the placement client can select it again.
         */
        fun returnFromEquipment(entityId: Int) {
            activePane = DbeWorkspacePane.NPC
            refresh(view)
            if (entityId <= 0 || !RtsNpcPlacementClient.selectNpc(entityId)) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.equipment_return_failed"))
                return
            }
            loadNpcEntity(entityId, switchPane = true)
        }

        /**
         * Points all NPC state at a placed entity and clears both the NPC and faction pending ids,
         * so replies to earlier requests are ignored. While the snapshot request is in flight, the
         * preview shows the client-side entity, or nothing if it is not loaded or not a
         * LivingEntity. npcSourceId stays blank until requestNpcSnapshot fills it.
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
            npcModelPreview.entity = Minecraft.getInstance().level?.getEntity(entityId) as? LivingEntity
            if (switchPane) {
                activePane = DbeWorkspacePane.NPC
            }
            refresh(view)
            requestNpcSnapshot()
        }

        /**
         * Reacts only when the deleted entity is the one being edited. The kind stays "entity"
         * with id -1, so a later requestNpcSnapshot() falls back to the crosshair pick.
         */
        fun acceptPlacedNpcDeleted(entityId: Int) {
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


        /**
         * Needs a positive id equal to the pending one. The pending action is read and cleared
         * before anything else, so it is used exactly once. The status prefers the server message
         * and falls back to synced or invalid_settings.
         */
        fun acceptNpcTemplateOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
            if (payload.requestId <= 0L || payload.requestId != pendingNpcRequestId) return
            val actionKey = pendingNpcTemplateAction
            pendingNpcTemplateAction = ""
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) {
                        "screen.dbe_npc.workspace.common.synced"
                    } else {
                        "screen.dbe_npc.workspace.npc.error.invalid_settings"
                    },
                ),
            )
            // On failure the session gets the server message, or the localized invalid_settings
            // text when the message is blank, and the editor keeps its current source.
            if (!payload.ok) {
                pendingNpcRequestId = 0L
                npcOwner.acceptSaveFailure(
                    if (payload.message.isBlank()) {
                        Component.translatable("screen.dbe_npc.workspace.npc.error.invalid_settings")
                    } else {
                        Component.literal(payload.message)
                    },
                )
                return
            }
            pendingNpcRequestId = 0L
            // After a delete the editor goes back to an empty template selection, and only the NPC
            // view is rebound, without a full refresh.
            if (actionKey == "delete") {
                npcSourceKind = "template"
                npcSourceId = ""
                npcEntityId = -1
                npcSnapshot = null
                npcOwner.clearSnapshot()
                discardNpcPreviewEntity()
                npcModelPreview.entity = null
                npcView.bind(npcOwner)
                return
            }
            // For any other success on a placed entity the snapshot is fetched again quietly, with
            // no loading status, as long as an entity id is set.
            if (npcSourceKind == "entity") {
                if (npcEntityId > 0) requestNpcSnapshot(showLoading = false)
                return
            }
            // A template source is fetched again with a null loading status, so no loading text
            // appears; an empty template selection requests nothing.
            if (npcSourceKind == "template") {
                if (npcSourceId.isNotBlank()) {
                    requestNpcSnapshot("template", npcSourceId, -1, null, npcOwner.packId)
                }
                return
            }
            // Drafts and any other source kinds only rebind the NPC view with the current session
            // state.
            npcView.bind(npcOwner)
        }

        /**
         * Requests the snapshot again for the current source. For a template with id "guard", the
         * catalog display name (for example "Guard Captain") goes into the loading text, and the
         * id "guard" is used when the entry is missing or its name is blank. A blank template id
         * clears the editor and shows the empty hint instead.
         */
        private fun requestNpcSnapshot(showLoading: Boolean = true) {
            if (npcSourceKind == "template") {
                if (npcSourceId.isBlank()) {
                    npcOwner.clearSnapshot()
                    discardNpcPreviewEntity()
                    npcModelPreview.entity = null
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.empty.hint"))
                    return
                }
                val displayName = NpcWorkspaceTemplateCatalog.load().entries()
                    .firstOrNull { it.id() == npcSourceId }
                    ?.displayName()
                    .orEmpty()
                    .ifBlank { npcSourceId }
                requestNpcSnapshot(
                    npcSourceKind,
                    npcSourceId,
                    -1,
                    if (showLoading) {
                        Component.translatable("screen.dbe_npc.workspace.npc.status.loading", displayName)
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
            // With no remembered entity (id <= 0), the id comes from crosshairPickEntityId; a
            // result <= 0 means nothing was picked, so no request is sent.
            val entityId = if (npcEntityId > 0) {
                npcEntityId
            } else {
                crosshairPickEntityId(Minecraft.getInstance())
            }
            if (entityId <= 0) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                return
            }
            requestNpcSnapshot(
                "entity",
                entityId.toString(),
                entityId,
                if (showLoading) Component.translatable("screen.dbe_npc.workspace.npc.status.loading_placed") else null,
                npcOwner.packId,
            )
        }

        /**
         * Every snapshot request overwrites the source fields before sending, so only a reply to
         * the newest request is accepted. These ids come from REQUEST_IDS, while save and template
         * operations use NpcTemplateRequestIds for the same pending field.
         */
        private fun requestNpcSnapshot(
            sourceKind: String,
            sourceId: String,
            entityId: Int,
            loadingStatus: Component? = Component.translatable("screen.dbe_npc.workspace.common.loading"),
            packId: String = npcOwner.packId,
        ) {
            npcSourceKind = sourceKind
            npcSourceId = sourceId
            npcEntityId = entityId
            val requestId = REQUEST_IDS.incrementAndGet()
            pendingNpcRequestId = requestId
            PacketDistributor.sendToServer(
                C2SRequestNpcUiSnapshotPayload(sourceKind, sourceId, entityId, requestId, packId),
            )
            if (loadingStatus != null) {
                showStatus(loadingStatus)
            }
        }

        /**
         * Each call replaces any earlier pending player request, so only the newest reply is
         * accepted.
         */
        internal fun requestPlayerSnapshot() {
            val requestId = REQUEST_IDS.incrementAndGet()
            pendingPlayerRequestId = requestId
            PacketDistributor.sendToServer(C2SRequestPlayerWorkspaceSnapshotPayload(requestId))
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
        }

        /**
         * A failed reply keeps the previous playerSnapshot. The full view is refreshed only if the
         * player pane is showing; otherwise the new data appears on the next refresh.
         */
        fun acceptPlayerSnapshot(payload: S2CPlayerWorkspaceSnapshotPayload) {
            if (payload.requestId != pendingPlayerRequestId) return
            pendingPlayerRequestId = 0L
            if (!payload.ok) {
                showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
                return
            }
            playerSnapshot = payload
            playerOwner.acceptSnapshot(payload)
            updatePlayerModelPreview()
            if (activePane == DbeWorkspacePane.PLAYER) {
                refresh(view)
            }
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.common.synced"))
        }

        /**
         * Not filtered by request id; on success the current NPC source is fetched again quietly.
         */
        fun acceptNpcModelSwitchResult(payload: S2CNpcModelSwitchResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok)
                        "screen.dbe_npc.workspace.npc.status.model_changed"
                    else
                        "screen.dbe_npc.workspace.npc.error.no_model_switch",
                ),
            )
            if (payload.ok) requestNpcSnapshot(showLoading = false)
        }

        /**
         * Needs a matching entity id and a positive id equal to the pending faction request. On
         * success the faction list is merged into the session, and for placed entities the
         * snapshot is then fetched again quietly.
         */
        fun acceptFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
            if (payload.entityId != npcEntityId ||
                payload.requestId <= 0L ||
                payload.requestId != pendingFactionRequestId
            ) {
                return
            }
            pendingFactionRequestId = 0L
            if (!payload.ok) {
                showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                return
            }
            updateNpcFactionLibrary(payload.currentFactionId, payload.selectedFactionId, payload.factions)
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.status.synced"))
            if (npcEntityId > 0) requestNpcSnapshot(showLoading = false)
        }

        /**
         * The model index is a format argument of the localized fallback text; a successful switch
         * requests a fresh player snapshot.
         */
        fun acceptPlayerModelSwitchResult(payload: S2CPlayerModelSwitchResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok)
                        "screen.dbe_npc.workspace.player.status.model_switched"
                    else
                        "screen.dbe_npc.workspace.player.error.no_editable_model",
                    payload.modelIndex,
                ),
            )
            if (payload.ok) requestPlayerSnapshot()
        }

        /**
         * Not filtered by request id; a successful binding change is followed by a new player
         * snapshot request.
         */
        fun acceptPlayerStateTreeBindingsResult(payload: S2CPlayerStateTreeBindingsResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.player.error.select_state_tree",
                ),
            )
            if (payload.ok) requestPlayerSnapshot()
        }

        /**
         * On success the fallback text is the unbinding status, and the player snapshot is
         * requested again to show the unbound graph.
         */
        fun acceptPlayerAnimationGraphUnbindResult(payload: S2CPlayerAnimationGraphUnbindResultPayload) {
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.player.status.unbinding_graph"
                    else "screen.dbe_npc.workspace.player.error.select_graph",
                ),
            )
            if (payload.ok) {
                requestPlayerSnapshot()
            }
        }

        /**
         * Four filters apply in order: a loaded player snapshot, the same entity id with graph
         * role "animation", the pending graph request id, and the selected pack. The pending id is
         * cleared before the pack check, so a reply for another pack still ends the wait but is
         * thrown away.
         */
        fun acceptPlayerAnimationGraphList(payload: S2CNpcAnimationGraphListPayload) {
            val snapshot = playerSnapshot ?: return
            if (payload.entityId != snapshot.entityId || payload.graphRole != "animation") return
            if (payload.requestId != pendingPlayerAnimationGraphRequestId) return
            pendingPlayerAnimationGraphRequestId = 0L
            if (payload.packId != selectedPackId) return
            playerOwner.acceptAnimationGraphs(payload)
            if (activePane == DbeWorkspacePane.PLAYER) refresh(view)
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.common.synced"))
        }

        /**
         * Checks no request id, unlike the list handler. When the result asks to open an editor,
         * the snapshot is not fetched again.
         */
        fun acceptPlayerAnimationGraphResult(payload: S2CNpcAnimationGraphEditResultPayload): Boolean {
            val snapshot = playerSnapshot ?: return false
            if (payload.entityId != snapshot.entityId || payload.graphRole != "animation") return false
            if (payload.packId != selectedPackId) return false
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.player.error.select_graph",
                ),
            )
            if (payload.ok && !payload.openEditor) requestPlayerSnapshot()
            return true
        }

        /**
         * Example: entity 42 with graph "walk" and a blank blueprint name gives entity_id=42,
         * animation_graph_role=animation and animation_graph_id=walk. Blank values are left out,
         * and with no snapshot the map is empty.
         */
        fun playerAnimationGraphNavigationMetadata(): Map<String, String> {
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

        /**
         * Filtered only by pack. On success the session applies the result, a new player snapshot
         * is requested, and the pack tree is marked dirty, so the next tick reloads it.
         */
        fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
            if (payload.packId != selectedPackId) return
            showStatus(
                payload.message,
                Component.translatable(
                    if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.player.error.select_state_tree",
                ),
            )
            if (payload.ok) {
                playerOwner.acceptStateTreeOperationResult(payload)
                requestPlayerSnapshot()
                packTreeDirty.set(true)
            }
        }

        fun showStatus(message: String) {
            showStatus(Component.literal(message))
        }

        /**
         * A blank server message falls back to the given localized component; any other message is
         * shown as literal text.
         */
        private fun showStatus(message: String, fallback: Component) {
            showStatus(if (message.isBlank()) fallback else Component.literal(message))
        }

        /**
         * Stores the message and writes it to the view at once; refresh writes the stored value
         * again after remounting.
         */
        fun showStatus(message: Component) {
            statusMessage = message
            view.status.text = message
        }

        /**
         * Packs are loaded before the ready status is worked out, so the status can name the
         * selected pack. The previews are attached to the pane views before the main view binds to
         * this owner.
         */
        fun bind() {
            reloadPacks()
            updateReadyStatus()
            npcView.setModelPreview(npcModelPreview)
            npcView.setEquipmentModelPreview(npcEquipmentModelPreview)
            playerView.setModelPreview(playerModelPreview)
            view.bind(this)
        }

        /**
         * Only the active pane's unsaved edits are checked; on the menu and animation editor panes
         * the action runs at once.
         */
        fun requestActiveContextChange(action: () -> Unit) {
            when (activePane) {
                DbeWorkspacePane.NPC -> requestNpcContextChange(action)
                DbeWorkspacePane.PLAYER -> requestPlayerContextChange(action)
                else -> action()
            }
        }

        /**
         * A save in flight blocks the change entirely, and the action is dropped rather than
         * queued. A clean session goes ahead. A dirty one asks first, and on confirmation the
         * edits are discarded before the action runs.
         */
        private fun requestNpcContextChange(action: () -> Unit) {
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
                Component.translatable("screen.dbe_npc.workspace.unsaved.discard_npc"),
            ) {
                npcOwner.discardChanges()
                action()
            }
        }

        /**
         * Unlike the NPC guard, this one has no pending-save check; only the dirty flag decides
         * whether to ask.
         */
        internal fun requestPlayerContextChange(action: () -> Unit) {
            if (!playerOwner.isDirty) {
                action()
                return
            }
            confirmAction(
                Component.translatable("screen.dbe_npc.workspace.unsaved.player_title"),
                Component.translatable("screen.dbe_npc.workspace.unsaved.discard_player"),
            ) {
                playerOwner.discardChanges()
                action()
            }
        }

        /**
         * Building the pack tree also rebuilds packTreeTargets, so row lookups made after a
         * refresh see the new targets. The animation editor pane mounts the player view. The
         * stored status is written last.
         */
        override fun refresh(view: DbeWorkspaceEditorViews) {
            view.replacePackTree(buildPackTree(), ::selectPackNode)
            view.rebuildTabs(this)
            when (activePane) {
                DbeWorkspacePane.NPC -> {
                    npcView.bind(npcOwner)
                    view.mountPane(npcView)
                    updateNpcModelPreview()
                    updateNpcEquipmentPreview()
                }
                DbeWorkspacePane.PLAYER -> {
                    playerView.bind(playerOwner)
                    view.mountPane(playerView)
                    updatePlayerModelPreview()
                }
                DbeWorkspacePane.MENU -> {
                    menuView.bind(this)
                    view.mountPane(menuView)
                }
                DbeWorkspacePane.ANIMATION_EDITOR -> {
                    playerView.bind(playerOwner)
                    view.mountPane(playerView)
                }
            }
            view.updateTransfer(this)
            view.status.text = statusMessage
        }

        /**
         * Only the NPC and player panes can hold text fields.
         */
        internal fun hasFocusedTextInput(): Boolean = when (activePane) {
            DbeWorkspacePane.NPC -> npcView.hasFocusedTextInput()
            DbeWorkspacePane.PLAYER -> playerView.hasFocusedTextInput()
            DbeWorkspacePane.MENU,
            DbeWorkspacePane.ANIMATION_EDITOR,
                -> false
        }

        /**
         * Switching to another pane goes through the guard. Selecting the current pane again skips
         * it and runs at once, which requests that pane's data again.
         */
        override fun selectPane(pane: DbeWorkspacePane) {
            if (pane != activePane) {
                requestActiveContextChange { selectPaneNow(pane) }
                return
            }
            selectPaneNow(pane)
        }

        /**
         * The animation editor is never left as the active pane: it makes PLAYER active and needs
         * both a player snapshot and an editable model before it opens the separate editor driver.
         * With no snapshot it requests one and returns, so the pane must be selected again once
         * the data arrives.
         */
        private fun selectPaneNow(pane: DbeWorkspacePane) {
            if (pane == DbeWorkspacePane.ANIMATION_EDITOR) {
                activePane = DbeWorkspacePane.PLAYER
                val snapshot = playerSnapshot
                if (snapshot == null) {
                    requestPlayerSnapshot()
                    showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.loading_data"))
                    refresh(view)
                    return
                }
                val modelIndex = playerOwner.selectedModelIndex()
                if (modelIndex == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_model"))
                    refresh(view)
                    return
                }
                refresh(view)
                if (!AnimationEditorClientDriver.open(modelIndex, packId = playerOwner.packId)) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.player.error.no_editable_animation"))
                }
                return
            }

            // The NPC pane reuses a loaded snapshot, shows synced for an empty template selection,
            // and otherwise sends a request. The player pane always sends a new request, and the
            // menu pane makes sure the placement camera is set up.
            activePane = pane
            when (pane) {
                DbeWorkspacePane.NPC -> when {
                    npcSnapshot != null -> showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
                    npcSourceKind == "template" && npcSourceId.isBlank() ->
                        showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
                    else -> requestNpcSnapshot()
                }
                DbeWorkspacePane.PLAYER -> requestPlayerSnapshot()
                DbeWorkspacePane.MENU -> RtsNpcPlacementClient.ensureMenuCamera()
                else -> Unit
            }
            refresh(view)
        }

        /**
         * Row ids are dispatched by prefix. "toggle:" only expands or collapses. Rows found in
         * packTreeTargets open their asset after the guard. "pack:" selects and toggles a pack,
         * "section:pack:board" opens a section, and "node:" rows without a target only toggle.
         * Targets are checked before "node:" because asset rows also carry that prefix.
         */
        override fun selectPackNode(nodeId: String) {
            if (nodeId.startsWith("toggle:")) {
                togglePackNode(nodeId.removePrefix("toggle:"))
                refresh(view)
                return
            }

            packTreeTargets[nodeId]?.let { target ->
                requestActiveContextChange {
                    setSelectedPack(target.packId)
                    openPackAsset(target)
                }
                return
            }

            if (nodeId.startsWith("pack:")) {
                val packId = nodeId.removePrefix("pack:")
                val select = {
                    setSelectedPack(packId)
                    togglePackNode(packId)
                    updateReadyStatus()
                    refresh(view)
                }
                // Clicking the pack that is already selected only toggles it, with no
                // unsaved-changes prompt.
                if (packId == selectedPackId) {
                    select()
                } else {
                    requestActiveContextChange { select() }
                }
                return
            }

            // Example: "section:core:npc" splits at the first colon into pack "core" and board
            // "npc". A missing colon, or an empty pack id (separator <= 0), is ignored.
            if (nodeId.startsWith("section:")) {
                val section = nodeId.removePrefix("section:")
                val separator = section.indexOf(':')
                if (separator <= 0) return
                val packId = section.substring(0, separator)
                val boardId = section.substring(separator + 1)
                requestActiveContextChange { openPackSection(packId, boardId) }
                return
            }

            if (nodeId.startsWith("node:")) {
                togglePackNode(nodeId.removePrefix("node:"))
                updateReadyStatus()
                refresh(view)
            }
        }

        /**
         * Forces PackLoader to reload local packages before pack info is read again and the view
         * is rebuilt.
         */
        override fun refreshPacks() {
            PackLoader.reloadLocalPackages(true, "workspace_refresh")
            reloadPacks()
            updateReadyStatus()
            updateNpcModelPreview()
            refresh(view)
        }

        /**
         * Opens the asset in the player pane, then shows the context actions for its kind. For
         * kinds other than folder, state tree and animation blueprint, the guarded action returns
         * before anything is shown, but by then the pack is selected and the pane is set to
         * PLAYER.
         */
        override fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit) {
            val target = packTreeTargets[nodeId] ?: return
            requestActiveContextChange {
                setSelectedPack(target.packId)
                activePane = DbeWorkspacePane.PLAYER
                when (target.kind) {
                    DbeWorkspaceTreeItemKind.FOLDER -> playerOwner.openStateTreePackageFromPack(target.packId, target.assetId)
                    DbeWorkspaceTreeItemKind.STATE_TREE -> playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                    DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                    else -> return@requestActiveContextChange
                }
                if (playerSnapshot == null) requestPlayerSnapshot()
                updateReadyStatus()
                refresh(view)
                show(packNodeContextActions(target))
            }
        }

        /**
         * Actions not offered for the target's kind are ignored. open_package only expands the
         * node. Rename actions prompt with the session's current name draft and store the new name
         * before running. Any other action runs directly on the player session.
         */
        override fun runPackNodeContextAction(nodeId: String, action: String) {
            val target = packTreeTargets[nodeId] ?: return
            if (packNodeContextActions(target).none { it.id == action }) return
            if (action == "open_package") {
                expandedPackNodes.add(target.nodeId)
                refresh(view)
                return
            }
            if (action in setOf("rename_tree", "rename_graph", "rename_package")) {
                inputAction(
                    Component.translatable("screen.dbe_npc.workspace.common.rename"),
                    Component.translatable("screen.dbe_npc.workspace.player.field.name"),
                    playerOwner.nameDraft,
                ) { name ->
                    playerOwner.nameDraft = name
                    playerOwner.runAction(action)
                }
                return
            }
            playerOwner.runAction(action)
        }

        private fun packNodeContextActions(target: PackTreeTarget): List<DbeWorkspaceContextAction> =
            dbeWorkspaceAssetContextActions(target.kind)

        /**
         * On the NPC pane the equipment preview is refreshed every tick, so slot changes show up.
         * The pack reload runs at most once per tick, and only after a storage notification.
         */
        internal fun tick() {
            if (activePane == DbeWorkspacePane.NPC) {
                updateNpcEquipmentPreview()
            }
            if (!packTreeDirty.getAndSet(false)) return
            reloadPacks()
            updateReadyStatus()
            refresh(view)
        }

        override fun closeWorkspace() {
            closeAction()
        }

        /**
         * Each payload returned by drainPayloads is sent with PacketDistributor.sendToServer, in
         * the order the drafts give.
         */
        internal fun commitWorkspaceAssetMutations() {
            assetDrafts.drainPayloads().forEach(PacketDistributor::sendToServer)
        }

        /**
         * Returns false without touching the view when nothing was undone; otherwise packs are
         * projected again without the undone draft.
         */
        internal fun undoLastWorkspaceAssetMutation(): Boolean {
            if (!assetDrafts.undoLast()) return false
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_undone"))
            return true
        }

        /**
         * Staging only records the change and its payload; nothing reaches the server until
         * commitWorkspaceAssetMutations. The reload that follows shows the staged name through
         * assetDrafts.project.
         */
        internal fun stageAssetRename(
            packId: String,
            kind: DbeWorkspaceTreeItemKind,
            assetId: String,
            displayName: String,
            payload: CustomPacketPayload,
        ) {
            assetDrafts.stageRename(packId, kind, assetId, displayName, payload)
            refreshAfterAssetDraft()
        }

        /**
         * A staged delete hides the asset through the same projection, and undo can bring it back
         * before commit.
         */
        internal fun stageAssetDelete(
            packId: String,
            kind: DbeWorkspaceTreeItemKind,
            assetId: String,
            payload: CustomPacketPayload,
        ) {
            assetDrafts.stageDelete(packId, kind, assetId, payload)
            refreshAfterAssetDraft()
        }

        /**
         * Reloads packs so the projection takes in the new draft, then rebuilds the view and
         * reports the change as staged.
         */
        private fun refreshAfterAssetDraft() {
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
        }

        /**
         * create needs no selection; rename, copy and delete need one. rename and delete go
         * through the unsaved-changes guard, and copy does not. Copy suggests "<selected>_copy",
         * for example "core_copy". Blank input shows id_empty and changes nothing, and the Result
         * of each LocalPackAccess call decides between the success and failure status.
         */
        override fun runPackAction(action: String) {
            val selected = selectedPackId
            when (action) {
                "create" -> inputAction(
                    Component.translatable("screen.dbe_npc.workspace.pack.create_title"),
                    Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"),
                    "",
                ) { value ->
                    if (value.isBlank()) showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                    else LocalPackAccess.createPack(value)
                        .onSuccess { onPackMutationSuccess("screen.dbe_npc.workspace.pack.created") }
                        .onFailure { e -> showPackMutationFailure(e) }
                }
                "rename" -> {
                    if (selected == null) {
                        showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                        return
                    }
                    requestActiveContextChange {
                        inputAction(
                            Component.translatable("screen.dbe_npc.workspace.pack.rename_title"),
                            Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"),
                            selected,
                        ) { value ->
                            if (value.isBlank()) showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                            else LocalPackAccess.renamePack(selected, value)
                                .onSuccess { onPackMutationSuccess("screen.dbe_npc.workspace.pack.renamed") }
                                .onFailure { e -> showPackMutationFailure(e) }
                        }
                    }
                }
                "copy" -> {
                    if (selected == null) {
                        showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                        return
                    }
                    inputAction(
                        Component.translatable("screen.dbe_npc.workspace.pack.copy_title"),
                        Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"),
                        "${selected}_copy",
                    ) { value ->
                        if (value.isBlank()) showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                        else LocalPackAccess.copyPack(selected, value)
                            .onSuccess { onPackMutationSuccess("screen.dbe_npc.workspace.pack.copied") }
                            .onFailure { e -> showPackMutationFailure(e) }
                    }
                }
                "delete" -> {
                    if (selected == null) {
                        showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                        return
                    }
                    requestActiveContextChange {
                        confirmAction(
                            Component.translatable("screen.dbe_npc.workspace.pack.delete_title"),
                            Component.translatable("screen.dbe_npc.workspace.pack.delete_confirm", selected),
                        ) {
                            LocalPackAccess.deletePack(selected)
                                .onSuccess { onPackMutationSuccess("screen.dbe_npc.workspace.pack.deleted") }
                                .onFailure { e -> showPackMutationFailure(e) }
                        }
                    }
                }
                "open_folder" -> openPackFolder()
            }
        }

        /**
         * Transfers are possible only on the player pane, and only when the player session allows
         * that direction.
         */
        override fun bindingTransferAvailable(add: Boolean): Boolean =
            activePane == DbeWorkspacePane.PLAYER && playerOwner.bindingTransferAvailable(add)

        override fun runBindingTransfer(add: Boolean) {
            if (!bindingTransferAvailable(add)) return
            playerOwner.runBindingTransfer(add)
            refresh(view)
        }

        /**
         * Forces a PackLoader reload and reads packs again; if the selected pack is gone,
         * reloadPacks moves the selection to the first pack by id.
         */
        private fun onPackMutationSuccess(messageKey: String) {
            PackLoader.reloadLocalPackages(true, "workspace_pack_mutation")
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable(messageKey))
        }

        /**
         * Uses the exception message, or the exception's simple class name when there is no
         * message.
         */
        private fun showPackMutationFailure(error: Throwable) {
            showStatus(
                Component.translatable(
                    "screen.dbe_npc.workspace.pack.operation_failed",
                    error.message ?: error.javaClass.simpleName,
                ),
            )
        }

        /**
         * Stops storage notifications, clears every pending id so late replies are dropped, and
         * releases all preview entities.
         */
        fun dispose() {
            packRefreshSubscription.close()
            pendingNpcRequestId = 0L
            pendingFactionRequestId = 0L
            pendingPlayerRequestId = 0L
            pendingPlayerAnimationGraphRequestId = 0L
            discardNpcPreviewEntity()
            npcModelPreview.entity = null
            npcEquipmentModelPreview.entity = null
            playerModelPreview.entity = null
        }

        /**
         * Prefers the real placed entity from the client level. Otherwise it builds a
         * BlankNpcEntity and keeps reusing it, applying the session's current model id and name.
         * With no snapshot, no level, or a failed create, both previews are left empty.
         */
        private fun updateNpcModelPreview() {
            val payload = npcSnapshot
            if (payload == null) {
                npcModelPreview.entity = null
                npcEquipmentModelPreview.entity = null
                return
            }
            val level = Minecraft.getInstance().level ?: run {
                npcModelPreview.entity = null
                npcEquipmentModelPreview.entity = null
                return
            }
            val placed = level.getEntity(payload.entityId) as? LivingEntity
            if (placed != null) {
                discardNpcPreviewEntity()
                npcModelPreview.entity = placed
                npcEquipmentModelPreview.entity = placed
                return
            }
            // create may return null. The preview entity is cached, so later updates reuse it
            // instead of creating a new one.
            val preview = npcPreviewEntity ?: BlankNpcSpawnService.create(level)?.also { npcPreviewEntity = it } ?: run {
                npcModelPreview.entity = null
                npcEquipmentModelPreview.entity = null
                return
            }
            // The model is applied only when the id is not blank, parses as a ModelIndex, and the
            // preview is an AnimationAnimatable with a model controller.
            npcOwner.currentModelId()?.takeIf(String::isNotBlank)?.let { modelId ->
                ModelIndex.parse(modelId)?.let { (preview as? AnimationAnimatable)?.modelController?.setModel(it) }
            }
            npcOwner.currentName()?.takeIf(String::isNotBlank)?.let { preview.customName = Component.literal(it) }
            npcModelPreview.entity = preview
            npcEquipmentModelPreview.entity = preview
        }

        private fun updatePlayerModelPreview() {
            playerModelPreview.entity = Minecraft.getInstance().player
        }

        /**
         * Discards the cached preview entity, if any, and forgets it, so the next preview update
         * builds a new one.
         */
        private fun discardNpcPreviewEntity() {
            npcPreviewEntity?.discard()
            npcPreviewEntity = null
        }

        /**
         * Keeps the previous selection if that pack still exists, and otherwise picks the first
         * pack by id, or null when there are none. Example: packs [alpha, core] with the previous
         * "old" gone selects and expands "alpha". setSelectedPack is always called, so both
         * sessions get the fresh pack info even when the id is unchanged.
         */
        private fun reloadPacks() {
            val previousSelectedPackId = selectedPackId
            packs = assetDrafts.project(
                DbeWorkspacePackLoader.read().sortedBy { it.id() },
            )
            val nextSelectedPackId = previousSelectedPackId
                ?.takeIf { previous -> packs.any { pack -> pack.id() == previous } }
                ?: packs.firstOrNull()?.id()
            setSelectedPack(nextSelectedPackId)
            if (nextSelectedPackId != previousSelectedPackId && nextSelectedPackId != null) {
                expandedPackNodes.add(nextSelectedPackId)
            }
        }

        /**
         * A changed id clears all NPC state and the NPC, faction and graph pending ids, but leaves
         * the pending player snapshot request alone. A null id points both sessions at "default",
         * while the local pack lookup uses the raw, possibly null, id.
         */
        private fun setSelectedPack(packId: String?) {
            val changed = packId != selectedPackId
            selectedPackId = packId
            if (changed) {
                pendingNpcRequestId = 0L
                pendingNpcTemplateAction = ""
                pendingFactionRequestId = 0L
                npcEntityId = -1
                npcSnapshot = null
                npcSourceKind = "template"
                npcSourceId = ""
                npcOwner.clearSnapshot()
                discardNpcPreviewEntity()
                npcModelPreview.entity = null
                npcEquipmentModelPreview.entity = null
                pendingPlayerAnimationGraphRequestId = 0L
            }
            val resolvedPackId = packId ?: "default"
            npcOwner.setPack(resolvedPackId)
            playerOwner.setPack(resolvedPackId)
            playerOwner.setLocalPack(
                packs.firstOrNull { it.id() == packId },
                assetDrafts.animationGraphNameOverrides(resolvedPackId),
                assetDrafts.deletedAnimationGraphIds(resolvedPackId),
            )
        }

        /**
         * Updates only statusMessage, not the view label; the caller's refresh writes it to the
         * view.
         */
        private fun updateReadyStatus() {
            val selected = packs.firstOrNull { it.id() == selectedPackId }
            statusMessage = if (selected == null) {
                Component.translatable("screen.dbe_npc.workspace.pack.select_first")
            } else {
                Component.translatable("screen.dbe_npc.workspace.pack.local")
                    .append(": ")
                    .append(Component.literal(selected.name()))
            }
        }

        /**
         * remove returns false when the id is absent, and in that case the id is added, so each
         * call flips the state.
         */
        private fun togglePackNode(id: String) {
            if (!expandedPackNodes.remove(id)) {
                expandedPackNodes.add(id)
            }
        }

        /**
         * Sets the pane directly, without the guard, because callers wrap it in one. state_tree,
         * animation_blueprint and resources open the player sections "state_tree",
         * "animation_graph" and "model"; npc switches to the NPC pane. Any other board is only
         * expanded and selected.
         */
        private fun openPackSection(packId: String, boardId: String) {
            setSelectedPack(packId)
            expandedPackNodes.add("$packId/$boardId")
            when (boardId) {
                "state_tree" -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openSectionFromPack(packId, "state_tree")
                    if (playerSnapshot == null) requestPlayerSnapshot()
                }
                "animation_blueprint" -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openSectionFromPack(packId, "animation_graph")
                    if (playerSnapshot == null) requestPlayerSnapshot()
                }
                "npc" -> activePane = DbeWorkspacePane.NPC
                "resources" -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openSectionFromPack(packId, "model")
                    if (playerSnapshot == null) requestPlayerSnapshot()
                }
            }
            updateReadyStatus()
            refresh(view)
        }

        /**
         * Appends rows depth first. Node ids are slash paths that start with pack/board, for
         * example core/state_tree/combat, and children are added only below expanded nodes.
         */
        private fun appendPackTreeNodes(
            rows: MutableList<DbeWorkspaceTreeRow>,
            nodes: List<DbeWorkspaceTreeItem>,
            parentId: String,
            depth: Int,
        ) {
            nodes.forEach { node ->
                val nodeId = "$parentId/${node.id()}"
                val expandable = node.children().isNotEmpty()
                val expanded = expandable && expandedPackNodes.contains(nodeId)
                val rowId = "node:$nodeId"
                // The pack id is the first segment of the parent path.
                val packId = parentId.substringBefore('/')
                // Folders directly under a state tree section are state tree packages and target their own id
                val packageTreeId = node.id().takeIf {
                    parentId == "$packId/state_tree" && node.kind() == DbeWorkspaceTreeItemKind.FOLDER
                }
                // Example: a folder directly under core/state_tree targets its own id as a state
                // tree package. Other folders get no asset id, and all other kinds use assetId().
                val assetId = packageTreeId ?: node.assetId().takeIf { node.kind() != DbeWorkspaceTreeItemKind.FOLDER }.orEmpty()
                // Action categories never become targets, even when they carry an asset id.
                if (assetId.isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) {
                    packTreeTargets[rowId] = PackTreeTarget(packId, node.kind(), assetId, nodeId)
                }
                // The detail column shows asset details for assets, a recursive asset count for
                // groups, and nothing otherwise. The selection flag uses the derived asset id,
                // while the active flag uses the raw node.assetId().
                rows += DbeWorkspaceTreeRow(
                    rowId,
                    Component.literal(node.label()),
                    if (node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) {
                        playerOwner.packAssetDetail(node.kind(), node.assetId())
                    } else if (node.children().isNotEmpty()) {
                        Component.translatable("screen.dbe_npc.workspace.player.count", countPackAssets(node.children()))
                    } else {
                        Component.empty()
                    },
                    depth,
                    expandable,
                    expanded,
                    nodeId,
                    isPackAssetSelected(node.kind(), assetId),
                    playerOwner.isPackAssetActive(node.kind(), node.assetId()),
                )
                if (expanded) {
                    appendPackTreeNodes(rows, node.children(), nodeId, depth + 1)
                }
            }
        }

        /**
         * Resets packTreeTargets, then emits pack rows at depth 0, board rows at depth 1 with
         * asset counts, and asset rows from depth 2, going down only into expanded entries.
         */
        private fun buildPackTree(): List<DbeWorkspaceTreeRow> {
            packTreeTargets = mutableMapOf()
            val rows = mutableListOf<DbeWorkspaceTreeRow>()
            packs.forEach { pack ->
                val packExpanded = expandedPackNodes.contains(pack.id())
                rows += DbeWorkspaceTreeRow(
                    "pack:${pack.id()}",
                    Component.literal(pack.name()),
                    null,
                    0,
                    true,
                    packExpanded,
                    pack.id(),
                    pack.id() == selectedPackId,
                )
                if (!packExpanded) return@forEach
                pack.boards().forEach { board ->
                    val sectionId = "${pack.id()}/${board.id()}"
                    val expanded = expandedPackNodes.contains(sectionId)
                    rows += DbeWorkspaceTreeRow(
                        "section:${pack.id()}:${board.id()}",
                        Component.literal(board.displayName()),
                        Component.translatable("screen.dbe_npc.workspace.player.count", countPackAssets(board.assets())),
                        1,
                        true,
                        expanded,
                        sectionId,
                    )
                    if (expanded) {
                        appendPackTreeNodes(rows, board.assets(), sectionId, 2)
                    }
                }
            }
            return rows
        }

        /**
         * Recursively counts nodes that have a non-blank asset id. Action categories are left out,
         * but their children still count. Example: a folder with no id that holds two trees and a
         * subfolder with one tree counts 3.
         */
        private fun countPackAssets(nodes: List<DbeWorkspaceTreeItem>): Int =
            nodes.sumOf {
                (it.assetId().takeIf(String::isNotBlank)?.takeIf { assetId ->
                    it.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY
                }?.let { 1 } ?: 0) + countPackAssets(it.children())
            }

        /**
         * An NPC row is selected when the NPC pane shows that template; other kinds defer to the
         * player session, and only while the player pane is active.
         */
        private fun isPackAssetSelected(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean =
            if (kind == DbeWorkspaceTreeItemKind.NPC) {
                activePane == DbeWorkspacePane.NPC && npcSourceKind == "template" && npcSourceId == assetId
            } else {
                activePane == DbeWorkspacePane.PLAYER && playerOwner.isPackAssetSelected(kind, assetId)
            }

        /**
         * Animation blueprints, unlike state trees and models, do not request a player snapshot
         * here. Resource animations and actions open the animation editor driver without changing
         * pane or refreshing.
         */
        private fun openPackAsset(target: PackTreeTarget) {
            when (target.kind) {
                DbeWorkspaceTreeItemKind.STATE_TREE -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                    if (playerSnapshot == null) requestPlayerSnapshot()
                    refresh(view)
                }
                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                    refresh(view)
                }
                DbeWorkspaceTreeItemKind.MODEL -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openModelFromPack(target.packId, target.assetId)
                    if (playerSnapshot == null) requestPlayerSnapshot()
                    refresh(view)
                }
                DbeWorkspaceTreeItemKind.NPC -> {
                    activePane = DbeWorkspacePane.NPC
                    npcOwner.openTemplateFromPack(target.packId, target.assetId)
                    refresh(view)
                }
                DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION -> {
                    openResourceAnimationAsset(target.packId, target.assetId)
                }
                DbeWorkspaceTreeItemKind.ACTION -> {
                    openActionAsset(target.packId, target.assetId)
                }
                else -> Unit
            }
        }

        /**
         * Builds model index text as "[type]id" from the action's model, so type "geo" with id
         * "knight" gives "[geo]knight". The text is parsed, and the editor opens with the action
         * preselected. A failed read, parse or open each shows the same asset_open_failed status.
         */
        private fun openActionAsset(packId: String, actionId: String) {
            val asset = ActionAssetStorage(packId)
                .readOfficial(actionId)
                .getOrNull()
            if (asset == null) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", actionId))
                return
            }
            val model = ModelIndex.parse("[${asset.model.modelType}]${asset.model.modelId}")
            if (model == null) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", actionId))
                return
            }
            if (!AnimationEditorClientDriver.open(
                    model.toString(),
                    packId = packId,
                    selectedActionId = actionId,
                )
            ) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", actionId))
            }
        }

        // Resource animation asset ids are encoded as "<modelIndex>::<sourceFileName>"
        private fun openResourceAnimationAsset(packId: String, encodedAssetId: String) {
            val separator = encodedAssetId.indexOf("::")
            // Example: "[geo]knight::walk.animation.json" splits at the first "::" into the model
            // index text and "walk.animation.json". A missing "::", or one at the very start,
            // rejects the id.
            if (separator <= 0 || separator >= encodedAssetId.lastIndex) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", encodedAssetId))
                return
            }

            val modelIndexText = encodedAssetId.substring(0, separator)
            val sourceFileName = encodedAssetId.substring(separator + 2)
            val modelIndex = ModelIndex.parse(modelIndexText)
            if (modelIndex == null) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", sourceFileName))
                return
            }

            // Takes the name animationNameForSourceFile finds among the model's source files; when
            // that is null, it uses the file name minus ".animation.json", giving "walk".
            val animationName = animationNameForSourceFile(
                AnimationClipDictionary.getSourceFilesForModel(modelIndex),
                sourceFileName,
            ) ?: sourceFileName.removeSuffix(".animation.json")
            if (!AnimationEditorClientDriver.open(modelIndexText, animationName, packId)) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", animationName))
            }
        }

        /**
         * When the session returns null for the faction update, the current snapshot is kept.
         */
        private fun updateNpcFactionLibrary(
            currentFactionId: String,
            selectedFactionId: String,
            factions: List<NpcFactionOptionPayload>,
        ) {
            npcSnapshot = npcOwner.acceptFactionSnapshot(currentFactionId, selectedFactionId, factions) ?: npcSnapshot
        }

        /**
         * The menu pane text comes entirely from RtsNpcPlacementClient state plus the selected
         * pack name; the open-folder button is always shown.
         */
        override fun refresh(view: DbeMenuWorkspaceTypedView) {
            val selected = packs.firstOrNull { it.id() == selectedPackId }
            view.pathLabel.text = selected?.let {
                Component.translatable("screen.dbe_npc.workspace.pack.local")
                    .append(": ")
                    .append(Component.literal(it.name()))
            } ?: Component.translatable("screen.dbe_npc.workspace.pack.local")
            view.openFolder.display = true
            val selectedTemplate = if (RtsNpcPlacementClient.hasSelectedTemplate()) {
                Component.literal(RtsNpcPlacementClient.selectedTemplateId())
            } else {
                Component.translatable("screen.dbe_npc.workspace.placement.select_npc")
            }
            view.placementTemplate.text = Component.translatable(
                "screen.dbe_npc.workspace.placement.current",
                selectedTemplate,
            )
            view.placementNpc.text = if (RtsNpcPlacementClient.hasSelectedNpc()) {
                Component.translatable(
                    "screen.dbe_npc.workspace.placement.selected",
                    RtsNpcPlacementClient.selectedNpcName(),
                )
            } else {
                Component.empty()
            }
            val pending = RtsNpcPlacementClient.pendingNpcActionLabel()
            view.placementPending.text = if (pending.isBlank()) {
                Component.empty()
            } else {
                Component.translatable("screen.dbe_npc.workspace.placement.pending", pending)
            }
        }

        /**
         * Opens the pack's directory if it exists, otherwise its parent, or packRoot when no pack
         * is selected. The target is created first, so the platform open gets an existing folder,
         * and a failure in either step is shown as status.
         */
        override fun openPackFolder() {
            val selected = packs.firstOrNull { it.id() == selectedPackId }
            val selectedPack = selected?.path()
            val target = if (selectedPack != null && Files.isDirectory(selectedPack)) {
                selectedPack
            } else {
                selectedPack?.parent ?: packRoot
            }
            runCatching {
                Files.createDirectories(target)
                Util.getPlatform().openFile(target.toFile())
            }.onSuccess {
                showStatus(Component.translatable("screen.dbe_npc.workspace.open_folder.success"))
            }.onFailure { error ->
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.open_folder.failed",
                        error.message ?: error.javaClass.simpleName,
                    ),
                )
            }
        }

        /**
         * primary first tries any pending action at the cursor. It then places the selected
         * template, or selects the NPC under the cursor when no template is selected. Any false
         * result or unknown action shows placement_failed, and the menu view is refreshed in every
         * case.
         */
        override fun runPlacementAction(action: String): Boolean {
            val success = when (action) {
                "place" -> RtsNpcPlacementClient.placeSelectedFromMenu()
                "select_npc" -> selectNpcFromPlacement()
                "primary" -> RtsNpcPlacementClient.applyPendingNpcActionFromCursor() ||
                    if (RtsNpcPlacementClient.hasSelectedTemplate()) {
                        RtsNpcPlacementClient.placeSelectedFromMenu()
                    } else {
                        selectNpcFromPlacement()
                    }
                "copy" -> RtsNpcPlacementClient.runSelectedNpcAction("copy")
                "move" -> RtsNpcPlacementClient.runSelectedNpcAction("move")
                "save" -> RtsNpcPlacementClient.runSelectedNpcAction("save")
                "delete" -> RtsNpcPlacementClient.runSelectedNpcAction("delete")
                else -> false
            }
            if (!success) showStatus(Component.translatable("screen.dbe_npc.workspace.status.placement_failed"))
            refresh(menuView)
            return success
        }

        /**
         * Loads the selected entity while staying on the menu pane; it reports success even when
         * the selected id is not positive, in which case nothing is loaded.
         */
        private fun selectNpcFromPlacement(): Boolean {
            if (!RtsNpcPlacementClient.selectNpcFromCursor()) return false
            val entityId = RtsNpcPlacementClient.selectedNpcEntityId()
            if (entityId > 0) loadNpcEntity(entityId, switchPane = false)
            return true
        }

        /**
         * Builds a slot map in a fixed order; it is empty when the entity is not loaded on the
         * client or is not living, which includes npcEntityId -1.
         */
        private fun updateNpcEquipmentPreview() {
            val entity = Minecraft.getInstance().level?.getEntity(npcEntityId) as? LivingEntity
            npcView.setEquipmentPreview(if (entity == null) {
                emptyMap()
            } else {
                linkedMapOf(
                    "head" to entity.getItemBySlot(EquipmentSlot.HEAD),
                    "chest" to entity.getItemBySlot(EquipmentSlot.CHEST),
                    "legs" to entity.getItemBySlot(EquipmentSlot.LEGS),
                    "feet" to entity.getItemBySlot(EquipmentSlot.FEET),
                    "main" to entity.getItemBySlot(EquipmentSlot.MAINHAND),
                    "offhand" to entity.getItemBySlot(EquipmentSlot.OFFHAND),
                )
            })
        }

        /**
         * nodeId is the slash path used in expandedPackNodes, which lets open_package expand the
         * row for the target.
         */
        private data class PackTreeTarget(
            val packId: String,
            val kind: DbeWorkspaceTreeItemKind,
            val assetId: String,
            val nodeId: String,
        )
    }

    companion object {
        /**
         * Lives in the companion, so every Owner shares it; it is seeded from System.nanoTime(),
         * so the first ids differ between runs.
         */
        private val REQUEST_IDS = AtomicLong(System.nanoTime())
    }
}
