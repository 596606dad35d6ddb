/*
 * Hosts the local asset-pack workspace as a Minecraft screen. The outer screen class routes keys,
 * mouse input, file drops, ticks and server replies into an editor window, and that window's Owner
 * holds all workspace state. Owner builds the pack tree from pack info read from disk with staged
 * drafts projected over it, and it drives an NPC session and a player session. It matches each
 * server reply against the request id it stored before sending. Asset edits are staged in
 * assetDrafts and reach disk and server only through commitWorkspaceAssetMutations, which waits
 * for a matching player-snapshot reply or a 30 second timeout. Long pack work runs on
 * CompletableFuture worker threads and posts its outcome back to the client thread, and tick polls
 * timeouts, import reload progress and the dirty flag.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.action.C2SMoveActionAssetPayload
import cn.velvatec.npc.network.editor.animation.C2SCommitAnimationEditorMetadataPayload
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
import cn.velvatec.npc.network.editor.state_tree.C2SMoveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.workspace.C2SRenameWorkspaceAssetPayload
import cn.velvatec.npc.network.editor.workspace.S2CWorkspaceAssetRenameResultPayload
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
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.pack.LoadPlayerPresetPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.PackReloadHooks
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedCommands
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.editor.workspace.npc.list.NpcWorkspaceTemplateCatalog
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.board.LocalAssetMoveResult
import cn.velvatec.tools.storage.core.board.LocalAssetMover
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.tools.storage.resource.LocalResourceImport
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.documentation.PlayerGuide
import cn.velvatec.ui.npc.NpcEquipmentScreen
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.EntityHitResult
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.lwjgl.glfw.GLFW

/**
 * ModularUI is told not to close on Esc or the inventory key, so keyPressed decides what Esc does:
 * it goes to dialogs first, then to context menus, then to editor.close.
 */
internal class DbeWorkspaceTypedShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(workspaceEditorUi(editorWindow as UIElement))
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty(),
) {
    /**
     * The cast expects the window's current editor to be a DbeWorkspaceEditor, which is what the
     * factory lambdas in both secondary constructors create; any other editor would throw
     * ClassCastException while the screen is being built.
     */
    private val editor = editorWindow.currentEditor as DbeWorkspaceEditor

    /**
     * Read through the editor on every access, so the screen always acts on whichever Owner that
     * editor holds rather than caching one.
     */
    private val owner: Owner
        get() = editor.owner

    /**
     * Opens the workspace window with a factory that wraps a caller-supplied Owner, so pack
     * selection, drafts and pending requests held by that Owner carry over into the new screen.
     */
    constructor(
        parent: Screen?,
        owner: Owner,
    ) : this(
        parent,
        EditorWindow.open(
            DbeWorkspaceEditor.WINDOW_ID,
        ) { DbeWorkspaceEditor(owner) },
    )

    /**
     * Opens the workspace window with a factory that builds a DbeWorkspaceEditor with its own
     * default Owner.
     */
    constructor(parent: Screen?) : this(
        parent,
        EditorWindow.open(
            DbeWorkspaceEditor.WINDOW_ID,
        ) { DbeWorkspaceEditor() },
    )

    init {
        // attachHost runs here at construction and again in init() on every screen init, so it is
        // called at least twice for each screen instance.
        editor.attachHost()
    }

    override fun onClose() {
        // While a commit, pack operation, NPC save refresh or import reload is pending, the close
        // request is dropped entirely; the screen stays open until that state clears through an
        // ack, a timeout or a failure.
        if (owner.isAssetCommitPending) return
        // The parent screen is restored only from the detach callback, so the editor finishes its
        // detach before control returns to the previous screen.
        editor.detachHost { minecraft?.setScreen(parent) }
    }

    override fun init() {
        super.init()
        editor.attachHost()
        // Re-reads packs from disk on every init, so returning from a child screen shows files
        // that the child may have written.
        owner.reloadPacks()
        // Asks the server for a fresh player snapshot only when the player pane is active; the
        // other panes keep their cached state.
        owner.refreshPlayerAfterChildClose()
    }

    internal fun refreshAfterChildClose() {
        // Rebuilds the view from the Owner's current state without re-reading packs or contacting
        // the server.
        owner.refresh(owner.view)
    }

    internal fun acceptAttributeSnapshot(payload: AttributeSnapshotPayload) {
        // The Owner uses the snapshot only when the player pane is showing its attributes section;
        // otherwise the payload is dropped.
        owner.acceptAttributeSnapshot(payload)
    }

    override fun tick() {
        super.tick()
        // Owner.tick runs first, so timeouts, import reload completion and the pack-dirty reload
        // are handled before the editor's own tick sees the state.
        owner.tick()
        editor.tickEditor()
    }

    override fun keyPressed(
        keyCode: Int,
        scanCode: Int,
        modifiers: Int,
    ): Boolean {
        // The player guide gets first refusal on every key, ahead of the commit lock and dialogs.
        if (PlayerGuide.handleKey(this, keyCode)) return true
        // During a pending commit every key is swallowed, Esc included, so no shortcut can start a
        // second mutation or close the screen mid-commit.
        if (
            owner.isAssetCommitPending
        ) {
            return true
        }
        // An open dialog consumes its keys before any workspace shortcut can see them.
        if (editor.handleDialogKey(keyCode)) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // The first Esc only closes open context menus, and a later Esc with no menu open
            // closes the editor.
            if (owner.dismissContextMenus()) return true
            editor.close()
            return true
        }
        // Ctrl+Z is tried only when no text input has focus, so text fields keep their own undo.
        // The key is consumed only when undoLastWorkspaceAssetMutation reports that the draft
        // queue changed; otherwise it falls through to the later checks.
        if (
            keyCode == GLFW.GLFW_KEY_Z &&
            modifiers and GLFW.GLFW_MOD_CONTROL != 0 &&
            !hasFocusedTextInput() &&
            owner.undoLastWorkspaceAssetMutation()
        ) {
            return true
        }
        // Ctrl+C / Ctrl+V copy and paste the selected pack node.
        if (
            !hasFocusedTextInput() &&
            modifiers and GLFW.GLFW_MOD_CONTROL != 0
        ) {
            // The target is the selected tree row id, or an empty string when nothing is selected;
            // with an empty id the lookups in copyPackNode and pastePackNode fail and they return
            // early.
            when (keyCode) {
                GLFW.GLFW_KEY_C -> owner.copyPackNode(owner.selectedPackNodeForClipboard())
                GLFW.GLFW_KEY_V -> owner.pastePackNode(owner.selectedPackNodeForClipboard())
            }
            // Ctrl+C and Ctrl+V are consumed even when nothing was copied or pasted, so they never
            // reach the widgets. Other Ctrl combinations fall through.
            if (
                keyCode == GLFW.GLFW_KEY_C ||
                keyCode == GLFW.GLFW_KEY_V
            ) {
                return true
            }
        }
        // Widgets and the base screen handle the key before the R shortcut, so a focused widget
        // that consumes R stops the placement rotation.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true
        if (keyCode == GLFW.GLFW_KEY_R) {
            // The Shift state is passed through, and the rotation call's own result decides
            // whether the key counts as handled.
            return RtsNpcPlacementClient.rotatePlacementYaw(modifiers and GLFW.GLFW_MOD_SHIFT != 0)
        }
        return false
    }

    override fun mouseDragged(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double,
    ): Boolean {
        // Drags are swallowed while a commit is pending, just as clicks and keys are.
        if (owner.isAssetCommitPending) return true
        when (button) {
            // Right- and middle-button drags go straight to the root widget and skip the base
            // screen's drag handling, and they always report the event as handled.
            1, 2 -> {
                modularUI.widget.mouseDragged(mouseX, mouseY, button, dragX, dragY)
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseClicked(
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ): Boolean {
        // Clicks are blocked during a commit. Otherwise context menus are dismissed when the click
        // lands outside them, and this happens before the click is dispatched, so a click on
        // another row also closes the old menu.
        if (owner.isAssetCommitPending) return true
        owner.dismissContextMenusOutside(mouseX.toFloat(), mouseY.toFloat())
        return super.mouseClicked(mouseX, mouseY, button)
    }

    fun requestClose() {
        editor.close()
    }

    override fun onFilesDrop(files: List<Path>) {
        // Drops are ignored while the guide or any editor dialog is open, so files cannot be
        // imported behind a modal.
        if (PlayerGuide.isOpen(this) || editor.isDialogOpen()) return
        val mc = Minecraft.getInstance()
        // Convert the raw window cursor position into GUI coordinates.
        val mouseX = (mc.mouseHandler.xpos() * width / mc.window.screenWidth).toFloat()
        val mouseY = (mc.mouseHandler.ypos() * height / mc.window.screenHeight).toFloat()
        // The Owner resolves the tree row under these GUI coordinates to pick the target pack and
        // model.
        owner.importFilesAt(files, mouseX, mouseY)
    }

    /**
     * The world keeps ticking while the workspace is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * True only while the placement menu pane is the active pane.
     */
    internal val isMenuPaneActive: Boolean
        get() = owner.activePane == DbeWorkspacePane.MENU

    /**
     * Delegates to the Owner, which guards unsaved NPC or player edits before loading the entity.
     */
    fun openNpcEntity(
        entityId: Int,
    ) {
        owner.selectNpcEntity(entityId)
    }

    /**
     * Called on return from the equipment screen; the Owner switches back to the NPC pane and
     * reloads that entity.
     */
    fun returnFromEquipment(entityId: Int) {
        owner.returnFromEquipment(entityId)
    }

    /**
     * Returns an empty map until a player snapshot has arrived.
     */
    fun playerAnimationGraphNavigationMetadata(): Map<String, String> {
        return owner.playerAnimationGraphNavigationMetadata()
    }

    internal fun acceptPlacedNpcDeleted(entityId: Int) {
        owner.acceptPlacedNpcDeleted(entityId)
    }

    internal fun acceptNpcTemplateOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
        owner.acceptNpcTemplateOperationResult(payload)
    }

    internal fun acceptWorkspaceAssetRenameResult(payload: S2CWorkspaceAssetRenameResultPayload) {
        owner.acceptWorkspaceAssetRenameResult(payload)
    }

    internal fun acceptNpcUiSnapshot(
        payload: S2CNpcUiSnapshotPayload,
    ) {
        owner.acceptNpcSnapshot(payload)
    }

    internal fun acceptNpcUiFailure(
        payload: S2CNpcUiRequestFailurePayload,
    ) {
        owner.acceptNpcFailure(payload)
    }

    /**
     * True when either an editor dialog field or a text input in the active pane has focus;
     * keyPressed uses it to let text fields keep Ctrl+Z, Ctrl+C and Ctrl+V.
     */
    internal fun hasFocusedTextInput(): Boolean =
        editor.hasFocusedTextInput() || owner.hasFocusedTextInput()

    internal fun acceptPlayerWorkspaceSnapshot(
        payload: S2CPlayerWorkspaceSnapshotPayload,
    ) {
        owner.acceptPlayerSnapshot(payload)
    }

    internal fun acceptNpcModelSwitchResult(
        payload: S2CNpcModelSwitchResultPayload,
    ) {
        owner.acceptNpcModelSwitchResult(payload)
    }

    internal fun acceptFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
        owner.acceptFactionLibrarySnapshot(payload)
    }

    internal fun acceptPlayerModelSwitchResult(
        payload: S2CPlayerModelSwitchResultPayload,
    ) {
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
     * Returns false when the Owner ignored the payload, which happens with no player snapshot, a
     * different entity or graph role, or a pack other than the selected one.
     */
    internal fun acceptPlayerAnimationGraphResult(payload: S2CNpcAnimationGraphEditResultPayload): Boolean {
        return owner.acceptPlayerAnimationGraphResult(payload)
    }

    internal fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
        owner.acceptPlayerStateTreeOperationResult(payload)
    }

    companion object {
        /**
         * Shared id source for snapshot and commit requests, seeded from System.nanoTime() and
         * advanced with incrementAndGet. Zero is kept as the "nothing pending" value in every
         * pending*RequestId field.
         */
        internal val REQUEST_IDS: AtomicLong = AtomicLong(System.nanoTime())

        /**
         * 30_000_000_000 ns is 30 seconds. tick uses it to give up on an NPC save refresh or an
         * unacknowledged asset commit.
         */
        private const val SAVE_ACK_TIMEOUT_NANOS = 30_000_000_000L
    }

    /**
     * Holds all workspace state and serves as both the workspace owner and the menu owner.
     * packRoot is used only for the folder action when no pack is selected.
     */
    class Owner(
        private val packRoot: Path = LocalPackRoots.root(),
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        /**
         * Root view tree. refresh(view) rebuilds its navigation rows, tabs and mounted pane.
         */
        val view: DbeWorkspaceEditorViews = DbeWorkspaceEditorViews()

        private val menuView: DbeMenuWorkspaceTypedView = DbeMenuWorkspaceTypedView()

        /**
         * Lazy, because the preview widgets it wires in are declared further down. A plain
         * initializer would run before those fields are assigned.
         */
        private val npcView by lazy {
            DbeNpcWorkspaceTypedView().also { typedView ->
                typedView.setModelPreview(npcModelPreview)
                typedView.setEquipmentModelPreview(npcEquipmentModelPreview)
            }
        }

        /**
         * Lazy for the same reason: playerModelPreview is initialized later in the class body.
         */
        private val playerView by lazy {
            DbePlayerWorkspaceTypedView().also { typedView -> typedView.setModelPreview(playerModelPreview) }
        }

        /**
         * Pack info exactly as read from disk. packs is this list with the staged drafts projected
         * over it, and that projected list is what the tree shows.
         */
        private var basePacks: List<DbeWorkspacePackInfo> = emptyList()

        /**
         * Projected pack list used for tree building, name checks and conflict detection; it is
         * recomputed by projectCurrentPacks and reloadPacks.
         */
        private var packs: List<DbeWorkspacePackInfo> = mutableListOf()

        private var packLoad: CompletableFuture<List<DbeWorkspacePackInfo>>? = null

        /**
         * Non-null while a resource import plan or commit, a pack load, export or unload, or a
         * deferred unload runs on a worker thread. Both isAssetCommitPending and isPackLoading
         * treat it as busy.
         */
        private var packOperation: CompletableFuture<Unit>? = null

        /**
         * Client resource revision captured just after import files were written. tick clears it
         * once PackReloadHooks.clientRevision passes it, or after 30 seconds.
         */
        private var importReloadRevision: Long? = null

        /**
         * Start time in System.nanoTime units for the import reload wait.
         */
        private var importReloadStartedAt: Long = 0L

        private var disposed: Boolean = false

        private var packReloadRequested: Boolean = false

        /** 当前页面选中的 pack id。 */
        internal var selectedPackId: String? = null

        /**
         * Id of the selected tree row, in one of the forms "pack:<id>", "section:<pack>:<board>"
         * or "node:<pack>/<board>/<path>". Null means the selected pack's own row is highlighted.
         */
        internal var selectedPackNodeId: String? = null

        /**
         * Only this class changes the pane. Pane switches that may drop unsaved edits go through
         * selectPane and requestActiveContextChange.
         */
        override var activePane: DbeWorkspacePane = DbeWorkspacePane.NPC
          private set

        /**
         * Expanded tree rows, keyed by pack id, "<pack>/<board>" for sections, or
         * "<pack>/<board>/<path>" for nested nodes; insertion order is kept.
         */
        internal val expandedPackNodes: LinkedHashSet<String> = LinkedHashSet()

        /**
         * An AtomicBoolean, so the storage refresh callback can set it from whatever thread calls
         * it; tick reads and clears it in one getAndSet and then reloads packs.
         */
        private val packTreeDirty: AtomicBoolean = AtomicBoolean(false)

        /**
         * Registered for the Owner's lifetime and closed in dispose.
         */
        private val packRefreshSubscription: AutoCloseable = LocalStorageRefreshCenter.register {
            packTreeDirty.set(true)
        }

        /**
         * Hook set by the host through setCloseAction; closeWorkspace invokes it.
         */
        private var closeAction: () -> Unit = {}

        /**
         * Dialog hook that starts as a no-op: until setConfirmAction installs a real dialog,
         * confirmed actions such as deletes and discards do not run.
         */
        internal var confirmAction: (Component, Component, () -> Unit) -> Unit = { _, _, _ -> }

        private var inputAction: (Component, Component, String, (String) -> Unit) -> Unit = { _, _, _, _ -> }

        /**
         * Rename dialog hook. The submit callback returns a Result, so validation errors thrown
         * while staging can be shown in the dialog instead of being lost.
         */
        private var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit = { _, _, _, _ -> }

        /**
         * Asks the user how to resolve a move or transfer collision and passes the chosen
         * LocalAssetMoveConflictChoice on.
         */
        internal var moveConflictAction: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit = { _, _, _ -> }

        /**
         * Entity id of the placed NPC being edited, or -1 when the NPC source is a template, a
         * draft or nothing.
         */
        private var npcEntityId: Int = -1

        private var npcSnapshot: S2COpenNpcBasicEditorPayload? = null

        /**
         * The code sets this to "entity", "template" or "draft"; it decides how a snapshot is
         * requested again and whether live sync is sent.
         */
        private var npcSourceKind: String = "entity"

        private var npcSourceId: String = ""

        /**
         * Display name chosen in beginDraft, held until the draft snapshot arrives and then
         * applied as an unsaved basic edit.
         */
        private var newNpcDisplayName: String? = null

        /**
         * "save" or "copy" while a template request is in flight, and empty otherwise.
         * acceptNpcSnapshot and acceptNpcTemplateOperationResult use it to decide how to treat the
         * reply.
         */
        private var pendingNpcTemplateAction: String = ""

        /** 当前玩家资源快照。 */
        internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload? = null

        /**
         * Id of the NPC snapshot or template request awaiting a reply; replies carrying any other
         * id are ignored.
         */
        private var pendingNpcRequestId: Long = 0L

        private var pendingFactionRequestId: Long = 0L

        private var pendingPlayerRequestId: Long = 0L

        /**
         * Id of the snapshot request sent as the acknowledgement of an asset commit. While it is
         * non-zero, failed server results are recorded into pendingAssetCommitError.
         */
        private var pendingAssetCommitRequestId: Long = 0L

        /**
         * Success callback, kept only when the local part of the commit did not throw; it runs
         * once the ack arrives clean.
         */
        private var pendingAssetCommitAction: (() -> Unit)? = null

        private var pendingAssetCommitFailure: (() -> Unit)? = null

        /**
         * First server or local error seen while the commit is unacknowledged. A non-null value
         * turns an ok ack into a failure.
         */
        private var pendingAssetCommitError: String? = null

        private var pendingAssetCommitStartedAt: Long = 0L

        /**
         * Trace handle from LocalSaveTrace.begin, ended exactly once by the ack, the timeout or a
         * failed send.
         */
        private var pendingAssetCommitTrace: Long = 0L

        /**
         * True from the start of commitWorkspaceAssetMutations until finishAssetCommit or
         * assetCommitFailed clears it; this covers the wait for the server ack.
         */
        private var assetCommitInProgress: Boolean = false

        /**
         * Non-zero while a pack refresh waits for an NPC save to come back. acceptNpcSnapshot then
         * reruns refreshPacks, and tick abandons the wait after 30 seconds.
         */
        private var refreshAfterNpcSaveStartedAt: Long = 0L

        /**
         * Request id for the player's animation graph list; acceptPlayerAnimationGraphList ignores
         * lists with any other id.
         */
        internal var pendingPlayerAnimationGraphRequestId: Long = 0L

        /**
         * Graph id to open once the next player snapshot arrives, for when a blueprint row is
         * opened before any snapshot exists.
         */
        internal var pendingPackAnimationGraphOpen: String? = null

        /**
         * Client-side blank NPC used to preview templates and drafts that have no placed entity;
         * it is discarded whenever a placed entity or another selection takes over.
         */
        private var npcPreviewEntity: BlankNpcEntity? = null

        /**
         * Last status, written again into the status widget on every refresh, because the view
         * rebuild would otherwise lose it.
         */
        private var statusMessage: Component = Component.translatable("screen.dbe_npc.workspace.pack.select_first")

        private var catalogStatus: Boolean = false

        /**
         * Queue of staged, uncommitted asset changes; the shown pack tree is built by projecting
         * this queue over the disk state.
         */
        internal val assetDrafts: DbeWorkspaceAssetDrafts = DbeWorkspaceAssetDrafts()

        /**
         * Maps row ids to their targets. buildPackTree rebuilds it, so it only covers rows that
         * are currently visible; hidden nodes are found through resolvePackTreeTarget instead.
         */
        private var packTreeTargets: MutableMap<String, PackTreeTarget> = LinkedHashMap()

        /**
         * Last copied asset, kept across pack switches; its nodeId is empty.
         */
        private var workspaceClipboard: PackTreeTarget? = null

        private val npcOwner: DbeNpcWorkspaceTypedSession = DbeNpcWorkspaceTypedSession(object : DbeNpcWorkspaceTypedCommands {
            override fun saveBasic(settings: NpcEditableSettingsPayload) {
                // Saving needs a loaded snapshot to name the source; without one only a status
                // message is shown.
                if (npcSnapshot == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                    return
                }
                // The id and the "save" action are recorded before sending, so only the reply to
                // this request is accepted and a template save is staged as a draft when it comes
                // back.
                val requestId = NpcTemplateRequestIds.next()
                pendingNpcRequestId = requestId
                pendingNpcTemplateAction = "save"
                PacketDistributor.sendToServer(
                    C2SApplyNpcUiSettingsPayload(
                        npcSourceKind, npcSourceId, npcEntityId, settings, requestId, npcOwner.packId,
                    ),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.saving", npcSnapshot?.name ?: ""))
            }

            // Each edit refreshes the preview and the dirty status. Only a placed entity with a
            // positive id is pushed to the server live; templates and drafts change on save only.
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
                if (npcSourceKind == "entity" && npcEntityId > 0) {
                    PacketDistributor.sendToServer(C2SSyncNpcUiSettingsPayload(npcEntityId, settings))
                }
            }

            override fun showStatus(message: Component) {
                this@Owner.showStatus(message)
            }

            // Loads the template into the NPC pane with no loading status; pendingNpcRequestId is
            // replaced, so a reply to any earlier request is dropped.
            override fun openTemplate(packId: String, templateId: String) {
                requestNpcSnapshot("template", templateId, -1, null, packId)
            }

            override fun beginDraft() {
                // Both checks throw inside the rename callback, so submitNewAssetName wraps the
                // failure in a Result for the dialog. The draft is requested only after both the
                // id and the display name pass.
                requestNewAssetName("npc") { displayName, id ->
                    if (NpcTemplateStorage.existsOrDraft(id, npcOwner.packId)) {
                        error("ID 已存在：$id")
                    }
                    assetDrafts.requireAvailableAssetName(
                        packs = DbeWorkspacePackLoader.read(),
                        packId = npcOwner.packId,
                        kind = DbeWorkspaceTreeItemKind.NPC,
                        name = displayName,
                    )
                    newNpcDisplayName = displayName
                    requestNpcSnapshot("draft", id, -1, null, npcOwner.packId)
                }
            }

            override fun beginPlacement(packId: String, templateId: String, settings: NpcEditableSettingsPayload) {
                // Drafts and blank template ids are placed under the id "__new_npc__", so
                // placement does not reference a template that does not exist yet.
                val placementId = if (npcSourceKind == "draft" || templateId.isBlank()) {
                    "__new_npc__"
                } else {
                    templateId
                }
                RtsNpcPlacementClient.selectMenuTemplate(placementId, settings, packId)
                RtsNpcPlacementClient.ensureMenuCamera()
                // Placement happens from the menu pane, so the view switches there and the status
                // tells whether a draft or a template was placed.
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
                // The edited settings go along only when the NPC is dirty; a clean copy sends null
                // and the copy is made from the stored template.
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
                // Staged, not sent: the delete payload leaves only when the drafts are committed.
                // The current snapshot is cleared at once, so the pane no longer edits the doomed
                // template.
                stageAssetDelete(
                    packId = packId,
                    kind = DbeWorkspaceTreeItemKind.NPC,
                    assetId = templateId,
                    request = C2SDeleteNpcTemplatePayload(templateId, NpcTemplateRequestIds.next(), packId),
                )
                npcOwner.clearSnapshot()
            }

            override fun createFaction(factionId: String, displayName: String) {
                // Faction requests name the placed entity when there is one and -1 otherwise.
                // acceptFactionLibrarySnapshot checks the reply's entityId against npcEntityId, so
                // the same -1 must come back for templates.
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
                // Sets the relation of the faction toward the target type "player", with an empty
                // target id.
                PacketDistributor.sendToServer(
                    C2SSetFactionRelationPayload(entityId, factionId, "player", "", relation, requestId),
                )
                showStatus(Component.translatable("screen.dbe_npc.workspace.faction.status.relation"))
            }

            override fun openEquipment() {
                // Equipment opens only for a placed entity, after any unsaved NPC edits have been
                // confirmed. The current screen is remembered so the equipment screen can return
                // here through returnFromEquipment.
                val entityId = npcEntityId.takeIf { npcSourceKind == "entity" && npcEntityId > 0 }
                if (entityId != null) {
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

        private val playerOwner: DbePlayerWorkspaceTypedSession = DbePlayerWorkspaceTypedSession(PlayerOwnerCommands(this))

        /**
         * Presenter for the NPC pane; refresh binds it to npcView each time that pane is mounted.
         */
        private val npcPresenter: DbeNpcWorkspacePresenter = DbeNpcWorkspacePresenter(npcOwner)

        /**
         * Forwards translation keys with one argument from the player presenter to the status bar.
         */
        private val playerPresenter: DbePlayerWorkspacePresenter = DbePlayerWorkspacePresenter(playerOwner) { key, argument ->
            showStatus(Component.translatable(key, argument))
        }

        /**
         * The NPC pane preview. It has no fixed entity; updateNpcModelPreview feeds it the placed
         * NPC or the blank preview entity, and the model follows the session's current model id.
         */
        private val npcModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            entity = null,
            modelIndexProvider = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            initialScale = 56f,
        )

        /**
         * Same source as npcModelPreview but drawn at a slightly larger scale for the equipment
         * view.
         */
        private val npcEquipmentModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            entity = null,
            modelIndexProvider = { npcOwner.currentModelId()?.let(ModelIndex::parse) },
            initialScale = 58f,
        )

        /**
         * Starts on the local player, and updatePlayerModelPreview sets the player entity again
         * after each snapshot or refresh.
         */
        private val playerModelPreview: NpcModelPreviewWidget = NpcModelPreviewWidget(
            entity = Minecraft.getInstance().player,
            modelIndexProvider = { playerOwner.selectedModelIndex()?.let(ModelIndex::parse) },
            initialScale = 56f,
        )

        init {
            // After each presenter refresh the add/remove binding transfer buttons are
            // re-evaluated, since their availability depends on the player selection.
            playerPresenter.onRefresh = { view.updateTransfer(this) }
            playerPresenter.createAction = { action -> showStatus(action) }
        }

        internal fun dismissContextMenus(): Boolean {
          // Both menus are dismissed before the results are combined, so the navigation menu and
          // the pane menu close together; a short-circuiting || would leave the second open.
          val navigation = view.navigationView.dismissContextMenu()
          val content = when (activePane) {
            DbeWorkspacePane.MENU -> menuView.dismissContextMenu()
            DbeWorkspacePane.PLAYER -> playerView.dismissContextMenu()
            else -> false
          }
          return navigation || content
        }

        /**
         * The navigation tree and the active pane each decide whether the point lies outside their
         * open context menu.
         */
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

        /**
         * The binding transfer controls appear on the player pane in every section except
         * attributes.
         */
        override val bindingTransferVisible: Boolean
          get() = activePane == DbeWorkspacePane.PLAYER && playerOwner.activeSection != "attributes"

        fun acceptNpcSnapshot(payload: S2CNpcUiSnapshotPayload) {
          // Replies to superseded requests are dropped, so a slow reply cannot overwrite a newer
          // selection.
          if (payload.requestId != pendingNpcRequestId) return
          // A template save is staged as an asset draft instead of being reported as synced.
          val stageTemplateSave = pendingNpcTemplateAction == "save" && npcSourceKind != "entity"
          // The pending id and action are cleared before the snapshot is applied, so a failure
          // further down does not leave the session waiting.
          pendingNpcRequestId = 0L
          pendingNpcTemplateAction = ""
          npcSourceKind = payload.sourceKind
          npcSourceId = payload.sourceId
          npcEntityId = payload.settings.entityId
          npcSnapshot = payload.settings
          npcOwner.setPack(payload.packId)
          npcOwner.acceptSnapshot(payload.settings, payload.sourceKind, payload.sourceId)
          // The name picked in beginDraft is applied as an unsaved edit only for draft replies; it
          // is then cleared in every case.
          if (payload.sourceKind == "draft") newNpcDisplayName?.let { npcOwner.setBasicDraft("name", it) }
          newNpcDisplayName = null
          updateNpcModelPreview()
          if (stageTemplateSave) {
            // The template save is queued as a draft write. Its commit and discard closures run
            // only when the drafts are committed or undone, and each checks that the storage call
            // reported ok. The transaction paths protect the NPC board files of that pack.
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
          // A pack refresh that was waiting for this save starts again now that the reply is in,
          // and refreshPacks runs its dirty checks once more.
          if (refreshAfterNpcSaveStartedAt != 0L) {
            refreshAfterNpcSaveStartedAt = 0L
            refreshPacks()
          }
        }

        /**
         * Installs an NPC snapshot directly without a server round trip, taking the payload's
         * entity as the source.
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
         * Installs a player snapshot directly without a server round trip.
         */
        internal fun installPlayerFixture(payload: S2CPlayerWorkspaceSnapshotPayload) {
          playerSnapshot = payload
          playerOwner.acceptSnapshot(payload)
          updatePlayerModelPreview()
        }

        internal fun selectedPlayerModelForTest(): String? = playerOwner.selectedModelIndex()

        internal fun isNpcDraftForTest(): Boolean = npcSourceKind == "draft" && npcSnapshot != null

        internal fun isNpcSavePendingForTest(): Boolean = npcOwner.isSavePending

        fun acceptNpcFailure(payload: S2CNpcUiRequestFailurePayload) {
          // Only the failure for the current request counts. It clears every NPC wait, including a
          // pack refresh waiting on the save, so the user's input stays editable.
          if (payload.requestId != pendingNpcRequestId) return
          newNpcDisplayName = null
          refreshAfterNpcSaveStartedAt = 0L
          pendingNpcRequestId = 0L
          pendingNpcTemplateAction = ""
          npcOwner.acceptSaveFailure(Component.literal(payload.message))
          showStatus(payload.message)
        }

        fun selectNpcEntity(entityId: Int) {
          // Ids of zero or less never reach the server; the user is asked to select an NPC first.
          if (entityId <= 0) { showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first")); return }
          // Leaving the current pane may discard unsaved edits, so the load goes through the guard
          // for that pane.
          requestActiveContextChange { loadNpcEntity(entityId, true) }
        }

        fun returnFromEquipment(entityId: Int) {
          activePane = DbeWorkspacePane.NPC
          refresh(view)
          // The entity is reloaded only if the placement client can still select it; a deleted or
          // unloaded entity leaves the status message reporting the failure.
          if (entityId > 0 && RtsNpcPlacementClient.selectNpc(entityId)) loadNpcEntity(entityId, true)
          else showStatus(Component.translatable("screen.dbe_npc.workspace.npc.equipment_return_failed"))
        }

        /**
         * Resets every NPC field and pending id before asking for the entity's snapshot, so no
         * reply from the old source can apply. The preview shows the live entity when the client
         * level has it.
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
          npcModelPreview.setEntity(Minecraft.getInstance().level?.getEntity(entityId) as? LivingEntity)
          if (switchPane) activePane = DbeWorkspacePane.NPC
          refresh(view)
          requestNpcSnapshot()
        }

        fun acceptPlacedNpcDeleted(entityId: Int) {
          // Only the NPC being edited is affected; deleting any other placed NPC leaves the pane
          // untouched.
          if (npcEntityId != entityId) return
          npcEntityId = -1
          npcSnapshot = null
          npcSourceKind = "entity"
          npcSourceId = ""
          pendingNpcRequestId = 0L
          pendingFactionRequestId = 0L
          npcOwner.clearSnapshot()
          discardNpcPreviewEntity()
          npcModelPreview.setEntity(null)
          showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.deleted"))
        }

        fun acceptWorkspaceAssetRenameResult(payload: S2CWorkspaceAssetRenameResultPayload) {
          // While a commit awaits its ack, a failed rename is recorded so the ack is reported as a
          // failure even if the snapshot itself says ok.
          if (!payload.ok && pendingAssetCommitRequestId != 0L) pendingAssetCommitError = payload.message
          showStatus(Component.literal(payload.message))
          if (payload.ok) reloadPacks()
        }

        fun acceptNpcTemplateOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
          // The failure is recorded for a pending commit before the request-id check, so a failed
          // template result fails the commit even when it does not match pendingNpcRequestId.
          if (!payload.ok && pendingAssetCommitRequestId != 0L) pendingAssetCommitError = payload.message
          if (payload.requestId <= 0L || payload.requestId != pendingNpcRequestId) return
          val action = pendingNpcTemplateAction
          // A "save" action stays pending after success; every other action is cleared here.
          if (action != "save") pendingNpcTemplateAction = ""
          showStatus(payload.message, Component.translatable(
            if (payload.ok) "screen.dbe_npc.workspace.common.synced" else "screen.dbe_npc.workspace.npc.error.invalid_settings",
          ))
          if (!payload.ok) {
            pendingNpcRequestId = 0L
            pendingNpcTemplateAction = ""
            refreshAfterNpcSaveStartedAt = 0L
            // A blank server message falls back to the invalid-settings text, so the session
            // always gets a readable failure.
            npcOwner.acceptSaveFailure(if (payload.message.isBlank()) Component.translatable("screen.dbe_npc.workspace.npc.error.invalid_settings") else Component.literal(payload.message))
            return
          }
          // A successful save keeps its request pending until the snapshot arrives.
          if (action == "save") return
          pendingNpcRequestId = 0L
          if (action == "delete") {
            npcSourceKind = "template"
            npcSourceId = ""
            npcEntityId = -1
            npcSnapshot = null
            npcOwner.clearSnapshot()
            discardNpcPreviewEntity()
            npcModelPreview.setEntity(null)
            npcView.bind(npcPresenter)
          } else when (npcSourceKind) { "entity" -> if (npcEntityId > 0) requestNpcSnapshot(showLoading = false); "template" -> if (npcSourceId.isNotBlank()) requestNpcSnapshot(sourceKind = "template", sourceId = npcSourceId, entityId = -1, loadingStatus = null, packId = npcOwner.packId); else -> npcView.bind(npcPresenter) }
        }

        /**
         * Turns the current source kind into a concrete snapshot request. A blank template clears
         * the pane and the preview instead of asking the server.
         */
        private fun requestNpcSnapshot(showLoading: Boolean = true) {
            if (npcSourceKind == "template") {
                if (npcSourceId.isBlank()) {
                    npcOwner.clearSnapshot()
                    discardNpcPreviewEntity()
                    npcModelPreview.setEntity(null)
                    showStatus(Component.translatable("screen.dbe_npc.workspace.npc.empty.hint"))
                    return
                }
                // The catalog's display name is used in the loading text, falling back to the
                // template id when the entry is missing or its name is blank.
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
                // A draft is requested with an empty source id, so the server builds a fresh
                // draft.
                requestNpcSnapshot(
                    npcSourceKind,
                    "",
                    -1,
                    if (showLoading) Component.translatable("screen.dbe_npc.workspace.npc.status.creating_draft") else null,
                    npcOwner.packId,
                )
                return
            }
            // With no remembered entity, the entity under the crosshair is used; a miss gives -1
            // and stops with the select-first status.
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
            // The snapshot's pack becomes the selection only when no pack is selected; an existing
            // selection is kept.
            if (selectedPackId == null) selectedPackId = packId
            npcSourceKind = sourceKind
            npcSourceId = sourceId
            // Any request that is not a draft drops a pending new-draft name, so that name cannot
            // land on an unrelated template.
            if (sourceKind != "draft") {
                newNpcDisplayName = null
            }
            npcEntityId = entityId
            // A fresh id from the shared counter replaces the pending one, so only the newest
            // request's reply is accepted.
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
            // Uses the selected pack, or "default" when none is selected; the reply is matched
            // against pendingPlayerRequestId in acceptPlayerSnapshot.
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
                // The trace counts as a success only when the server reported ok and no failure
                // was recorded during the wait.
                LocalSaveTrace.end(
                    "server_ack",
                    "request=${payload.requestId} pack=$selectedPackId",
                    pendingAssetCommitTrace,
                    payload.ok && pendingAssetCommitError == null,
                )
                // All ack state is cleared before the callbacks run, so a callback that starts a
                // new commit is not refused as still pending.
                pendingAssetCommitTrace = 0L
                pendingAssetCommitRequestId = 0L
                pendingAssetCommitStartedAt = 0L
                val successAction = pendingAssetCommitAction
                val failureAction = pendingAssetCommitFailure
                val errorMessage = pendingAssetCommitError
                pendingAssetCommitAction = null
                pendingAssetCommitFailure = null
                pendingAssetCommitError = null
                // A null success action with a clean reply means the local commit threw an
                // exception that had no message; the sent payloads are then restored and a generic
                // failure is reported.
                if (payload.ok && errorMessage == null) {
                    if (successAction != null) {
                        // Only here are the sent payloads confirmed; every failure path restores
                        // them, so the drafts come back for another try.
                        assetDrafts.confirmSentPayloads()
                        finishAssetCommit(successAction, failureAction ?: {})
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
            // Snapshots that answer neither the commit ack nor the latest player request are stale
            // and dropped.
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
            // Opens the graph that was waiting for this snapshot, but only if the player pane
            // still has that same graph selected; the pending marker is cleared either way.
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
            // Test helper: requires an outstanding request and then stamps its id onto the payload
            // so the normal path accepts it.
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
            // A successful model switch reloads the NPC snapshot quietly, so the pane shows the
            // new model.
            if (payload.ok) {
                requestNpcSnapshot(showLoading = false)
            }
        }

        fun acceptFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
            // Accepted only when it belongs to the NPC being edited and answers the latest faction
            // request; ids of zero or less never match.
            if (payload.entityId != npcEntityId || payload.requestId <= 0L || payload.requestId != pendingFactionRequestId) {
                return
            }
            pendingFactionRequestId = 0L
            if (!payload.ok) {
                showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                return
            }
            // The faction update may return a new snapshot; when it returns null the current one
            // is kept.
            updateNpcFactionLibrary(payload.currentFactionId, payload.selectedFactionId, payload.factions)
            showStatus(payload.message, Component.translatable("screen.dbe_npc.workspace.faction.status.synced"))
            // Only placed entities reload their snapshot after a faction change; templates keep
            // the locally updated copy.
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
            // Only animation-role lists for the snapshot's entity count. The request id is cleared
            // before the pack check, so a list for a pack the user has since left is consumed and
            // dropped.
            if (playerSnapshot == null || payload.entityId != playerSnapshot!!.entityId || payload.graphRole != "animation") {
                return
            }
            if (payload.requestId != pendingPlayerAnimationGraphRequestId) {
                return
            }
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
            // A failed graph edit during a pending commit is recorded before any filtering, so it
            // fails the ack even if it is for another entity or pack.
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
            // A success that opens the editor does not trigger a snapshot reload; other successes
            // do.
            if (payload.ok && !payload.openEditor) {
                requestPlayerSnapshot()
            }
            return true
        }

        fun playerAnimationGraphNavigationMetadata(): Map<String, String> {
            val snapshot = playerSnapshot ?: return emptyMap()
            val graphId = playerOwner.selectedAnimationGraphId().orEmpty()
            val blueprintName = playerOwner.selectedAnimationGraphBlueprintName().orEmpty()
            // Always contains "entity_id" and the "animation" role; the graph id and blueprint
            // name are added only when non-blank.
            return buildMap {
                put("entity_id", snapshot.entityId.toString())
                put("animation_graph_role", "animation")
                if (graphId.isNotBlank()) put("animation_graph_id", graphId)
                if (blueprintName.isNotBlank()) put("animation_graph_blueprint_name", blueprintName)
            }
        }

        fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
            // The error is recorded before the pack filter, for the same reason as with graph
            // results.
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
                // On success the session takes the result, a new snapshot is requested, and the
                // tree is marked dirty so tick reloads packs with the new tree.
                playerOwner.acceptStateTreeOperationResult(payload)
                requestPlayerSnapshot()
                packTreeDirty.set(true)
            }
        }

        /** 设置当前状态并同步到状态栏。 */
        fun showStatus(message: String) {
            showStatus(Component.literal(message))
        }

        /**
         * A blank server message is replaced by the fallback component, so the status never goes
         * empty.
         */
        private fun showStatus(message: String, fallback: Component) {
            showStatus(if (message.isBlank()) fallback else Component.literal(message))
        }

        fun showStatus(message: Component) {
            catalogStatus = false
            // LocalPackAssetIdentity.display rewrites the text. If that changes the text, the
            // rewritten literal replaces the message and any translation is lost; otherwise the
            // original component is kept.
            val safeMessage =
                LocalPackAssetIdentity.display(message.string).takeIf { it != message.string }?.let(Component::literal)
                    ?: message
            statusMessage = safeMessage
            view.status.setText(safeMessage)
            // The tooltip repeats the message so status text cut off by the widget width can still
            // be read.
            view.status.style { it.tooltips(safeMessage) }
        }

        fun bind() {
            // Packs are read before the ready status is computed, because the status names the
            // selected pack.
            reloadPacks()
            updateReadyStatus()
            view.bind(this)
        }

        /** 切换当前编辑上下文前确认未保存的修改。 */
        fun requestActiveContextChange(action: () -> Unit) {
            // No context change may start while a commit is pending; the action is dropped, not
            // queued.
            if (isAssetCommitPending) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            val guardedAction: () -> Unit = {
                action()
            }
            // Only the NPC and player panes hold unsaved edits; on the other panes the action runs
            // at once.
            when (activePane) {
                DbeWorkspacePane.NPC -> requestNpcContextChange(guardedAction)
                DbeWorkspacePane.PLAYER -> requestPlayerContextChange(guardedAction)
                else -> guardedAction()
            }
        }

        private fun requestNpcContextChange(action: () -> Unit) {
            // A save that is in flight blocks the switch outright, because its reply would land on
            // the new context.
            if (npcOwner.isSavePending) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            if (!npcOwner.isDirty) {
                action()
                return
            }
            // With unsaved NPC edits the user must confirm; confirming discards the edits before
            // the action runs, and cancelling runs nothing.
            confirmAction(
                Component.translatable("screen.dbe_npc.workspace.unsaved.title"),
                Component.translatable("screen.dbe_npc.workspace.unsaved.discard_npc")
            ) {
                npcOwner.discardChanges()
                action()
            }
        }

        internal fun requestPlayerContextChange(action: () -> Unit) {
            // The player pane has no in-flight check; only dirty state triggers the confirmation.
            if (!playerOwner.isDirty()) {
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
            // The tree is built first, because buildPackTree refills packTreeTargets, which
            // selectedTreePackId and the context actions below look up.
            val treeRows = buildPackTree()
            val selectedTreePackId = selectedTreePackId()
            // The action bar receives, in order: whether any pack is targeted, whether it is
            // loaded, whether it can be unloaded, whether pack work or a commit is busy, whether
            // the pack is a pending draft, the selected row id, and that row's context actions.
            view.navigationView.updatePackActions(
                selectedTreePackId != null,
                selectedTreePackId != null && LocalPackAccess.isLoaded(selectedTreePackId),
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

                // The animation editor has no pane of its own here; the player view stays mounted
                // behind it.
                DbeWorkspacePane.ANIMATION_EDITOR -> {
                    playerView.bind(playerPresenter)
                    view.mountPane(playerView)
                }
            }
            view.updateTransfer(this)
            // The status is written again after the rebuild, because mounting panes may replace
            // the status text.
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
            // Only a real pane change is guarded against unsaved edits; choosing the current pane
            // again just refreshes it.
            if (pane != activePane) {
                requestActiveContextChange { selectPaneNow(pane) }
                return
            }
            selectPaneNow(pane)
        }

        private fun selectPaneNow(pane: DbeWorkspacePane) {
            if (pane == DbeWorkspacePane.NPC || pane == DbeWorkspacePane.PLAYER) {
                val pendingCreatedPack =
                    selectedPackId?.let { assetDrafts.isPendingCreatedPack(it) } == true
                // A pack that exists only as a staged draft has no server state, so the NPC and
                // player panes refuse it until the drafts are committed.
                if (pendingCreatedPack) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
                    return
                }
            }
            if (pane == DbeWorkspacePane.ANIMATION_EDITOR) {
                if (packOperation != null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                    return
                }
                // The animation editor reads committed files, so staged drafts are committed
                // first. The metadata commit is sent and the editor screen opens only after the
                // commit succeeds.
                commitWorkspaceAssetMutations {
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
                    // An already loaded NPC, or an intentionally empty template selection, needs
                    // no request; any other state asks the server for a snapshot.
                    npcSnapshot != null -> showStatus(Component.translatable("screen.dbe_npc.workspace.common.synced"))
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
            // Tree selection is frozen while a commit is pending.
            if (isAssetCommitPending) return
            // A "toggle:" row only expands or collapses; the selection stays as it is.
            if (nodeId.startsWith("toggle:")) {
                togglePackNode(nodeId.removePrefix("toggle:"))
                refresh(view)
                return
            }
            val assetTarget = packTreeTargets[nodeId]
            if (assetTarget != null) {
                // Category and folder rows only move the selection; no editor opens, so no
                // unsaved-edit guard is needed.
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
                // Asset rows open an editor and may replace the current context, so they go
                // through the unsaved-edit guard.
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
                            // State trees and models need the player snapshot; one is requested if
                            // none has arrived yet.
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
                // Clicking the selected pack again refreshes without a guard; another pack goes
                // through the guard, because setSelectedPack clears the NPC context.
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
                // Malformed ids with no pack before the colon are ignored.
                if (separator <= 0) return
                val packId = parts.substring(0, separator)
                val sectionId = parts.substring(separator + 1)
                // The highlight moves before the guard, so the row shows as selected even if the
                // user cancels the discard.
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
            // A refresh cannot start while a commit or pack operation runs; the call is dropped.
            if (isAssetCommitPending || packOperation != null) return
            if (activePane == DbeWorkspacePane.NPC && (npcOwner.isDirty || npcOwner.isSavePending)) {
                // A dirty NPC is saved first. If the save actually goes out, its start time is
                // recorded so acceptNpcSnapshot can rerun this refresh, and tick gives up after 30
                // seconds.
                if (!npcOwner.isSavePending) npcOwner.runAction("save_basic")
                if (npcOwner.isSavePending) refreshAfterNpcSaveStartedAt = System.nanoTime()
                return
            }
            if (activePane == DbeWorkspacePane.PLAYER && playerOwner.isDirty()) {
                // Dirty player edits are committed through the rename action matching the active
                // section. If the pane is still dirty afterwards, the refresh stops without
                // committing drafts.
                playerOwner.runAction(
                    when {
                        playerOwner.activeSection == "animation_graph" -> "rename_graph"
                        playerOwner.selectedTreeId() != null -> "rename_tree"
                        else -> "rename_package"
                    }
                )
                if (playerOwner.isDirty()) return
            }
            // The staged drafts are committed first; the local packs are reloaded and the tree
            // rebuilt only after the commit succeeds.
            commitWorkspaceAssetMutations {
                PackLoader.reloadLocalPackages(true, "workspace_refresh")
                reloadPacks()
                updateReadyStatus()
                updateNpcModelPreview()
                refresh(view)
            }
        }

        override fun openPackNode(nodeId: String) {
            // A double click on a pack row toggles its expansion; unlike a single click, it does
            // not select the pack.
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
            // Rows that are visible resolve from packTreeTargets; collapsed rows are found by
            // walking the pack data.
            val assetTarget = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            // Containers expand and collapse instead of opening an editor.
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

        override fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit) {
            if (isAssetCommitPending) return
            // Section rows get the create, paste and folder actions of their board.
            sectionTarget(nodeId)?.let { (packId, typeId) ->
                selectedPackNodeId = nodeId
                refresh(view)
                show(packSectionContextActions(packId, typeId))
                return
            }
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            selectedPackNodeId = nodeId
            refresh(view)
            show(packNodeContextActions(target))
        }

        override fun runPackNodeContextAction(nodeId: String, action: String) {
            if (isAssetCommitPending) return
            sectionTarget(nodeId)?.let { (packId, typeId) ->
                if (packSectionContextActions(packId, typeId).none { it.id == action && it.enabled }) return
                requestActiveContextChange { runPackSectionContextAction(packId, typeId, action) }
                return
            }
            // Lookup order: visible rows, then the pack data, then a bare
            // "node:<pack>/state_tree/<package>" id, accepted only for create_tree.
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: directStateTreePackageTarget(nodeId, action) ?: return
            if (packNodeContextActions(target).none { it.id == action && it.enabled }) return
            // Pack actions on a pack that is not selected first switch the selection through the
            // guard, then run this method again with the same arguments.
            if (target.kind == DbeWorkspaceTreeItemKind.PACK && selectedPackId != target.packId) {
                requestActiveContextChange { setSelectedPack(target.packId); runPackNodeContextAction(nodeId, action) }
                return
            }
            when {
                action == "create_tree" -> requestActiveContextChange {
                    requestNewAssetName("state_tree") { name, id -> createStateTreeFromPackNode(target, name, id) }
                }
                action == "load_pack" -> runPackAction("load")
                action == "copy_pack" -> runPackAction("copy")
                action == "pack_pack" -> runPackAction("export")
                action == "unload_pack" -> runPackAction("unload")
                action == "rename_pack" -> runPackAction("rename")
                action == "delete_pack" -> runPackAction("delete")
                action == "copy_asset" || action == "copy_npc" -> copyPackNode(nodeId)
                action == "paste_asset" -> pastePackNode(nodeId)
                action == "open_asset_folder" -> openOfficialFolder(officialAssetDirectory(target))
                action == "open_pack_folder" -> openOfficialFolder(officialPackDirectory(target.packId))
                action == "open_package" -> { expandedPackNodes += target.nodeId; refresh(view) }
                action == "load_player_preset" || action == "export_player_preset" -> requestActiveContextChange {
                    PacketDistributor.sendToServer(LoadPlayerPresetPayload(target.packId, action == "export_player_preset"))
                    requestPlayerSnapshot()
                }
                action == "view_model" || action == "open_npc" || action == "open_action" || action == "open_skill" -> openPackNode(nodeId)
                action == "delete_npc" -> confirmAction(Component.translatable("screen.dbe_npc.workspace.player.confirm.delete_title"), Component.translatable("screen.dbe_npc.workspace.common.delete")) {
                    stageAssetDelete(target.packId, DbeWorkspaceTreeItemKind.NPC, target.assetId, C2SDeleteNpcTemplatePayload(target.assetId, NpcTemplateRequestIds.next(), target.packId))
                }
                action == "delete_model" -> requestActiveContextChange {
                    // The model directory and its own animation paths are computed when staged;
                    // the delete stays staged until the drafts are committed, and those paths are
                    // protected meanwhile.
                    confirmAction(Component.literal("删除模型？"), Component.literal("保存时删除模型整个目录和对应专属动画目录，保留公共动画。")) {
                        runCatching {
                            val model = requireNotNull(ModelIndex.parse(target.assetId))
                            val paths = LocalResourcePackRuntimeBridge.modelDeletionPaths(target.packId, model)
                            assetDrafts.stageDelete(target.packId, DbeWorkspaceTreeItemKind.MODEL, target.assetId, commit = { LocalResourcePackRuntimeBridge.deleteModel(target.packId, model, paths) }, protectedPaths = paths)
                            refreshAfterAssetDraft()
                        }.getOrElse { showPackMutationFailure(it) }
                    }
                }
                // The rename dialog starts from the projected display name and the last path
                // segment of the asset id.
                action == "rename_npc" || action == "rename_tree" || action == "rename_graph" || action == "rename_package" ->
                    renameAction(Component.translatable("screen.dbe_npc.workspace.common.rename"), projectedAssetName(target), target.assetId.substringAfterLast('/')) { name, id ->
                        stageRenameResult(target, name, id)
                    }
                // Any other action is handed to the player editor once the matching asset is open there.
                else -> requestActiveContextChange {
                    // Only state trees, blueprints and folders can be handed over; other kinds
                    // return from the guarded block without switching.
                    setSelectedPack(target.packId)
                    activePane = DbeWorkspacePane.PLAYER
                    when (target.kind) {
                        DbeWorkspaceTreeItemKind.STATE_TREE -> playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                        DbeWorkspaceTreeItemKind.FOLDER -> playerOwner.openStateTreePackageFromPack(target.packId, target.assetId)
                        else -> return@requestActiveContextChange
                    }
                    if (playerSnapshot == null) requestPlayerSnapshot()
                    playerOwner.runAction(action); refresh(view)
                }
            }
        }

        override fun copyPackNode(nodeId: String) {
            val target = packTreeTargets[nodeId] ?: resolvePackTreeTarget(nodeId) ?: return
            // Only assets that live on a storage board can be copied.
            if (boardForTarget(target) == null) return
            copyPackAssetToClipboard(target.packId, target.kind, target.assetId, target.boardId)
        }

        // Clipboard entries are stored without a tree node id.
        internal fun copyPackAssetToClipboard(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, boardId: String) {
            // A blank asset id is ignored, so the clipboard keeps its previous entry.
            if (assetId.isBlank()) return
            workspaceClipboard = PackTreeTarget(packId, kind, assetId, "", boardId)
            showStatus(Component.translatable("screen.dbe_npc.workspace.common.copied"))
        }

        override fun selectedPackNodeForClipboard(): String = selectedPackNodeId.orEmpty()

        /**
         * The pack of the selected row, falling back to selectedPackId when no row is selected or
         * the row cannot be resolved.
         */
        private fun selectedTreePackId(): String? = selectedPackNodeId?.let { sectionTarget(it)?.first ?: (packTreeTargets[it] ?: resolvePackTreeTarget(it))?.packId } ?: selectedPackId

        override fun selectedTreeActions(): List<DbeWorkspaceContextAction> = selectedPackNodeId?.let { id -> sectionTarget(id)?.let { (packId, typeId) -> packSectionContextActions(packId, typeId) } ?: (packTreeTargets[id] ?: resolvePackTreeTarget(id))?.let(::packNodeContextActions) }.orEmpty()

        override fun pastePackNode(nodeId: String) {
            val source = workspaceClipboard ?: return showStatus(Component.translatable("screen.dbe_npc.workspace.common.copy_first"))
            val section = sectionTarget(nodeId)
            // Pasting on a section builds a target with a blank asset id and the section's board
            // id; other rows must be visible targets.
            val target = packTreeTargets[nodeId] ?: section?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", nodeId, typeId) } ?: return
            if (!isTransferDestination(source, target, section != null)) return
            prepareCrossPackTransfer(source, target, copy = true)
        }

        override fun movePackNode(sourceNodeId: String, targetNodeId: String) {
            val source = packTreeTargets[sourceNodeId] ?: resolvePackTreeTarget(sourceNodeId) ?: return
            val target = packTreeTargets[targetNodeId] ?: resolvePackTreeTarget(targetNodeId) ?: sectionTarget(targetNodeId)?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", targetNodeId, typeId) } ?: return
            // A move between packs becomes a cross-pack transfer when the destination accepts it;
            // within one pack only the category and folder moves apply.
            if (source.packId != target.packId) {
                if (isTransferDestination(source, target, sectionTarget(targetNodeId) != null)) prepareCrossPackTransfer(source, target, copy = false)
                return
            }
            movePackNodeWithinPack(source, target)
        }

        override fun canMovePackNode(sourceNodeId: String, targetNodeId: String): Boolean {
            val source = packTreeTargets[sourceNodeId] ?: resolvePackTreeTarget(sourceNodeId) ?: return false
            val targetSection = sectionTarget(targetNodeId)
            val target = packTreeTargets[targetNodeId] ?: resolvePackTreeTarget(targetNodeId) ?: targetSection?.let { (packId, typeId) -> PackTreeTarget(packId, source.kind, "", targetNodeId, typeId) } ?: return false
            val board = boardForTarget(source) ?: return false
            // The board is compared by reference, so sources and destinations must map to the same
            // LocalStorageBoard.
            if (board !== boardForTarget(target)) return false
            if (source.packId != target.packId) return isTransferDestination(source, target, targetSection != null)
            // Within a pack, only actions into categories and state trees into folders can be
            // dropped.
            return source.kind == DbeWorkspaceTreeItemKind.ACTION && target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY ||
                source.kind == DbeWorkspaceTreeItemKind.STATE_TREE && target.kind == DbeWorkspaceTreeItemKind.FOLDER
        }

        /**
         * Any section accepts a drop; other rows accept only the pairs that are also valid within
         * a pack.
         */
        private fun isTransferDestination(source: PackTreeTarget, target: PackTreeTarget, targetSection: Boolean): Boolean = targetSection ||
            source.kind == DbeWorkspaceTreeItemKind.ACTION && target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY ||
            source.kind == DbeWorkspaceTreeItemKind.STATE_TREE && target.kind == DbeWorkspaceTreeItemKind.FOLDER

        private fun movePackNodeWithinPack(source: PackTreeTarget, target: PackTreeTarget) {
            when {
                source.kind == DbeWorkspaceTreeItemKind.ACTION &&
                    target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> {
                    // "uncategorized" stands for the empty category id in the payload.
                    val categoryId = target.assetId.takeUnless { it == "uncategorized" }.orEmpty()
                    val actionPath = source.assetId.substringAfterLast('/')
                    // Example: source "melee/slash" into category "combat" gives "combat/slash";
                    // into "uncategorized" it gives "slash".
                    val destination = listOfNotNull(categoryId.takeIf(String::isNotBlank), actionPath).joinToString("/")
                    prepareAssetMove(source, target, destination) { choice ->
                        C2SMoveActionAssetPayload(source.assetId, categoryId, choice, source.packId)
                    }
                }
                source.kind == DbeWorkspaceTreeItemKind.STATE_TREE &&
                    target.kind == DbeWorkspaceTreeItemKind.FOLDER -> {
                    // A source id that does not parse as a ResourceLocation cancels the move
                    // without a message.
                    val id = ResourceLocation.tryParse(source.assetId) ?: return
                    // Example: "ns:state_trees/a/tree1" dropped on folder "b" becomes
                    // "ns:state_trees/b/" plus the local tree id, and keeps the namespace.
                    val destination = ResourceLocation.fromNamespaceAndPath(
                        id.namespace,
                        "state_trees/${target.assetId}/${StateTreeIdRules.treeLocalId(id)}",
                    ).toString()
                    prepareAssetMove(source, target, destination) { choice ->
                        C2SMoveStateTreeDocumentPayload(source.assetId, target.assetId, choice, source.packId)
                    }
                }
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
            // Transfers never cross boards, so an action cannot land in the state tree board.
            if (board != boardForTarget(target)) return
            // The destination is computed as for an in-pack move and then turned into a
            // destination asset id for the target pack by LocalPackAssetIdentity.assetId.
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
            // Ids of the same kind already on the target board, including staged drafts, because
            // packs is the projected list.
            val existingIds = packs.firstOrNull { it.id() == target.packId }
                ?.boards()
                ?.firstOrNull { it.id() == boardId(board) }
                ?.assets()
                ?.flatMap(::flattenPackTree)
                ?.filter { it.kind() == source.kind }
                ?.map(DbeWorkspaceTreeItem::assetId)
                ?.toSet() ?: emptySet()
            // Files on disk count too, so an asset hidden by a staged delete still counts as a
            // conflict.
            val targetExists = requestedDestination in existingIds ||
                LocalPackAssetTransfer.exists(board, target.packId, requestedDestination)
            val effectiveExisting = existingIds + if (targetExists) setOf(requestedDestination) else emptySet()
            fun stage(choice: LocalAssetMoveConflictChoice) {
                continueCrossPackTransfer(source, requestedDestination, effectiveExisting, copy, board, target, choice)
            }
            // A copy onto an existing id is renamed without asking; a move asks the user; with no
            // conflict the transfer is staged straight away.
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
         * An explicit board id takes priority; targets without one fall back to their kind.
         */
        private fun boardForTarget(target: PackTreeTarget): LocalStorageBoard? =
            target.boardId.takeIf(String::isNotBlank)?.let(::boardForId) ?: boardForKind(target.kind)

        /**
         * Maps the board ids used in tree node paths to storage boards; unknown ids give null,
         * which disables copy and transfer.
         */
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
         * Inverse of boardForId for the four boards whose ids differ from their enum names; the
         * rest use the lowercased enum name.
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
            // Dropping an asset where it already is does nothing.
            if (source.assetId == requestedDestination) return
            // Unlike the cross-pack check, this gathers ids of the source kind from every board of
            // the pack.
            val existingIds = packs.firstOrNull { it.id() == source.packId }
                ?.boards()
                ?.flatMap { it.assets() }
                ?.flatMap(::flattenPackTree)
                ?.filter { it.kind() == source.kind }
                ?.map(DbeWorkspaceTreeItem::assetId)
                ?.toSet().orEmpty()
            fun stage(choice: LocalAssetMoveConflictChoice) =
                stageAssetMove(source, requestedDestination, existingIds, target, payload, choice)
            // Only a taken destination prompts; otherwise the move is staged with SKIP.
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

        private fun flattenPackTree(item: DbeWorkspaceTreeItem): List<DbeWorkspaceTreeItem> =
            listOf(item) + item.children().flatMap(::flattenPackTree)

        private fun resolvePackTreeTarget(nodeId: String): PackTreeTarget? {
            // Walks the tree depth-first and returns the item whose node path equals the requested one.
            fun find(requested: String, items: List<DbeWorkspaceTreeItem>, parent: String): Pair<DbeWorkspaceTreeItem, String>? {
                // The path is rebuilt from entry ids one level at a time and compared as a whole
                // string, so nothing is guessed from partial matches.
                for (entry in items) {
                    val current = "$parent/${entry.id}"
                    if (current == requested) return entry to current
                    find(requested, entry.children, current)?.let { return it }
                }
                return null
            }

            // Example: "node:p/state_tree/grp/tree1" splits into p, state_tree, grp, tree1; fewer
            // than three parts cannot name an item inside a board.
            val parts = nodeId.removePrefix("node:").split('/')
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
            // Folders can carry a blank asset id; they then take their path relative to the board,
            // so "p/state_tree/grp" gives "grp".
            val assetId = resolved.first.assetId.ifBlank {
                resolved.second.removePrefix("$packId/$boardId/")
            }
            return PackTreeTarget(packId, resolved.first.kind, assetId, resolved.second, boardId)
        }

        private fun directStateTreePackageTarget(nodeId: String, action: String): PackTreeTarget? {
            if (action != "create_tree" || !nodeId.startsWith("node:")) return null
            val parts = nodeId.removePrefix("node:").split('/')
            // Accepts only a top-level package under the state_tree board, such as
            // "node:p/state_tree/grp".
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
            // The default animated player model gets no context actions at all.
            if (target.assetId == ModelDefaultHumanoid.animatedPlayerIndex.toString()) return emptyList()
            val base = dbeWorkspaceAssetContextActions(target.kind)
            if (target.kind == DbeWorkspaceTreeItemKind.PACK) {
                val loaded = LocalPackAccess.isLoaded(target.packId) && !assetDrafts.isPendingUnloadPack(target.packId)
                val visible = base.map { action ->
                    if (action.id == "open_pack_folder") action.copy(
                        label = Component.translatable(if (loaded) "screen.dbe_npc.workspace.pack.open_folder" else "screen.dbe_npc.workspace.pack.open_archive_folder"),
                        enabled = officialPackDirectory(target.packId) != null,
                    )
                    else action
                }
                // An unloaded pack offers load, enabled only when its archive file exists and no
                // created-pack or unload draft is pending, plus delete and the folder action.
                if (!loaded) return listOf(
                    DbeWorkspaceContextAction(
                        "load_pack",
                        Component.translatable("screen.dbe_npc.workspace.pack.load"),
                        Files.isRegularFile(LocalPackAccess.archivePath(target.packId)) && !assetDrafts.isPendingCreatedPack(target.packId) && !assetDrafts.isPendingUnloadPack(target.packId),
                    ),
                ) + visible.filter { it.id in setOf("delete_pack", "open_pack_folder") }
                // A loaded pack offers unload and export first, followed by the base pack actions
                // with the folder action relabelled.
                return listOf(
                    DbeWorkspaceContextAction("unload_pack", Component.translatable("screen.dbe_npc.workspace.pack.unload")),
                    DbeWorkspaceContextAction("pack_pack", Component.translatable("screen.dbe_npc.workspace.pack.export")),
                ) + visible
            }
            // The uncategorized bucket is not a real asset, so paste is all it offers.
            if (target.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY && target.assetId == "uncategorized") {
                return base.filter { it.id == "paste_asset" }
            }
            // An asset whose location changes in a pending draft keeps open_graph and open_tree;
            // every other action is disabled until commit.
            return base.map { action ->
                if (assetDrafts.isPendingPhysicalLocation(target.packId, target.kind, target.assetId)) {
                    if (action.id in setOf("open_graph", "open_tree")) {
                        if (action.id == "open_asset_folder") action.copy(enabled = officialAssetDirectory(target) != null)
                        else action
                    } else action.copy(enabled = false)
                } else {
                    // The folder action is enabled only when an on-disk directory resolves for the
                    // asset.
                    if (action.id == "open_asset_folder") action.copy(enabled = officialAssetDirectory(target) != null) else action
                }
            }
        }

        private fun officialAssetDirectory(target: PackTreeTarget): Path? {
            // An asset or pack whose location is about to change has no trustworthy official path,
            // so no folder is offered.
            if (
                assetDrafts.isPendingPhysicalLocation(target.packId, DbeWorkspaceTreeItemKind.PACK, target.packId) ||
                assetDrafts.isPendingPhysicalLocation(target.packId, target.kind, target.assetId)
            ) return null
            // Lookup errors become null, so a broken asset id just disables the folder action.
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
            // Asset files resolve to their parent directory; a path that is not an existing
            // directory in the end gives null.
            val directory = if (Files.isDirectory(path)) path else path.parent
            return directory?.takeIf(Files::isDirectory)
        }

        private fun officialPackDirectory(packId: String): Path? {
            if (assetDrafts.isPendingPhysicalLocation(packId, DbeWorkspaceTreeItemKind.PACK, packId)) return null
            return when {
                // A loaded pack opens "<pack root>/files"; an unloaded pack, or one pending
                // unload, opens the directory holding its archive.
                LocalPackAccess.isLoaded(packId) && !assetDrafts.isPendingUnloadPack(packId) -> LocalPackRoots.packRoot(packId).resolve("files").takeIf(Files::isDirectory)
                else -> LocalPackAccess.archivePath(packId).takeIf(Files::isRegularFile)?.parent?.takeIf(Files::isDirectory)
            }
        }

        private fun sectionFolder(packId: String, boardId: String): Path? =
            if (
                LocalPackAccess.isLoaded(packId) &&
                boardForId(boardId) != null &&
                !assetDrafts.isPendingPhysicalLocation(packId, DbeWorkspaceTreeItemKind.PACK, packId)
            ) {
                // Resolves to "<pack root>/files/<board id>" when that directory exists, for
                // loaded packs with a known board.
                LocalPackRoots.packRoot(packId).resolve("files").resolve(boardId).takeIf(Files::isDirectory)
            } else null

        private fun openOfficialFolder(folder: Path?) {
            // A missing folder also reloads packs and the tree, since the tree probably no longer
            // matches the disk.
            if (folder == null || !Files.isDirectory(folder)) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.open_folder.failed", "目录不存在"))
                reloadPacks()
                refresh(view)
                return
            }
            // The OS file browser is opened through Minecraft's platform helper; failures are
            // reported with the exception message or class name.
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
            // Example: "section:p:state_tree" gives ("p", "state_tree"), while "section::x" and
            // "section:p:" give null.
            if (separator <= 0 || separator == payload.lastIndex) return null
            return payload.substring(0, separator) to payload.substring(separator + 1)
        }

        private fun packSectionContextActions(packId: String, boardId: String): List<DbeWorkspaceContextAction> {
            // Create actions exist only for the state tree, animation blueprint and npc boards;
            // every known board offers paste, and unknown boards start with nothing.
            val actions = when (boardId) {
                "state_tree" -> listOf(
                    createContextAction("create_state_tree_group", "state_tree_group"),
                    createContextAction("create_state_tree", "state_tree"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "animation_blueprint" -> listOf(
                    createContextAction("create_animation_graph", "animation_graph"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "npc" -> listOf(
                    createContextAction("create_npc", "npc"),
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                "actions" -> listOf(
                    DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste"))
                )
                else -> if (boardForId(boardId) != null) {
                    listOf(DbeWorkspaceContextAction("paste_asset", Component.translatable("screen.dbe_npc.workspace.common.paste")))
                } else {
                    emptyList()
                }
            }.toMutableList()
            val folder = sectionFolder(packId, boardId)
            // The folder action is always listed but enabled only when the section directory
            // exists.
            actions += DbeWorkspaceContextAction(
                "open_section_folder",
                Component.translatable("screen.dbe_npc.workspace.common.open_folder"),
                folder != null
            )
            // The resources section also offers its "animations" subfolder, listed only when that
            // directory exists.
            val animationFolder = if (boardId == "resources") {
                folder?.resolve("animations")
                    ?.takeIf(Files::isDirectory)
                    ?.let { listOf(DbeWorkspaceContextAction("open_animations_folder", Component.translatable("screen.dbe_npc.workspace.common.open_animations_folder"))) }
                    .orEmpty()
            } else {
                emptyList()
            }
            actions += animationFolder
            return actions
        }

        private fun runPackSectionContextAction(packId: String, boardId: String, action: String) {
            // Selects the section's pack before running the action, so anything created lands in
            // that pack.
            setSelectedPack(packId)
            when (action) {
                "paste_asset" -> workspaceClipboard?.let { pastePackNode("section:$packId:$boardId") }
                "create_state_tree_group" -> requestNewAssetName("state_tree_group") { name, sourceId -> createStateTreePackage(packId, name, sourceId) }
                "create_state_tree" -> requestNewAssetName("state_tree") { name, sourceId -> createStateTree(packId, name, sourceId) }
                "create_animation_graph" -> requestNewAssetName("animation_graph") { name, sourceId -> createAnimationGraph(packId, name, sourceId) }
                "create_npc" -> {
                    // Switches to the NPC pane before running the session's create action, so its
                    // draft dialog opens on a mounted pane.
                    activePane = DbeWorkspacePane.NPC
                    refresh(view)
                    npcOwner.runAction("create")
                }
                "open_section_folder" -> openOfficialFolder(sectionFolder(packId, boardId))
                "open_animations_folder" -> openOfficialFolder(sectionFolder(packId, boardId)?.resolve("animations"))
            }
        }

        private fun requestNewAssetName(kind: String, submit: (String, String) -> Unit) {
            // The dialog starts with an empty name and id; submitNewAssetName validates the input
            // before the create callback runs.
            renameAction(Component.translatable("screen.dbe_npc.workspace.create.$kind"), "", "") { name, sourceId -> submitNewAssetName(submit, name, sourceId) }
        }

        internal fun tick() {
            val revision = importReloadRevision
            if (revision != null) {
                // The import reload is done once the client resource revision passes the one
                // captured after writing; previews are rebuilt so new models and animations
                // appear.
                if (PackReloadHooks.clientRevision > revision) {
                    importReloadRevision = null
                    reloadPacks()
                    updateNpcModelPreview()
                    updatePlayerModelPreview()
                    showStatus(Component.literal("文件已导入，模型与动画已刷新"))
                } else if (System.nanoTime() - importReloadStartedAt > 30_000_000_000L) {
                    importReloadRevision = null
                    reloadPacks()
                    showPackMutationFailure(IllegalStateException("文件已写入，但等待客户端资源刷新超时；请检查日志后刷新"))
                }
            }
            if (refreshAfterNpcSaveStartedAt != 0L) {
                val elapsed = System.nanoTime() - refreshAfterNpcSaveStartedAt
                // An unanswered NPC save unblocks the workspace after SAVE_ACK_TIMEOUT_NANOS; the
                // session keeps its unsaved input.
                if (elapsed > SAVE_ACK_TIMEOUT_NANOS) {
                    refreshAfterNpcSaveStartedAt = 0L
                    pendingNpcRequestId = 0L
                    pendingNpcTemplateAction = ""
                    val error = Component.literal("等待服务器保存 NPC 超时，未提交输入已保留")
                    npcOwner.acceptSaveFailure(error)
                    showStatus(error)
                }
            }
            // A commit with no ack after 30 seconds is failed: the trace ends with failure, the
            // sent payloads are restored into the draft queue, and the failure callback runs.
            if (pendingAssetCommitRequestId != 0L && System.nanoTime() - pendingAssetCommitStartedAt > SAVE_ACK_TIMEOUT_NANOS) {
                LocalSaveTrace.end("server_ack", "request=$pendingAssetCommitRequestId pack=$selectedPackId timeout=true", pendingAssetCommitTrace, false)
                pendingAssetCommitTrace = 0L
                pendingAssetCommitRequestId = 0L
                pendingAssetCommitStartedAt = 0L
                val failure = pendingAssetCommitFailure
                pendingAssetCommitAction = null
                pendingAssetCommitFailure = null
                pendingAssetCommitError = null
                assetDrafts.restoreSentPayloads()
                assetCommitFailed(IllegalStateException("等待服务器完成资产操作超时"), failure)
            }
            // Equipment slots are read again from the live entity each tick while the NPC pane is
            // shown, so changes made elsewhere appear.
            if (activePane == DbeWorkspacePane.NPC) updateNpcEquipmentPreview()
            // getAndSet clears the flag in the same step, so a storage refresh arriving during the
            // reload is kept for the next tick.
            if (packTreeDirty.getAndSet(false)) {
                reloadPacks()
            }
            val packTask = packLoad ?: return
            if (!packTask.isDone) return
            packLoad = null
            if (packReloadRequested) {
                reloadPacks()
                return
            }
            runCatching { packTask.join() }
                .onSuccess {
                    applyPacks(it)
                    if (catalogStatus) updateReadyStatus()
                    refresh(view)
                }
                .onFailure { error -> showPackMutationFailure(error.cause ?: error) }
        }

        internal val isPackLoading: Boolean
            get() = isAssetCommitPending || packLoad != null || packTreeDirty.get() || packOperation != null

        internal fun isPackNodePresentForTest(nodeId: String): Boolean = resolvePackTreeTarget(nodeId) != null

        internal fun isPackNodeVisibleForTest(nodeId: String): Boolean = nodeId in packTreeTargets

        internal fun isPackNodeExpandedForTest(nodeId: String): Boolean = nodeId in expandedPackNodes

        internal fun hasWorkspaceClipboardForTest(): Boolean = workspaceClipboard != null

        override fun closeWorkspace() = closeAction()

        internal val isAssetCommitPending: Boolean
            get() = assetCommitInProgress || packOperation != null || refreshAfterNpcSaveStartedAt != 0L || importReloadRevision != null

        internal fun importFilesAt(files: List<Path>, x: Float, y: Float) {
            // Busy workspaces and empty drops do nothing.
            if (isPackLoading || files.isEmpty()) return
            val node = view.navigationView.nodeAt(x, y)
            // Only the resources section row or a model row accepts a drop; section ids are not in
            // packTreeTargets, so a section drop has no model.
            val section = node?.let { sectionTarget(it) }?.takeIf { it.second == "resources" }
            val target = node?.let { packTreeTargets[it] }?.takeIf { it.kind == DbeWorkspaceTreeItemKind.MODEL }
            val pack = section?.first ?: run {
                if (target == null) {
                    showStatus(Component.literal("请拖到“模型”分类或具体模型"))
                    return
                }
                target.packId
            }
            // Import writes into the pack's files directory, so the pack must be loaded.
            if (!LocalPackAccess.isLoaded(pack)) {
                showStatus(Component.literal("请先加载目标资产包"))
                return
            }
            // The import reloads pack resources, so any unsaved draft or NPC or player edit blocks
            // it; the user must save or discard first.
            if (assetDrafts.hasPendingChanges(pack) || npcOwner.isDirty || npcOwner.isSavePending || playerOwner.isDirty()) {
                showStatus(Component.literal("有未保存修改，请先点击刷新保存或放弃修改，再拖入文件"))
                return
            }
            val model = target?.assetId?.let { ModelIndex.parse(it) }
            // files is non-empty here, so the check is not vacuously true for an empty drop.
            val animationOnly = files.all { AnimationAssetNaming.isAnimationFile(it.fileName.toString()) }
            // Animation files without a target model may be written as the pack's shared animations
            if (model == null && animationOnly) {
                // Cancelling the confirmation imports nothing; the user can drop the files on a
                // model instead.
                confirmAction(
                    Component.literal("是否作为公共动画？"),
                    Component.literal("确认后写入此包的 animation/public，供同包所有模型选择。取消后可拖到具体模型。")
                ) {
                    prepareResourceImport(pack, files, null, true)
                }
            } else {
                // Files other than animations, or a drop on a model row, are imported as plain
                // resources without the shared animation folder.
                prepareResourceImport(pack, files, model, false)
            }
        }

        private fun prepareResourceImport(
            packId: String,
            files: List<Path>,
            model: ModelIndex?,
            allowPublicAnimation: Boolean
        ) {
            // A second check, because the confirmation dialog may resolve after other work
            // started.
            if (isPackLoading) return
            showStatus(Component.literal("正在检查拖入文件…"))
            // Planning reads the dropped files on the common pool and does not write anything.
            val planning = CompletableFuture.supplyAsync { LocalResourceImport.plan(packId, files, model, allowPublicAnimation) }
            // packOperation stays non-null while the plan runs, so isPackLoading blocks a second
            // import until finishResourceImportPlan clears it.
            packOperation = planning.thenApply { }
            // Both outcomes are handled on the planning future itself, because the thenApply stage
            // passes on a failure without running.
            planning.whenComplete { plan, error -> finishResourceImportPlan(plan, error) }
        }

        /**
         * 将完整导入方案写回本地资源包并重载运行资源。
         *
         * 写入在后台线程执行，包重载提交到服务端线程完成。
         */
        private fun commitResourceImport(plan: LocalResourceImport.Plan, replace: Boolean) {
            // Checked again because the replacement confirmation may arrive after other work
            // started.
            if (isAssetCommitPending || packOperation != null) return
            if (assetDrafts.hasPendingChanges(plan.packId) || npcOwner.isDirty || playerOwner.isDirty()) {
                showStatus(Component.literal("存在未保存修改，请先保存后重新拖入"))
                return
            }
            // Null when no integrated server runs; the server reload is then skipped and
            // finishResourceImport reloads local packs on the client.
            val server = ServerLifecycleHooks.getCurrentServer()
            // Holds the revision taken on the worker right after writing; the import wait in tick
            // compares the later revision against it.
            var revisionOnClient = PackReloadHooks.clientRevision
            var filesWritten = false
            val operation = CompletableFuture.supplyAsync {
                LocalResourceImport.commit(plan, replace)
                filesWritten = true
                // 写入后的客户端资源版本。
                revisionOnClient = PackReloadHooks.clientRevision
                // The worker blocks on get until the server thread finishes reloading packages, so
                // failures there surface as the operation's error.
                server?.submit {
                    check(LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_resource_import"))
                    true
                }?.get()
                Unit
            }
            packOperation = operation
            showStatus(Component.literal("正在写入并刷新整批资源…"))
            operation.whenComplete { _, error ->
                // The completion handler runs on a worker thread, so all state, status and view
                // updates are posted to the client thread.
                Minecraft.getInstance().execute {
                    packOperation = null
                    // Decides whether the tree must be re-read after a failure: true when files
                    // were written, the revision moved, or the plan's pack is listed.
                    val reloadable = filesWritten ||
                        PackReloadHooks.clientRevision != revisionOnClient ||
                        packs.any { isSamePackReference(it, plan.packId) }
                    if (error != null && reloadable) {
                        // On failure the projection and the pack list are rebuilt before the
                        // message, so the tree shows whatever actually reached disk.
                        projectCurrentPacks()
                        reloadPacks()
                    }
                    if (error != null) {
                        if (reloadable) updateReadyStatus()
                        showPackMutationFailure(error)
                    } else {
                        // Passes the captured revision on, so tick can wait for the client
                        // resource reload that follows this import.
                        finishResourceImport(filesWritten, server, revisionOnClient, plan, null)
                        refresh(view)
                    }
                }
            }
        }

        internal fun commitWorkspaceAssetMutations(onFailure: () -> Unit = {}, onSuccess: () -> Unit) {
            // A commit while another is pending is refused, and the failure callback runs so the
            // caller can restore its state.
            if (isAssetCommitPending || packOperation != null) {
                // 上一批提交尚未完成。
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                onFailure()
                return
            }
            assetCommitInProgress = true
            var sentPayload = false
            val result = runCatching {
                LocalSaveTrace.measure("client_submit", "pack=$selectedPackId") {
                    // Pack unloads are deferred here and run by finishAssetCommit on a worker,
                    // after the payloads have been drained.
                    assetDrafts.commitAndDrain({ payload ->
                        PacketDistributor.sendToServer(payload)
                        sentPayload = true
                    }, deferUnloads = true)
                }
            }
            // 已发出载荷时，需等待服务器确认后再收尾。
            if (sentPayload) {
                // The success callback is kept only if the local commit did not throw; the ack
                // handler treats a null action as a failure.
                pendingAssetCommitAction = onSuccess.takeIf { result.isSuccess }
                pendingAssetCommitFailure = onFailure
                pendingAssetCommitError = result.exceptionOrNull()?.message
                // Sent after the draft payloads, the snapshot request doubles as the commit ack:
                // acceptPlayerSnapshot matches its reply by this id.
                pendingAssetCommitRequestId = REQUEST_IDS.incrementAndGet()
                pendingAssetCommitStartedAt = System.nanoTime()
                pendingAssetCommitTrace = LocalSaveTrace.begin(
                    "server_ack",
                    "request=$pendingAssetCommitRequestId pack=$selectedPackId",
                )
                // If even the ack request cannot be sent, all ack state is cleared at once and the
                // drafts are restored, so the workspace does not wait out the timeout.
                runCatching {
                    PacketDistributor.sendToServer(
                        C2SRequestPlayerWorkspaceSnapshotPayload(
                            pendingAssetCommitRequestId,
                            selectedPackId ?: "default",
                        )
                    )
                }.onFailure {
                    LocalSaveTrace.end(
                        "server_ack",
                        "request=$pendingAssetCommitRequestId sendFailed=true",
                        pendingAssetCommitTrace,
                        success = false,
                    )
                    pendingAssetCommitTrace = 0L
                    pendingAssetCommitRequestId = 0L
                    pendingAssetCommitStartedAt = 0L
                    pendingAssetCommitAction = null
                    pendingAssetCommitFailure = null
                    pendingAssetCommitError = null
                    assetDrafts.restoreSentPayloads()
                    assetCommitFailed(it, onFailure)
                }
                showStatus(Component.translatable("screen.dbe_npc.workspace.common.saving"))
                return
            }
            // With nothing sent, a local failure is reported directly and no ack is awaited.
            result.exceptionOrNull()?.let {
                assetCommitFailed(it, onFailure)
                return
            }
            // A commit that sent nothing finishes synchronously.
            finishAssetCommit(onSuccess, onFailure)
        }

        private fun finishAssetCommit(onSuccess: () -> Unit, onFailure: () -> Unit) {
            // With no deferred unloads the commit ends on the calling thread and the success
            // callback runs inside a save trace.
            if (!assetDrafts.hasPendingUnloads()) {
                assetCommitInProgress = false
                reloadPacks()
                LocalSaveTrace.measure("after_commit", "pack=$selectedPackId", onSuccess)
                return
            }
            val server = ServerLifecycleHooks.getCurrentServer()
            // Deferred unloads run on a worker, then the server reload is awaited; the commit flag
            // stays set until both finish.
            val operation = CompletableFuture.supplyAsync {
                LocalSaveTrace.measure("unload_packs", "pack=$selectedPackId") {
                    assetDrafts.finishPendingUnloads()
                }
                server?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_unload") }?.get()
                Unit
            }
            packOperation = operation
            operation.whenComplete { _, error ->
                Minecraft.getInstance().execute {
                    packOperation = null
                    if (error != null) assetCommitFailed(error, onFailure)
                    else {
                        assetCommitInProgress = false
                        reloadPacks()
                        onSuccess()
                    }
                }
            }
        }

        private fun assetCommitFailed(error: Throwable, onFailure: (() -> Unit)?) {
            // Failure clears the commit flag and rebuilds the projection, so the tree shows the
            // drafts that remain.
            assetCommitInProgress = false
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showPackMutationFailure(error)
            onFailure?.invoke()
        }

        /** 撤销最近一次未提交资产改动；返回是否实际改变了草稿队列。 */
        internal fun undoLastWorkspaceAssetMutation(): Boolean {
            // Undo is refused during a commit, because the sent payloads are still in flight.
            if (assetCommitInProgress) return false
            // An exception from the draft queue is reported and counts as no change, so Ctrl+Z
            // falls through.
            val changed = runCatching { assetDrafts.undoLast() }.getOrElse {
                showPackMutationFailure(it)
                return false
            }
            if (!changed) return false
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_undone"))
            return true
        }

        /** 暂存资产重命名；新名称须在包内可用。 */
        internal fun stageAssetRename(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, displayName: String, payload: CustomPacketPayload) {
            runCatching {
                // The new display name must be free in the pack before the rename is staged; the
                // current asset id is passed so the asset does not clash with itself.
                assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), packId, kind, displayName, assetId)
                assetDrafts.stageRename(packId, kind, assetId, displayName, payload)
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        /** 返回目标资产在当前包树中的显示名；找不到时取资产 id 的末段。 */
        private fun projectedAssetName(target: PackTreeTarget): String {
            // Falls back to the last path segment of the asset id when the pack, board or item is
            // missing; folders match by their node id.
            val pack = packs.firstOrNull { it.id() == target.packId } ?: return target.assetId.substringAfterLast('/')
            val board = pack.boards()?.firstOrNull { it.id() == target.boardId }
                ?: return target.assetId.substringAfterLast('/')
            val item = board.assets().flatMap { flattenPackTree(it) }.firstOrNull {
                it.kind() == target.kind && (
                    it.assetId() == target.assetId ||
                        target.kind == DbeWorkspaceTreeItemKind.FOLDER && it.id() == target.assetId
                )
            }
            return item?.label() ?: target.assetId.substringAfterLast('/')
        }

        private fun stageWorkspaceAssetRename(target: PackTreeTarget, requestedName: String, requestedId: String): Result<Unit> = runCatching {
            // Only NPCs, state trees, animation blueprints and state tree packages can change
            // identity; other kinds fail with an error.
            val wireKind = when (target.kind) {
                DbeWorkspaceTreeItemKind.NPC -> LocalPackAssetRename.Kind.NPC
                DbeWorkspaceTreeItemKind.STATE_TREE -> LocalPackAssetRename.Kind.STATE_TREE
                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> LocalPackAssetRename.Kind.ANIMATION_GRAPH
                DbeWorkspaceTreeItemKind.FOLDER -> LocalPackAssetRename.Kind.STATE_TREE_PACKAGE
                else -> error("该资产不支持修改 ID")
            }
            val displayName = requestedName
            require(displayName.isNotBlank()) { "名字不能为空" }
            require(LocalPackAccess.isLoaded(target.packId)) { "请先加载资产包" }
            val localId = requestedId
            // An id equal to the current last path segment keeps the full asset id unchanged; any
            // other id is turned into a new full id by LocalPackAssetRename.targetId.
            val targetId = if (localId == target.assetId.substringAfterLast('/')) target.assetId else LocalPackAssetRename.targetId(wireKind, target.assetId, localId)
            // When neither name nor id changed, nothing is staged.
            if (displayName != projectedAssetName(target) || targetId != target.assetId) {
                if (displayName != projectedAssetName(target)) assetDrafts.requireAvailableAssetName(DbeWorkspacePackLoader.read(), target.packId, target.kind, requestedName, target.assetId)
                val board = packs.firstOrNull { it.id() == target.packId }?.boards()?.firstOrNull { it.id() == target.boardId }
                // A new id already used by an item of the same kind on that board is rejected
                // before staging.
                if (targetId != target.assetId && board?.assets()?.flatMap(::flattenPackTree)?.any { it.kind() == target.kind && (it.assetId() == targetId || target.kind == DbeWorkspaceTreeItemKind.FOLDER && it.id() == targetId) } == true) throw IllegalArgumentException("ID 已存在：$requestedId")
                val request = C2SRenameWorkspaceAssetPayload(target.packId, wireKind.name, target.assetId, targetId, displayName, REQUEST_IDS.incrementAndGet())
                assetDrafts.stageIdentityRename(target.packId, target.kind, target.assetId, targetId, displayName, request)
                // The selection follows the renamed row: node "p/state_tree/pkg/old" renamed to
                // "new" becomes "node:p/state_tree/pkg/new".
                if (targetId != target.assetId) selectedPackNodeId = "node:" + target.nodeId.substringBeforeLast('/') + "/" + requestedId
                refreshAfterAssetDraft()
            }
        }

        /** The packs as loaded from disk become the base that the staged drafts are laid over. */
        private fun applyPacks(loaded: List<DbeWorkspacePackInfo>) {
            // Every disk load goes through here, so the projection is always based on the latest
            // base list.
            basePacks = loaded
            projectCurrentPacks()
        }

        /** The shown pack list is the base list with the staged drafts projected onto it. */
        private fun projectCurrentPacks() {
            packs = assetDrafts.project(basePacks)
        }

        private fun isSamePackReference(pack: DbeWorkspacePackInfo, packId: String): Boolean = pack.id() == packId

        internal fun stageAssetDelete(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String, request: CustomPacketPayload) {
            // The delete payload is staged and goes out only when the drafts are committed.
            assetDrafts.stageDelete(packId, kind, assetId, request)
            refreshAfterAssetDraft()
        }

        internal fun refreshAfterAssetDraft() {
            // Projection, pack list, status and view are rebuilt in order, so the tree shows the
            // staged change at once.
            projectCurrentPacks()
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
        }

        override fun runPackAction(action: String) {
            // Pack actions are refused while a pack operation or commit is pending.
            if (packOperation != null || isAssetCommitPending) return
            val packTargetId = selectedTreePackId()
            // Actions other than create act on the pack of the selected row; a different pack is
            // selected first through the guard, and the action is then run again.
            if (action != "create" && packTargetId != selectedPackId) {
                requestActiveContextChange {
                    setSelectedPack(packTargetId)
                    runPackAction(action)
                }
                return
            }
            // A pack that is only a staged draft or is staged for unload cannot be loaded until
            // the drafts are committed.
            if (action == "load" && packTargetId != null && (assetDrafts.isPendingCreatedPack(packTargetId) || assetDrafts.isPendingUnloadPack(packTargetId))) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.player.status.asset_change_staged"))
                return
            }
            // Copy, rename, export and unload need the target pack loaded.
            if (action in setOf("copy", "rename", "export", "unload") && (packTargetId == null || !LocalPackAccess.isLoaded(packTargetId))) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.load_first"))
                return
            }
            // Runs the load/export work off-thread and reports the outcome when it finishes.
            fun run(targetId: String?) {
                if (targetId == null) {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                    return
                }
                // Load and unload also reload packages on the server and wait for it; export only
                // builds the archive. Every outcome is posted back to the client thread.
                val runOperation: () -> Unit = {
                    showStatus(Component.translatable("screen.dbe_npc.workspace.pack.$action" + "_pending"))
                    packOperation = CompletableFuture.supplyAsync<Unit> {
                        if (action == "load" || action == "unload") {
                            if (action == "load") LocalPackAccess.loadPack(targetId).getOrThrow() else LocalPackAccess.unloadPack(targetId).getOrThrow()
                            ServerLifecycleHooks.getCurrentServer()?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_$action") }?.get()
                        } else LocalPackAccess.pack(targetId).getOrThrow()
                    }
                    packOperation!!.whenComplete { _, failure ->
                        Minecraft.getInstance().execute {
                            if (failure != null) showStatus(Component.literal(failure.message ?: failure.toString()))
                            else {
                                when (action) {
                                    "load" -> showStatus(Component.translatable("screen.dbe_npc.workspace.pack.load_done"))
                                    "unload" -> showStatus(Component.translatable("screen.dbe_npc.workspace.pack.unload_done"))
                                }
                            }
                            packOperation = null
                            reloadPacks()
                            refresh(view)
                        }
                    }
                    refresh(view)
                }
                runOperation()
            }
            when (action) {
                "create" -> inputAction(Component.translatable("screen.dbe_npc.workspace.pack.create_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), "") { targetId ->
                    assetDrafts.stageCreatedPack(targetId)
                    // A new or copied pack is expanded and selected right away, so its draft row
                    // is visible.
                    expandedPackNodes.add(targetId)
                    setSelectedPack(targetId)
                    projectCurrentPacks()
                    reloadPacks()
                    refresh(view)
                }
                "rename" -> packTargetId?.let { source -> requestActiveContextChange { inputAction(Component.translatable("screen.dbe_npc.workspace.pack.rename_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), source) { targetId -> assetDrafts.stageRenamePack(source, targetId); expandedPackNodes.remove(source); setSelectedPack(targetId); expandedPackNodes.add(targetId); projectCurrentPacks(); reloadPacks(); refresh(view) } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "copy" -> packTargetId?.let { source -> inputAction(Component.translatable("screen.dbe_npc.workspace.pack.copy_title"), Component.translatable("screen.dbe_npc.workspace.pack.id_prompt"), "${source}_copy") { targetId -> assetDrafts.stageCreatedPack(targetId, source); expandedPackNodes.add(targetId); setSelectedPack(targetId); projectCurrentPacks(); reloadPacks(); refresh(view) } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "delete" -> packTargetId?.let { target -> requestActiveContextChange { confirmAction(Component.translatable("screen.dbe_npc.workspace.pack.delete_title"), Component.translatable("screen.dbe_npc.workspace.pack.delete_confirm", target)) { assetDrafts.stageDeletePack(target, { if (!assetDrafts.isPendingCreatedPack(target)) LocalPackAccess.deletePack(target).getOrThrow() }) { }; expandedPackNodes.remove(target); if (selectedPackId == target) { selectedPackNodeId = null; setSelectedPack(null) }; refreshAfterAssetDraft() } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "unload" -> packTargetId?.let { target -> requestActiveContextChange { confirmAction(Component.translatable("screen.dbe_npc.workspace.pack.unload_title"), Component.translatable("screen.dbe_npc.workspace.pack.unload_confirm", target)) { assetDrafts.stageUnloadPack(target) { packId -> LocalPackAccess.unloadPack(packId).getOrThrow(); ServerLifecycleHooks.getCurrentServer()?.submit { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_pack_unload") }?.get() }; expandedPackNodes.remove(target); if (selectedPackId == target) setSelectedPack(null); refreshAfterAssetDraft() } } } ?: showStatus(Component.translatable("screen.dbe_npc.workspace.pack.select_first"))
                "load_preset", "export_preset" -> {
                    val target = packTargetId
                    // Preset load and export run only for a loaded pack and then request a player
                    // snapshot to show the result.
                    if (target != null && LocalPackAccess.isLoaded(target)) requestActiveContextChange {
                        PacketDistributor.sendToServer(LoadPlayerPresetPayload(target, action == "export_preset"))
                        requestPlayerSnapshot()
                    }
                }
                "load" -> run(packTargetId)
                "export" -> run(packTargetId)
                "open_folder" -> openPackFolder()
            }
        }

        /**
         * Appends rows depth first; only expanded nodes recurse, so collapsed subtrees produce no
         * rows and no packTreeTargets entries.
         */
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
                // Leaf nodes are never marked expanded, even if their id is in expandedPackNodes.
                val expanded = hasChildren && nodeId in expandedPackNodes
                val rowId = "node:$nodeId"
                val packId = parentNodeId.substringBefore('/')
                // Folders directly under a pack's state_tree board stand for state tree packages.
                val rawStateTreePackageId = parentNodeId.takeIf {
                    it == "$packId/state_tree" && node.kind() == DbeWorkspaceTreeItemKind.FOLDER
                }?.let { node.id() }
                // Example: parent "p/state_tree/grp" gives board "state_tree", and parent
                // "p/state_tree" gives the same.
                val boardId = parentNodeId.substringAfter('/').substringBefore('/')
                // Example: node "p/state_tree/grp/tree1" gives the relative id "grp/tree1".
                val relativeNodeId = nodeId.substringAfter("$packId/$boardId/")
                // Top-level state tree packages use their own id, deeper folders their
                // board-relative path, and other nodes their asset id.
                val targetAssetId = when {
                    rawStateTreePackageId != null -> rawStateTreePackageId
                    node.kind() == DbeWorkspaceTreeItemKind.FOLDER -> relativeNodeId
                    else -> node.assetId()
                }
                val displayName = LocalPackAssetIdentity.display(node.label())
                val label = Component.literal(displayName)
                val tooltipLabel = Component.literal("$displayName\n$packId\nID: $targetAssetId")
                // Rows with a blank target id get no entry, so they cannot be opened, copied or
                // moved.
                if (targetAssetId.isNotBlank()) {
                    packTreeTargets[rowId] = PackTreeTarget(packId, node.kind(), targetAssetId, nodeId, boardId)
                }
                // A row is highlighted when its id is selected, or, with no row selected, when its
                // asset is the one the active editor shows.
                val selected = rowId == selectedPackNodeId ||
                        (selectedPackNodeId == null && isPackAssetSelected(node.kind(), targetAssetId))
                // The detail column shows the player session's detail for asset rows and a
                // recursive asset count for containers.
                rows.add(
                    DbeWorkspaceTreeRow(
                        rowId, label,
                        if (node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) {
                            playerOwner.packAssetDetail(node.kind(), node.assetId())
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
                    // Each model is re-added with no children at depth 2, directly under the
                    // section path, so the intermediate folders never show up in node ids.
                    appendPackTreeNodes(rows, listOf(
                        DbeWorkspaceTreeItem(
                            node.id(),
                            node.label(),
                            emptyList(),
                            node.kind(),
                            node.assetId(),
                        ),
                    ), parentNodeId, 2)
                    return@forEach
                }
                // Non-model nodes are only searched for models below them and add no rows
                // themselves.
                appendModelRows(rows, node.children(), "$parentNodeId/${node.id()}")
            }
        }

        private fun buildPackTree(): List<DbeWorkspaceTreeRow> {
            // A fresh map is installed before any rows are built, so targets from the previous
            // build cannot linger.
            val targets = linkedMapOf<String, PackTreeTarget>().also { packTreeTargets = it }
            val rows = mutableListOf<DbeWorkspaceTreeRow>()
            packs.forEach { pack ->
                val packExpanded = pack.id() in expandedPackNodes
                val packRowId = "pack:${pack.id()}"
                // Pack rows sit at depth 0 and can expand only when the pack is loaded; the
                // highlight follows selectedPackId when no row is selected.
                rows.add(
                    DbeWorkspaceTreeRow(
                        packRowId, Component.literal(pack.name()),
                        Component.translatable(when {
                            assetDrafts.isPendingCreatedPack(pack.id()) -> "message.dbe_npc.editor.draft"
                            LocalPackAccess.isLoaded(pack.id()) -> "screen.dbe_npc.workspace.pack.loaded"
                            else -> "screen.dbe_npc.workspace.pack.unloaded"
                        }),
                        0, LocalPackAccess.isLoaded(pack.id()), packExpanded,
                        pack.id(), selectedPackNodeId == "pack:${pack.id()}" ||
                                (selectedPackNodeId == null && pack.id() == selectedPackId),
                    ),
                )
                targets[packRowId] = PackTreeTarget(pack.id(), DbeWorkspaceTreeItemKind.PACK, pack.id(), "pack:${pack.id()}")
                if (!packExpanded) return@forEach
                // Only the npc, state tree, animation blueprint, resources and actions boards
                // appear in the tree; other boards are left out.
                pack.boards()
                    .filter { it.id() in setOf("npc", "state_tree", "animation_blueprint", "resources", "actions") }
                    .forEach sectionForEach@{ section ->
                        val sectionNodeId = "${pack.id()}/${section.id()}"
                        val sectionExpanded = sectionNodeId in expandedPackNodes
                        val sectionRowId = "section:${pack.id()}:${section.id()}"
                        // The resources section is labelled as models and counts only model items;
                        // other sections count their assets recursively.
                        rows.add(
                            DbeWorkspaceTreeRow(
                                sectionRowId,
                                if (section.id() == "resources") Component.translatable("screen.dbe_npc.workspace.board.models") else Component.literal(section.displayName()),
                                Component.translatable(
                                    "screen.dbe_npc.workspace.player.count",
                                    if (section.id() == "resources") {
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
         * Counts every non-blank asset id below the nodes except category entries.
         */
        private fun countPackAssets(nodes: List<DbeWorkspaceTreeItem>): Int =
            nodes.sumOf { node ->
                (if (node.assetId().isNotBlank() && node.kind() != DbeWorkspaceTreeItemKind.ACTION_CATEGORY) 1 else 0) +
                        countPackAssets(node.children())
            }

        private fun isPackAssetSelected(kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean = when (kind) {
            DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> activePane == DbeWorkspacePane.NPC && npcSourceKind == "template" && npcSourceId == assetId
            else -> activePane == DbeWorkspacePane.PLAYER && playerOwner.isPackAssetSelected(kind, assetId)
        }

        private fun openPackAsset(target: PackTreeTarget) {
            // Skills, actions and resource animations open in the animation editor, which reads
            // committed data, so the staged drafts are committed first.
            if (target.kind == DbeWorkspaceTreeItemKind.OTHER && target.boardId == "skills" ||
                target.kind in setOf(DbeWorkspaceTreeItemKind.ACTION, DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION)
            ) {
                commitWorkspaceAssetMutations { openPackAssetNow(target) }
            } else {
                openPackAssetNow(target)
            }
        }

        private fun openPackAssetNow(target: PackTreeTarget) {
            if (target.kind == DbeWorkspaceTreeItemKind.OTHER && target.boardId == "skills") {
                // Skills open from their stored model; a missing skill or a refused open shows an
                // error instead of throwing.
                runCatching {
                    val asset = requireNotNull(
                        SkillAssetStorage(target.packId)
                            .read(target.assetId, true)
                    )
                    // Example: model type "humanoid" and id "knight" give the title
                    // "[humanoid]knight".
                    val graphTitle = "[${asset.model.modelType}]${asset.model.modelId}"
                    check(
                        AnimationEditorClientDriver.open(
                            graphTitle,
                            packId = target.packId,
                            skillId = target.assetId
                        )
                    )
                }.onFailure {
                    showStatus(Component.literal(it.message ?: "技能打开失败"))
                }
                return
            }
            when (target.kind) {
                DbeWorkspaceTreeItemKind.NPC -> {
                    activePane = DbeWorkspacePane.NPC
                    npcOwner.openTemplateFromPack(target.packId, target.assetId)
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.STATE_TREE -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openStateTreeFromPack(target.packId, target.assetId)
                    // The tree is opened in the session at once, and the snapshot is requested
                    // afterwards if none exists yet.
                    playerOwner.runAction("open_tree")
                    if (playerSnapshot == null) {
                        requestPlayerSnapshot()
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> {
                    activePane = DbeWorkspacePane.PLAYER
                    // The open request is remembered first; an existing snapshot opens the graph
                    // at once and clears it, otherwise acceptPlayerSnapshot finishes it.
                    pendingPackAnimationGraphOpen = target.assetId
                    playerOwner.openAnimationGraphFromPack(target.packId, target.assetId)
                    playerSnapshot?.let {
                        pendingPackAnimationGraphOpen = null
                        playerOwner.runAction("open_graph")
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.MODEL -> {
                    activePane = DbeWorkspacePane.PLAYER
                    playerOwner.openModelFromPack(target.packId, target.assetId)
                    if (playerSnapshot == null) {
                        requestPlayerSnapshot()
                    }
                    refresh(view)
                }

                DbeWorkspaceTreeItemKind.ACTION -> openActionAsset(target.packId, target.assetId)
                DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION -> openResourceAnimationAsset(target.packId, target.assetId)
                else -> Unit
            }
        }

        private fun openActionAsset(packId: String, actionId: String) {
            val storage = ActionAssetStorage(packId)
            // A draft takes priority over the official file, so unsaved action edits open.
            val asset = storage.readDraft(actionId).getOrNull()
                ?: storage.readOfficial(actionId).getOrNull()
                ?: run {
                    showStatus(
                        Component.translatable(
                            "screen.dbe_npc.workspace.pack.asset_open_failed",
                            actionId
                        )
                    )
                    return
                }
            val graphTitle = "[${asset.model.modelType}]${asset.model.modelId}"
            // The title must parse as a ModelIndex; otherwise the action cannot be opened.
            val model = ModelIndex.parse(graphTitle) ?: run {
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.pack.asset_open_failed",
                        actionId
                    )
                )
                return
            }
            if (
                !AnimationEditorClientDriver.open(
                    model.toString(),
                    packId = packId,
                    actionId = actionId
                )
            ) {
                showStatus(
                    Component.translatable(
                        "screen.dbe_npc.workspace.pack.asset_open_failed",
                        actionId
                    )
                )
            }
        }

        // encoded has the form "<model index>::<source file name>"
        private fun openResourceAnimationAsset(packId: String, encoded: String) {
            val separator = encoded.indexOf("::")
            // Example: "m::walk.animation.json" splits into model "m" and file
            // "walk.animation.json"; a separator at the start or without a file name fails.
            if (separator <= 0 || separator >= encoded.length - 1) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", encoded))
                return
            }
            val modelAssetId = encoded.substring(0, separator)
            val sourceFileName = encoded.substring(separator + 2)
            val parsedModel = ModelIndex.parse(modelAssetId) ?: run {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", sourceFileName))
                return
            }
            // The clip dictionary's name for that source file is preferred; otherwise the file
            // name without ".animation.json" is used.
            val animationName = animationNameForSourceFile(
                AnimationClipDictionary.getSourceFilesForModel(parsedModel),
                sourceFileName
            ) ?: sourceFileName.removeSuffix(".animation.json")
            val opened = AnimationEditorClientDriver.open(
                modelAssetId,
                animationName = AnimationAssetReference.encode(parsedModel, animationName),
                packId = packId
            )
            if (!opened) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.asset_open_failed", animationName))
            }
        }

        private fun updateNpcFactionLibrary(
            currentFactionId: String?,
            selectedFactionId: String?,
            factions: List<NpcFactionOptionPayload>
        ) {
            // Keeps the old snapshot when the session returns no replacement.
            npcSnapshot = npcOwner.acceptFactionSnapshot(currentFactionId.orEmpty(), selectedFactionId.orEmpty(), factions) ?: npcSnapshot
        }

        override fun refresh(view: DbeMenuWorkspaceTypedView) {
            // Shows the selected pack's name, falling back to the plain local label.
            val pack = packs.find { it.id == selectedPackId }
            view.pathLabel.text = pack?.let { Component.translatable("screen.dbe_npc.workspace.pack.local").append(": ").append(Component.literal(it.name)) } ?: Component.translatable("screen.dbe_npc.workspace.pack.local")
            view.openFolder.setDisplay(true)
            val template = if (RtsNpcPlacementClient.hasSelectedTemplate()) Component.literal(RtsNpcPlacementClient.selectedTemplateId()) else Component.translatable("screen.dbe_npc.workspace.placement.select_npc")
            view.placementTemplate.text = Component.translatable("screen.dbe_npc.workspace.placement.current", template)
            view.placementNpc.text = if (RtsNpcPlacementClient.hasSelectedNpc()) Component.translatable("screen.dbe_npc.workspace.placement.selected", RtsNpcPlacementClient.selectedNpcName()) else Component.empty()
            val pending = RtsNpcPlacementClient.pendingNpcActionLabel()
            view.placementPending.text = if (pending.isBlank()) Component.empty() else Component.translatable("screen.dbe_npc.workspace.placement.pending", pending)
        }

        override fun openPackFolder() {
            // With no selection the pack root is opened; a selected pack without a directory gives
            // null and a failure status.
            openOfficialFolder(selectedPackId?.let(::officialPackDirectory) ?: packRoot.takeIf { selectedPackId == null })
        }

        override fun runPlacementAction(action: String): Boolean {
            val success = when (action) {
                "select_npc" -> selectNpcFromPlacement()
                "primary" -> RtsNpcPlacementClient.applyPendingNpcActionFromCursor() ||
                    if (RtsNpcPlacementClient.hasSelectedTemplate()) RtsNpcPlacementClient.placeSelectedFromMenu() else selectNpcFromPlacement()
                "place" -> RtsNpcPlacementClient.placeSelectedFromMenu()
                "copy" -> RtsNpcPlacementClient.runSelectedNpcAction("copy")
                "move" -> RtsNpcPlacementClient.runSelectedNpcAction("move")
                "save" -> RtsNpcPlacementClient.runSelectedNpcAction("save")
                "delete" -> RtsNpcPlacementClient.runSelectedNpcAction("delete")
                else -> false
            }
            if (!success) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.status.placement_failed"))
            }
            // The menu view is refreshed on success and on failure, so the placement labels stay
            // current.
            refresh(menuView)
            return success
        }

        private fun selectNpcFromPlacement(): Boolean {
            if (!RtsNpcPlacementClient.selectNpcFromCursor()) {
                return false
            }
            val selectedId = RtsNpcPlacementClient.selectedNpcEntityId()
            // A positive id from the placement client loads that entity but keeps the menu pane.
            if (selectedId > 0) {
                loadNpcEntity(selectedId, false)
            }
            return true
        }

        private fun updateNpcEquipmentPreview() {
            val level = Minecraft.getInstance().level
            // An NPC missing from the client level gives an empty equipment map, so the preview
            // shows no items.
            val target = level?.getEntity(npcEntityId) as? LivingEntity
            npcView.setEquipmentPreview(
                target?.let {
                    mapOf(
                        "head" to it.getItemBySlot(EquipmentSlot.HEAD),
                        "chest" to it.getItemBySlot(EquipmentSlot.CHEST),
                        "legs" to it.getItemBySlot(EquipmentSlot.LEGS),
                        "feet" to it.getItemBySlot(EquipmentSlot.FEET),
                        "main" to it.getItemBySlot(EquipmentSlot.MAINHAND),
                        "offhand" to it.getItemBySlot(EquipmentSlot.OFFHAND)
                    )
                } ?: emptyMap()
            )
        }

        // Turns a player presenter row id ("state_tree:<id>" or an animation graph row) into a pack node id.
        private fun presenterActionHandler(rowId: String, action: String) {
            val id = rowId.substringAfter(":")
            val pack = LocalPackAssetIdentity.owner(id) ?: "default"
            val board = if (rowId.startsWith("state_tree:")) "state_tree" else "animation_blueprint"
            val path = id.substringAfter(if (board == "state_tree") "state_trees/" else "animation_graphs/")
            runPackNodeContextAction("node:$pack/$board/$path", action)
        }

        private fun inputActionHandler(
            title: Component,
            hint: Component,
            initialValue: String,
            submit: (String) -> Unit
        ) {
            submit(initialValue)
        }

        private fun confirmActionHandler(
            title: Component,
            message: Component,
            action: () -> Unit
        ) {
            action()
        }

        private fun renameActionHandler(
            title: Component,
            initialName: String,
            initialId: String,
            submit: (String, String) -> Unit
        ) {
            submit(initialName, initialId)
        }

        private fun moveConflictActionHandler(
            title: Component,
            message: Component,
            resolve: (LocalAssetMoveConflictChoice) -> Unit
        ) {
            resolve(LocalAssetMoveConflictChoice.SKIP)
        }

        private fun initHandler(action: String) {
            requestActiveContextChange {
                val pack = selectedPackId ?: "default"
                val kind = when (action) {
                    "create_graph" -> "animation_graph"
                    "create_package" -> "state_tree_group"
                    else -> "state_tree"
                }
                requestNewAssetName(kind) { name, id ->
                    when (kind) {
                        "animation_graph" -> playerOwner.createAnimationGraphFromPack(pack, name, id)
                        "state_tree_group" -> playerOwner.createStateTreePackageFromPack(pack, name, id)
                        else -> playerOwner.createStateTreeFromPack(
                            pack,
                            playerOwner.selectedPackageId(),
                            name,
                            id
                        )
                    }
                }
            }
        }

        /**
         * Passes the dialog's name and id straight to stageWorkspaceAssetRename; its Result goes
         * back to the dialog.
         */
        private fun stageRenameResult(
            target: PackTreeTarget,
            name: String,
            id: String
        ) = stageWorkspaceAssetRename(target, name, id)

        private fun createStateTreeFromPackNode(
            target: PackTreeTarget,
            name: String,
            id: String
        ) {
            // Selects the package's pack first, so the new tree is created in it.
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
                // externalSources marks the source as coming from another pack; the no-op
                // stageMove means this only plans ids and moves nothing.
                val planned = LocalAssetMover.move(
                    mapOf(sourceTarget.assetId to requestedAssetId),
                    occupiedAssetIds,
                    conflict,
                    externalSources = true,
                    stageMove = { _, _, _ -> },
                )
                // The planned id for the source after conflict handling; a renamed move may differ
                // from the requested id.
                val finalAssetId = planned.resolved.getValue(sourceTarget.assetId)
                // The source's display name is looked up across all boards of its pack, falling
                // back to the last id segment.
                val sourceName = packs.firstOrNull { it.id() == sourceTarget.packId }
                    ?.boards()
                    ?.flatMap { board -> board.assets().flatMap(this::flattenPackTree) }
                    ?.firstOrNull {
                        it.kind() == sourceTarget.kind && it.assetId() == sourceTarget.assetId
                    }
                    ?.label()
                    ?: sourceTarget.assetId.substringAfterLast('/')
                // Names are compared in lowercase, so names differing only in case count as taken.
                val usedNames = packs.firstOrNull { it.id() == targetBoardTarget.packId }
                    ?.boards()
                    ?.flatMap { board -> board.assets().flatMap(this::flattenPackTree) }
                    ?.filter { it.kind() == sourceTarget.kind }
                    ?.map { it.label().lowercase() }
                    ?.toSet()
                    ?: emptySet()
                val copiedName = Ref.ObjectRef<String>()
                copiedName.element = if (isCopy) {
                    // Example: if "Guard" is taken, the copy tries "Guard_copy", then
                    // "Guard_copy_2", "Guard_copy_3", and so on until a free name comes up.
                    if (sourceName.lowercase() !in usedNames) sourceName else generateSequence(1) { it + 1 }
                        .map { idx -> if (idx == 1) "${sourceName}_copy" else "${sourceName}_copy_$idx" }
                        .first { it.lowercase() !in usedNames }
                } else sourceName
                // RENAME_EXISTING 时，目标位置上原有资产被改成的新 id。
                val renamedExistingAssetId = if (conflict == LocalAssetMoveConflictChoice.RENAME_EXISTING) {
                    // With RENAME_EXISTING, the plan's move starting at the requested id tells
                    // where the occupying asset is moved to.
                    planned.moves.firstOrNull { it.first == requestedAssetId }?.second
                } else null
                // References are gathered once, at staging time; commitCrossPackTransfer later
                // copies the ones missing from the target.
                val references = LocalPackAssetTransfer.references(
                    targetBoard, sourceTarget.packId, sourceTarget.assetId
                )
                // NPC copies go through NPC template storage instead of a file batch.
                val isCrossDimensionCopy = isCopy && sourceTarget.kind == DbeWorkspaceTreeItemKind.NPC

                // Ref holders let the commit closure record what it actually did, so the rollback
                // undoes only that.
                val committedCopyRequests = Ref.ObjectRef<List<LocalPackAssetTransfer.Request>>()
                committedCopyRequests.element = emptyList()
                val committedRenameExisting = Ref.BooleanRef()
                val commit: () -> Unit = {
                    val (requests, renamed) = commitCrossPackTransfer(
                        targetBoard,
                        sourceTarget,
                        targetBoardTarget,
                        requestedAssetId,
                        finalAssetId,
                        renamedExistingAssetId,
                        isCrossDimensionCopy,
                        isCopy,
                        copiedName.element,
                        references
                    )
                    committedCopyRequests.element = requests
                    committedRenameExisting.element = renamed
                }
                val rollback: () -> Unit = {
                    revertCrossPackTransfer(
                        targetBoard,
                        targetBoardTarget,
                        requestedAssetId,
                        renamedExistingAssetId,
                        committedCopyRequests.element,
                        committedRenameExisting.element
                    )
                }
                val startTransfer: () -> Unit = {
                    if (isCrossDimensionCopy) {
                        // A draft is used when it carries entity NBT; otherwise the stored
                        // template is read.
                        val source = NpcTemplateStorage.readDraft(
                            sourceTarget.assetId, sourceTarget.packId
                        ).takeIf { it.entityNbt != null }
                            ?: NpcTemplateStorage.read(sourceTarget.assetId, sourceTarget.packId)
                        // The metadata is rewritten with the final id and the copy name, so the
                        // new template names itself and not its source.
                        val remapped = JsonParser.parseString(source.metadataJson ?: "{}")
                            .asJsonObject
                            .apply {
                                addProperty("id", finalAssetId)
                                addProperty("displayName", copiedName.element)
                            }
                            .toString()
                        val entityNbt = requireNotNull(source.entityNbt)
                        val writeResult = NpcTemplateStorage.writeDraft(
                            finalAssetId,
                            remapped,
                            NpcLocalFileService.withTemplateName(entityNbt, copiedName.element),
                            targetBoardTarget.packId
                        )
                        // The draft write must succeed before staging; on failure the runCatching
                        // below reports the error.
                        check(writeResult.ok)
                        // Undoing the staged copy discards the draft that was written here.
                        assetDrafts.stageCopy(
                            sourceTarget.packId,
                            sourceTarget.kind,
                            sourceTarget.assetId,
                            finalAssetId,
                            copiedName.element,
                            commit = commit,
                            undo = {
                                val discardResult = NpcTemplateStorage.discard(
                                    finalAssetId,
                                    targetBoardTarget.packId
                                )
                                check(discardResult.ok)
                            },
                            destinationPackId = targetBoardTarget.packId,
                            boardId = targetBoardTarget.boardId,
                            commitOutsideTransaction = true,
                            rollbackAfterCommit = rollback
                        )
                    } else if (isCopy) {
                        assetDrafts.stageCopy(
                            sourceTarget.packId,
                            sourceTarget.kind,
                            sourceTarget.assetId,
                            finalAssetId,
                            copiedName.element,
                            commit = commit,
                            destinationPackId = targetBoardTarget.packId,
                            destinationParentId = targetBoardTarget.assetId.takeIf {
                                it.isNotBlank() && sourceTarget.kind != DbeWorkspaceTreeItemKind.FOLDER
                            },
                            boardId = targetBoardTarget.boardId,
                            renamedExistingAssetId = renamedExistingAssetId,
                            commitOutsideTransaction = true,
                            rollbackAfterCommit = rollback
                        )
                    } else {
                        // Moves pass the target asset id as the new parent, unless it is blank or
                        // the moved item is a folder.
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
                            commitOutsideTransaction = true,
                            rollbackAfterCommit = rollback
                        )
                    }
                    expandedPackNodes.add(targetBoardTarget.nodeId)
                    refreshAfterAssetDraft()
                }
                // When other assets reference the source, the user confirms before the transfer is
                // staged; cancelling stages nothing.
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

        // Moves an existing destination asset aside first and puts it back if the transfer fails.
        // Returns the committed requests and whether the rename was committed.
        private fun commitCrossPackTransfer(
            board: LocalStorageBoard,
            source: PackTreeTarget,
            target: PackTreeTarget,
            requestedDestination: String,
            destination: String,
            renamedExisting: String?,
            npcCopy: Boolean,
            copy: Boolean,
            copiedName: String?,
            references: List<LocalPackAssetTransfer.Reference>,
        ): Pair<List<LocalPackAssetTransfer.Request>, Boolean> {
            var renamed = false
            try {
                if (renamedExisting != null) {
                    // The rename of the occupying asset runs before the batch, so the requested id
                    // is free when the transfer lands.
                    LocalPackAssetTransfer.rename(board, target.packId, requestedDestination, renamedExisting)
                    renamed = true
                }
                val requests = buildList {
                    // NPC copies transfer the draft already written in the target pack; other
                    // kinds transfer the source asset itself.
                    add(
                        LocalPackAssetTransfer.Request(
                            board,
                            if (npcCopy) target.packId else source.packId,
                            if (npcCopy) destination else source.assetId,
                            target.packId,
                            destination,
                            if (copy) LocalPackAssetTransfer.Mode.COPY else LocalPackAssetTransfer.Mode.MOVE,
                            if (copy && !npcCopy) copiedName else null,
                        )
                    )
                    // Referenced assets the target pack lacks are copied along with the source;
                    // ones already there are left as they are.
                    references
                        .filterNot {
                            LocalPackAssetTransfer.exists(
                                it.board,
                                target.packId,
                                LocalPackAssetIdentity.assetId(target.packId, it.assetId),
                            )
                        }
                        .forEach { reference ->
                            add(
                                LocalPackAssetTransfer.Request(
                                    reference.board,
                                    source.packId,
                                    reference.assetId,
                                    target.packId,
                                    LocalPackAssetIdentity.assetId(target.packId, reference.assetId),
                                    LocalPackAssetTransfer.Mode.COPY,
                                )
                            )
                        }
                }
                // For NPC copies only the draft commit runs; the request list is still returned,
                // so the rollback has entries to revert.
                if (npcCopy) {
                    check(NpcTemplateStorage.commit(destination, target.packId).ok)
                } else {
                    LocalPackAssetTransfer.executeBatch(requests)
                }
                return requests to renamed
            } catch (failure: Throwable) {
                // A failure puts the renamed occupant back, with any error from that recorded as
                // suppressed, and then rethrows the original failure.
                if (renamed) {
                    runCatching {
                        LocalPackAssetTransfer.rename(board, target.packId, renamedExisting!!, requestedDestination)
                    }.onFailure(failure::addSuppressed)
                }
                throw failure
            }
        }

        private fun revertCrossPackTransfer(
            board: LocalStorageBoard,
            target: PackTreeTarget,
            requestedDestination: String,
            renamedExisting: String?,
            committedRequests: List<LocalPackAssetTransfer.Request>,
            committedRename: Boolean,
        ) {
            // The batch revert and the rename revert are both tried; the first error is thrown
            // after both, with any second one attached as suppressed.
            var failure: Throwable? = null
            runCatching {
                LocalPackAssetTransfer.revertBatch(committedRequests)
            }.onFailure { failure = it }
            if (committedRename) {
                runCatching {
                    LocalPackAssetTransfer.rename(board, target.packId, renamedExisting!!, requestedDestination)
                }.onFailure { error ->
                    failure?.addSuppressed(error) ?: run { failure = error }
                }
            }
            failure?.let { throw it }
        }

        private fun stageAssetMove(
            source: PackTreeTarget,
            requestedDestination: String,
            ids: Set<String>,
            target: PackTreeTarget,
            payload: (LocalAssetMoveConflictChoice) -> CustomPacketPayload,
            choice: LocalAssetMoveConflictChoice,
        ) {
            runCatching {
                // The no-op stageMove makes this a planning pass only: conflict resolution is
                // computed and nothing is moved. The real change is staged as a draft and carried
                // out later by the payload.
                val planned: LocalAssetMoveResult = LocalAssetMover.move(
                    mapOf(source.assetId to requestedDestination),
                    ids,
                    choice,
                    stageMove = { _, _, _ -> },
                )
                // The plan's id for the source may differ from the requested one when the conflict
                // choice renames it.
                val destination = planned.resolved.getValue(source.assetId)
                // The occupying asset's new id, taken only from a plan move that starts at the
                // destination and is not the source itself.
                val renamedExisting = planned.moves
                    .firstOrNull { it.first == requestedDestination && it.first != source.assetId }
                    ?.second
                // The payload is built with the chosen conflict mode, so the server applies the
                // same resolution as the plan.
                assetDrafts.stageMove(
                    source.packId,
                    source.kind,
                    source.assetId,
                    destination,
                    target.assetId,
                    renamedExisting,
                    payload(choice),
                )
                expandedPackNodes.add(target.nodeId)
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun findPackTreeItem(
            requested: String,
            items: List<DbeWorkspaceTreeItem>,
            parent: String,
        ): Pair<DbeWorkspaceTreeItem, String>? {
            items.forEach { child ->
                val current = "$parent/${child.id()}"
                if (current == requested) {
                    return child to current
                }
                findPackTreeItem(requested, child.children(), current)?.let { return it }
            }
            return null
        }

        private fun createContextAction(id: String, label: String): DbeWorkspaceContextAction =
            DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.create.$label"))

        private fun createStateTreePackage(packId: String, name: String, id: String) {
            playerOwner.createStateTreePackageFromPack(packId, name, id)
        }

        private fun createStateTree(packId: String, name: String, id: String) {
            playerOwner.createStateTreeFromPack(packId, null, name, id)
        }

        private fun createAnimationGraph(packId: String, name: String, id: String) {
            playerOwner.createAnimationGraphFromPack(packId, name, id)
        }

        private fun submitNewAssetName(submit: (String, String) -> Unit, name: String, id: String): Result<Unit> =
            runCatching {
                // Blank names are rejected before the id check and before the busy check.
                require(name.isNotBlank()) { "名称不能为空" }
                // The result is discarded; if this call throws for the id, the Result returned to
                // the dialog carries the failure.
                LocalPackAssetRename.targetId(LocalPackAssetRename.Kind.NPC, "", id)
                // New assets cannot be created while packs are loading, because the name checks
                // would run against stale data.
                check(!isPackLoading) { "请等待资产目录刷新完成" }
                submit(name, id)
            }

        private fun finishResourceImportPlan(plan: LocalResourceImport.Plan?, error: Throwable?) {
            Minecraft.getInstance().execute {
                // Posted to the client thread; packOperation is cleared first, so any later check
                // sees the workspace as free.
                packOperation = null
                if (disposed) {
                    return@execute
                }
                if (error != null) {
                    showPackMutationFailure(error.cause ?: error)
                    return@execute
                }
                // With nothing to replace the import proceeds directly; otherwise the user
                // confirms replacing the listed files.
                if (plan!!.replacements.isEmpty()) {
                    commitResourceImport(plan, false)
                } else {
                    confirmAction(
                        Component.literal("替换同名资源？"),
                        Component.literal(
                            plan.replacements.joinToString("、") { it.fileName.toString() } +
                                "。外部源文件会保留。"
                        ),
                    ) {
                        commitResourceImport(plan, true)
                    }
                }
            }
        }

        private fun finishResourceImport(
            written: Boolean,
            server: MinecraftServer?,
            revision: Long,
            plan: LocalResourceImport.Plan,
            error: Throwable?,
        ) {
            Minecraft.getInstance().execute {
                // Clears packOperation again on the client thread before deciding the outcome.
                packOperation = null
                if (disposed) {
                    return@execute
                }
                if (error != null) {
                    reloadPacks()
                    // The message says whether files were already written before the refresh
                    // failed.
                    val prefix = if (written) "文件已写入，但资源刷新失败：" else "导入失败："
                    showPackMutationFailure(IllegalStateException(prefix + (error.cause ?: error).message, error))
                } else {
                    runCatching {
                        if (server == null) {
                            // Without an integrated server no server-side reload ran, so the
                            // client reloads local packages itself.
                            PackLoader.reloadLocalPackages(true, "workspace_resource_import")
                        }
                        importReloadRevision = revision
                        importReloadStartedAt = System.nanoTime()
                        // The pack and its resources section are expanded, so the imported models
                        // show up once tick finishes the reload.
                        expandedPackNodes += plan.packId
                        expandedPackNodes += plan.packId + "/resources"
                    }.onFailure(::showPackMutationFailure)
                }
            }
        }

        private fun sendMutationPayload(payload: CustomPacketPayload, markSent: () -> Unit) {
            PacketDistributor.sendToServer(payload)
            markSent()
        }

        private fun finishAssetCommitResult(
            onFailure: () -> Unit,
            server: MinecraftServer?,
            onSuccess: () -> Unit,
            unit: Unit?,
            error: Throwable?,
        ) {
            Minecraft.getInstance().execute {
                packOperation = null
                if (error != null) {
                    assetCommitFailed(error.cause ?: error, onFailure)
                    return@execute
                }
                if (server == null) PackLoader.reloadLocalPackages(true, "workspace_pack_unload")
                assetCommitInProgress = false
                reloadPacks()
                LocalSaveTrace.measure("after_commit", "pack=${selectedPackId}", onSuccess)
            }
        }

        private fun runPackActionResult(action: String, unit: Unit?, failure: Throwable?) {
            Minecraft.getInstance().execute {
                packOperation = null
                val result = runCatching {
                    failure?.let { throw it.cause ?: it }
                    if ((action == "load" || action == "unload") && ServerLifecycleHooks.getCurrentServer() == null) {
                        PackLoader.reloadLocalPackages(true, "workspace_pack_$action")
                    }
                }
                if (!disposed) {
                    reloadPacks()
                    refresh(view)
                    result.exceptionOrNull().let {
                        if (it == null) showStatus(Component.translatable("screen.dbe_npc.workspace.pack.${action}_success"))
                        else showPackMutationFailure(it)
                    }
                }
            }
        }

        private fun unloadPackTarget(target: String) {
            LocalPackAccess.unloadPack(target).getOrThrow()
        }

        private fun stagePackCreation(packId: String) {
            if (packId.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                assetDrafts.stageCreatedPack(packId.trim())
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun stagePackDraft(source: String, target: String) {
            if (target.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                assetDrafts.stageCreatedPack(target.trim(), source)
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun renamePackDraft(source: String, target: String) {
            if (target.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                // Reject ids that the pack root sanitizer would change
                if (target.trim() != LocalPackRoots.safePackId(target.trim())) {
                    throw IllegalArgumentException("无效的包 ID：$target")
                }
                assetDrafts.stageRenamePack(source, target.trim())
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        /**
         * Identifies one tree row: pack, item kind, asset id, node path and, where known, the
         * board id.
         */
        private data class PackTreeTarget(
            val packId: String,
            val kind: DbeWorkspaceTreeItemKind,
            val assetId: String,
            val nodeId: String,
            val boardId: String = "",
        )

        internal fun commitWorkspaceAssetMutations() {
            /**
             * Sends every drained draft payload straight away, without the local commit, the ack
             * request or the busy checks of the other overload.
             */
            assetDrafts.drainPayloads().forEach(PacketDistributor::sendToServer)
        }

        override fun bindingTransferAvailable(add: Boolean): Boolean =
            activePane == DbeWorkspacePane.PLAYER && playerOwner.bindingTransferAvailable(add)

        override fun runBindingTransfer(add: Boolean) {
            if (!bindingTransferAvailable(add)) return
            playerOwner.runBindingTransfer(add)
            refresh(view)
        }

        private fun onPackMutationSuccess(messageKey: String) {
            PackLoader.reloadLocalPackages(true, "workspace_pack_mutation")
            reloadPacks()
            updateReadyStatus()
            refresh(view)
            showStatus(Component.translatable(messageKey))
        }

        private fun showPackMutationFailure(error: Throwable) {
            showStatus(
                Component.translatable(
                    "screen.dbe_npc.workspace.pack.operation_failed",
                    error.message ?: error.javaClass.simpleName,
                ),
            )
        }

        fun setCloseAction(action: () -> Unit) { closeAction = action }
        /**
         * Installs the host's confirmation dialog; until then, confirmed actions never run.
         */
        fun setConfirmAction(action: (Component, Component, () -> Unit) -> Unit) { confirmAction = action }
        fun setInputAction(action: (Component, Component, String, (String) -> Unit) -> Unit) { inputAction = action }
        fun setRenameAction(action: (Component, String, String, (String, String) -> Result<Unit>) -> Unit) { renameAction = action }
        fun setMoveConflictAction(action: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit) { moveConflictAction = action }

        fun dispose() {
            // Stops the refresh callback and clears every pending request id, so replies arriving
            // after disposal are ignored.
            packRefreshSubscription.close()
            pendingNpcRequestId = 0L
            pendingFactionRequestId = 0L
            pendingPlayerRequestId = 0L
            pendingPlayerAnimationGraphRequestId = 0L
            // The preview NPC is discarded and all previews let go of their entities.
            discardNpcPreviewEntity()
            npcModelPreview.setEntity(null)
            npcEquipmentModelPreview.setEntity(null)
            playerModelPreview.setEntity(null)
        }

        private fun updateNpcModelPreview() {
            // With no snapshot or no client level, both NPC previews go blank.
            val payload = npcSnapshot
            if (payload == null) {
                npcModelPreview.setEntity(null)
                npcEquipmentModelPreview.setEntity(null)
                return
            }
            val level = Minecraft.getInstance().level ?: run {
                npcModelPreview.setEntity(null)
                npcEquipmentModelPreview.setEntity(null)
                return
            }
            // A placed entity in the level is shown directly, and any blank preview entity is
            // discarded.
            val placed = level.getEntity(payload.entityId) as? LivingEntity
            if (placed != null) {
                discardNpcPreviewEntity()
                npcModelPreview.setEntity(placed)
                npcEquipmentModelPreview.setEntity(placed)
                return
            }
            // The blank preview entity is created once and reused; if it cannot be created, both
            // previews go blank.
            val preview = npcPreviewEntity ?: BlankNpcSpawnService.create(level)?.also { npcPreviewEntity = it } ?: run {
                npcModelPreview.setEntity(null)
                npcEquipmentModelPreview.setEntity(null)
                return
            }
            // The preview takes the session's current model and name, so unsaved edits show before
            // saving.
            npcOwner.currentModelId()?.takeIf(String::isNotBlank)?.let { modelId ->
                ModelIndex.parse(modelId)?.let { (preview as? AnimationAnimatable<*>)?.modelController?.setModel(it) }
            }
            npcOwner.currentName()?.takeIf(String::isNotBlank)?.let { preview.customName = Component.literal(it) }
            npcModelPreview.setEntity(preview)
            npcEquipmentModelPreview.setEntity(preview)
        }

        private fun updatePlayerModelPreview() {
            playerModelPreview.setEntity(Minecraft.getInstance().player)
        }

        private fun discardNpcPreviewEntity() {
            npcPreviewEntity?.discard()
            npcPreviewEntity = null
        }

        internal fun reloadPacks() {
            val previousSelectedPackId = selectedPackId
            // Reads packs from disk synchronously on the calling thread, sorts them by id and
            // projects the drafts; basePacks is not touched here.
            packs = assetDrafts.project(
                DbeWorkspacePackLoader.read().sortedBy { it.id() },
            )
            // The selection is kept when the pack still exists; otherwise the first pack is
            // chosen, or none when the list is empty.
            val nextSelectedPackId = previousSelectedPackId
                ?.takeIf { previous -> packs.any { pack -> pack.id() == previous } }
                ?: packs.firstOrNull()?.id()
            setSelectedPack(nextSelectedPackId)
            // A pack that became selected automatically is expanded, so its sections are visible.
            if (nextSelectedPackId != previousSelectedPackId && nextSelectedPackId != null) {
                expandedPackNodes.add(nextSelectedPackId)
            }
        }

        internal fun setSelectedPack(packId: String?) {
            val changed = packId != selectedPackId
            selectedPackId = packId
            // Changing packs drops the NPC context and its pending requests, because NPC and
            // faction replies belong to the old pack.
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
                npcModelPreview.setEntity(null)
                npcEquipmentModelPreview.setEntity(null)
                pendingPlayerAnimationGraphRequestId = 0L
            }
            // The sessions get "default" when no pack is selected; the local pack info passed on
            // is null in that case.
            val resolvedPackId = packId ?: "default"
            npcOwner.setPack(resolvedPackId)
            playerOwner.setPack(resolvedPackId)
            playerOwner.setLocalPack(
                packs.firstOrNull { it.id() == packId },
                assetDrafts.animationGraphNameOverrides(resolvedPackId),
                assetDrafts.deletedAnimationGraphIds(resolvedPackId),
            )
        }

        private fun updateReadyStatus() {
            val selected = packs.firstOrNull { it.id() == selectedPackId }
            // The status either asks for a pack or names the selected one; showStatus is not
            // called, so the view shows it on the next refresh.
            statusMessage = if (selected == null) {
                Component.translatable("screen.dbe_npc.workspace.pack.select_first")
            } else {
                Component.translatable("screen.dbe_npc.workspace.pack.local")
                    .append(": ")
                    .append(Component.literal(selected.name()))
            }
        }

        private fun togglePackNode(id: String) {
            // remove returns false when the id was not there, so a single call both collapses an
            // expanded node and expands a collapsed one.
            if (!expandedPackNodes.remove(id)) {
                expandedPackNodes.add(id)
            }
        }

        private fun openPackSection(packId: String, boardId: String) {
            setSelectedPack(packId)
            // Opening a section selects its pack and expands the section in the tree.
            expandedPackNodes.add("$packId/$boardId")
            // State tree, animation blueprint and resources sections open the matching player
            // section, requesting a snapshot if none exists yet; the npc section only switches the
            // pane.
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


    }

}

/**
 * Returns the id of the entity under the crosshair, or -1 when the hit is not an entity.
 */
internal fun crosshairPickEntityId(minecraft: Minecraft): Int =
    (minecraft.hitResult as? EntityHitResult)?.entity?.id ?: -1
