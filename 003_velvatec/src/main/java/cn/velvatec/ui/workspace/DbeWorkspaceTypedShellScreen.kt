package cn.velvatec.ui.workspace

import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.workspace.S2CWorkspaceAssetRenameResultPayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.documentation.PlayerGuide
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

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
     * The window is opened with a DbeWorkspaceEditor factory in both constructors, so this cast
     * relies on the current editor being that editor.
     */
    private val editor = editorWindow.currentEditor as DbeWorkspaceEditor
    private val owner: Owner
        get() = editor.owner

    /**
     * Opens the window with a caller-supplied Owner, so workspace state can outlive a single
     * screen.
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

    constructor(parent: Screen?) : this(
        parent,
        EditorWindow.open(
            DbeWorkspaceEditor.WINDOW_ID,
        ) { DbeWorkspaceEditor() },
    )

    init {
        // Attaching here as well as in init covers the window before the first init call.
        editor.attachHost()
    }

    override fun onClose() {
        // Closing is refused while an asset commit is pending; the screen stays open until the
        // commit settles, and Escape cannot bypass this because keyPressed already swallows it.
        if (owner.isAssetCommitPending) return
        // The parent screen is restored only from the detach callback, so switching happens after
        // the editor has finished detaching.
        editor.detachHost { minecraft?.setScreen(parent) }
    }

    /**
     * init runs again whenever the screen is reshown or resized, so the host is reattached and
     * packs and player data are refreshed each time, not only on first open.
     */
    override fun init() {
        super.init()
        editor.attachHost()
        owner.reloadPacks()
        owner.refreshPlayerAfterChildClose()
    }

    internal fun refreshAfterChildClose() {
        owner.refresh(owner.view)
    }

    internal fun acceptAttributeSnapshot(payload: AttributeSnapshotPayload) {
        owner.acceptAttributeSnapshot(payload)
    }

    override fun tick() {
        super.tick()
        owner.tick()
        editor.tickEditor()
    }

    override fun keyPressed(
        keyCode: Int,
        scanCode: Int,
        modifiers: Int,
    ): Boolean {
        if (PlayerGuide.handleKey(this, keyCode)) return true
        // While an asset commit is pending every key is swallowed, so Escape, undo and clipboard
        // shortcuts cannot change state the commit is about to apply.
        if (
            owner.isAssetCommitPending
        ) {
            return true
        }
        if (editor.handleDialogKey(keyCode)) return true
        // Escape first dismisses any open context menu and only closes the editor when none was
        // open. It always returns true, so it never reaches the base screen's own Escape handling,
        // which is also disabled on the ModularUI.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (owner.dismissContextMenus()) return true
            editor.close()
            return true
        }
        // Ctrl+Z is consumed only when there is no focused text input and an undo actually
        // happened; otherwise it falls through so text fields and the base screen still see it.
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
            when (keyCode) {
                GLFW.GLFW_KEY_C -> owner.copyPackNode(owner.selectedPackNodeForClipboard())
                GLFW.GLFW_KEY_V -> owner.pastePackNode(owner.selectedPackNodeForClipboard())
            }
            // Ctrl+C and Ctrl+V are consumed even when nothing is selected, so they never reach
            // the widgets below while no text input is focused.
            if (
                keyCode == GLFW.GLFW_KEY_C ||
                keyCode == GLFW.GLFW_KEY_V
            ) {
                return true
            }
        }
        // R rotates RTS placement only after the UI declined the key, so typing R into a focused
        // widget is not taken as a rotation.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true
        if (keyCode == GLFW.GLFW_KEY_R) {
            // Shift reverses or alters the rotation step; the result reports whether rotation
            // applied, otherwise the key is unhandled.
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
        if (owner.isAssetCommitPending) return true
        when (button) {
            // Right and middle drags go straight to the root widget and are always consumed,
            // skipping the base screen's drag handling; left drags take the normal path.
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
        if (owner.isAssetCommitPending) return true
        // Context menus are dismissed before the click is dispatched, so the same click can land
        // on whatever lay under the menu.
        owner.dismissContextMenusOutside(mouseX.toFloat(), mouseY.toFloat())
        return super.mouseClicked(mouseX, mouseY, button)
    }

    fun requestClose() {
        editor.close()
    }

    override fun onFilesDrop(files: List<Path>) {
        // Drops are ignored while the guide or a dialog is open, since their position would target
        // the workspace hidden underneath.
        if (PlayerGuide.isOpen(this) || editor.isDialogOpen) return
        val mc = Minecraft.getInstance()
        // Convert the raw window cursor position into GUI coordinates.
        val mouseX = (mc.mouseHandler.xpos() * width / mc.window.screenWidth).toFloat()
        val mouseY = (mc.mouseHandler.ypos() * height / mc.window.screenHeight).toFloat()
        owner.importFilesAt(files, mouseX, mouseY)
    }

    /**
     * The game keeps running behind the workspace instead of pausing.
     */
    override fun isPauseScreen(): Boolean = false

    internal val isMenuPaneActive: Boolean
        get() = owner.activePane == DbeWorkspacePane.MENU

    fun openNpcEntity(
        entityId: Int,
    ) {
        owner.selectNpcEntity(entityId)
    }

    fun returnFromEquipment(entityId: Int) {
        owner.returnFromEquipment(entityId)
    }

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
     * Unlike the other forwards this reports whether the owner consumed the result.
     */
    internal fun acceptPlayerAnimationGraphResult(payload: S2CNpcAnimationGraphEditResultPayload): Boolean {
        return owner.acceptPlayerAnimationGraphResult(payload)
    }

    internal fun acceptPlayerStateTreeOperationResult(payload: S2CStateTreeOperationResultPayload) {
        owner.acceptPlayerStateTreeOperationResult(payload)
    }

    companion object

    class Owner : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private val packRoot: Path
        val view: DbeWorkspaceEditorViews
        private val menuView: DbeMenuWorkspaceTypedView
        /**
         * The NPC and player views are built on first use, as they need this owner fully
         * constructed.
         */
        private val npcView by lazy { DbeNpcWorkspaceTypedView(this) }
        private val playerView by lazy { DbePlayerWorkspaceTypedView(this) }
        private var basePacks: List<DbeWorkspacePackInfo>
        private var packs: List<DbeWorkspacePackInfo>
        private var packLoad: CompletableFuture<List<DbeWorkspacePackInfo>>?
        private var packOperation: CompletableFuture<Unit>?
        private var importReloadRevision: Long?
        private var importReloadStartedAt: Long
        private var disposed: Boolean
        private var packReloadRequested: Boolean
        internal var selectedPackId: String?
        internal var selectedPackNodeId: String?
        var activePane: DbeWorkspacePane
        /**
         * Insertion order is kept so expanded nodes can be restored in the order they were opened.
         */
        internal val expandedPackNodes: LinkedHashSet<String>
        /**
         * Atomic because the flag may be set off the render thread, for example from pack refresh
         * callbacks.
         */
        private val packTreeDirty: AtomicBoolean
        private val packRefreshSubscription: AutoCloseable
        private var closeAction: () -> Unit
        private var confirmAction: (Component, Component, () -> Unit) -> Unit
        private var inputAction: (Component, Component, String, (String) -> Unit) -> Unit
        private var renameAction: (Component, String, String, (String, String) -> Result<Unit>) -> Unit
        private var moveConflictAction: (Component, Component, (LocalAssetMoveConflictChoice) -> Unit) -> Unit
        private var npcEntityId: Int
        private var npcSnapshot: S2COpenNpcBasicEditorPayload?
        private var npcSourceKind: String
        private var npcSourceId: String
        private var newNpcDisplayName: String?
        private var pendingNpcTemplateAction: String
        internal var playerSnapshot: S2CPlayerWorkspaceSnapshotPayload?
        private var pendingNpcRequestId: Long
        private var pendingFactionRequestId: Long
        private var pendingPlayerRequestId: Long
        private var pendingAssetCommitRequestId: Long
        private var pendingAssetCommitAction: (() -> Unit)?
        private var pendingAssetCommitFailure: (() -> Unit)?
        private var pendingAssetCommitError: String?
        private var pendingAssetCommitStartedAt: Long
        private var pendingAssetCommitTrace: Long
        private var assetCommitInProgress: Boolean
        private var refreshAfterNpcSaveStartedAt: Long
        internal var pendingPlayerAnimationGraphRequestId: Long
        internal var pendingPackAnimationGraphOpen: String?
        private var npcPreviewEntity: BlankNpcEntity?
        private var statusMessage: Component
        private var catalogStatus: Boolean
        internal val assetDrafts: DbeWorkspaceAssetDrafts
        private var packTreeTargets: Map<String, PackTreeTarget>
        private var workspaceClipboard: PackTreeTarget?
        private val npcOwner: DbeNpcWorkspaceTypedSession
        private val playerOwner: DbePlayerWorkspaceTypedSession
        private val npcPresenter: DbeNpcWorkspacePresenter
        private val playerPresenter: DbePlayerWorkspacePresenter
        private val npcModelPreview: NpcModelPreviewWidget
        private val npcEquipmentModelPreview: NpcModelPreviewWidget
        private val playerModelPreview: NpcModelPreviewWidget
    }

}
