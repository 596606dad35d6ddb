/*
 * Hosts a fixed two-pane workspace inside the Spark editor and connects it to the owner's
 * navigation, page and status views. The constructor docks the views and registers the dialog
 * callbacks on the owner, and only then calls bind(). Each dialog opened here stores a key handler
 * in dialogKeyAction, which handleDialogKey and isDialogOpen read, and clears it when the dialog
 * closes. Leaving the workspace goes through a context-change request, then an asynchronous camera
 * release, then a commit of asset mutations. The camera release finishes only when tickEditor sees
 * the menu camera restored, so tickEditor must keep being called while a release is pending.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.animation.C2SCommitAnimationEditorMetadataPayload
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * The owner defaults to a fresh instance, and createNewEditorInstance relies on that default.
 */
internal class DbeWorkspaceEditor(
    internal val owner: DbeWorkspaceTypedShellScreen.Owner = DbeWorkspaceTypedShellScreen.Owner(),
) : SparkEditor() {
    /**
     * The dock views come from the owner, so this editor and the owner work on the same view
     * objects.
     */
    private val view = owner.view
    /**
     * Each of these two fields points only at a field of the dialog currently shown, and
     * hasFocusedTextInput reads both.
     */
    private var focusedTextInput: TextField? = null
    private var focusedRenameIdInput: TextField? = null
    /**
     * Non-null exactly while a dialog opened here is showing; every close path sets it back to
     * null.
     */
    private var dialogKeyAction: ((Int) -> Boolean)? = null
    /**
     * Non-null while a camera release is in progress, and attachHost will not restart the camera
     * during that time.
     */
    private var cameraReleaseAfter: (() -> Unit)? = null
    /**
     * exitPending blocks a second exit while a commit is running; sessionClosed is set only after
     * a successful commit and is never reset.
     */
    private var exitPending = false
    private var sessionClosed = false

    init {
        view.navigationView.name = "screen.dbe_npc.workspace.pack.local"
        view.pageView.name = "screen.dbe_npc.workspace.title"
        view.statusView.name = "screen.dbe_npc.workspace.npc.field.status"
        // Every view is made non-removable and non-floating so users cannot break the fixed
        // layout.
        view.all.forEach {
            it.setCanRemove(false)
            it.floatable = false
        }
        addChild(view.statusView)
        useFixedTwoPaneLayout(view.navigationView, view.pageView, 24f)
        // The split minimum uses the same 24 that is passed to the two-pane layout.
        rootWindow.splitView?.minPercentage = 24f
        view.all.forEach { dockView ->
            dockView.viewContainer?.let { container ->
                container.addClass("dbe-workspace-native-container")
                container.layout { it.paddingAll(0f) }
                container.tabView.tabContentContainer.addClass("dbe-workspace-native-content")
                container.tabView.tabContentContainer.layout { it.paddingAll(0f) }
                // Only the page view's container gets the camera classes; the other containers
                // just lose their padding.
                if (dockView === view.pageView) {
                    container.addClass("dbe-workspace-camera-container")
                    container.tabView.tabContentContainer.addClass("dbe-workspace-camera-content")
                }
            }
        }
        // The owner's actions are registered before bind() so that they already exist when the
        // owner is bound.
        owner.setCloseAction { exit() }
        owner.setConfirmAction(::showConfirmation)
        owner.setInputAction(::showTextInput)
        owner.setRenameAction(::showRenameInput)
        owner.setMoveConflictAction(::showMoveConflict)
        owner.bind()
    }

    override fun initMenus() { menuContainer.addChild(viewMenu.createMenuTab()) }

    /**
     * The layout is stored under LAYOUT_KEY before the base class closes floating windows.
     */
    override fun saveLayoutAndCloseFloating() {
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    override fun getTitle(): Component = TITLE

    override fun onPrepareInspectorView() {}
    override fun onPrepareHistoryView() {}
    override fun onPrepareResourceView() {}
    /**
     * The new instance gets its own default Owner and does not share this editor's owner.
     */
    override fun createNewEditorInstance(): Editor = DbeWorkspaceEditor()

    /**
     * The flags are checked both before and inside the context-change callback, because the
     * callback may run after another exit has already started or finished.
     */
    override fun exit(onFinish: Runnable?) {
        if (exitPending || sessionClosed) return
        owner.requestActiveContextChange {
            if (exitPending || sessionClosed) return@requestActiveContextChange
            exitPending = true
            releaseCamera(true) {
                // On failure, exitPending is cleared and attachHost reopens the camera session;
                // this works because tickEditor clears cameraReleaseAfter before calling this
                // block. On success, the metadata commit packet is sent and the owner is disposed
                // before the base exit runs.
                owner.commitWorkspaceAssetMutations(
                    onFailure = {
                        exitPending = false
                        attachHost()
                    },
                    onSuccess = {
                        PacketDistributor.sendToServer(C2SCommitAnimationEditorMetadataPayload)
                        owner.dispose()
                        sessionClosed = true
                        super.exit(onFinish)
                    }
                )
            }
        }
    }

    /**
     * Shows a single-line input limited to 64 characters; both Enter and the confirm button pass
     * the trimmed text to confirm.
     */
    private fun showTextInput(
        text: Component,
        prompt: Component,
        initial: String,
        confirm: (String) -> Unit
    ) {
        val input = TextField().also {
            it.setId("dbe-workspace-input")
            it.setTextValidator { value -> value.length <= 64 }
            it.setText(initial, false)
            it.layout { layout -> layout.widthPercent(100f).height(20f) }
        }
        val dialog = Dialog().setTitle(text.string)
        fun close() {
            dialogKeyAction = null
            // focusedTextInput is cleared only if it still points at this input, so a field
            // belonging to a newer dialog is kept.
            if (focusedTextInput === input) focusedTextInput = null
            dialog.close()
        }
        focusedTextInput = input
        dialogKeyAction = { keyCode ->
            when (keyCode) {
                InputConstants.KEY_ESCAPE -> { close(); true }
                InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> {
                    val value = input.text.trim()
                    // close() runs before confirm, so a dialog opened by confirm keeps its own
                    // dialogKeyAction instead of having it cleared.
                    close()
                    confirm(value)
                    true
                }
                else -> false
            }
        }
        dialog.overlay.layout { it.width(320f) }
        dialog.addContent(Label().setText(prompt))
        dialog.addContent(input)
        dialog.addButton(Button().also {
            it.id = "dbe-workspace-input-confirm"
            it.text = Component.translatable("ldlib.gui.tips.confirm")
            it.setOnClick { close(); confirm(input.text.trim()) }
        })
        dialog.addButton(Button().also { it.setText(Component.translatable("ldlib.gui.tips.cancel")); it.setOnClick { close() } })
        dialog.darkenBackground().show(editorUi())
        input.focus()
    }

    /**
     * Returns true when either tracked field has focus, and false when neither is set.
     */
    internal fun hasFocusedTextInput(): Boolean = focusedTextInput?.isFocused == true ||
        focusedRenameIdInput?.isFocused == true

    /**
     * Shows name (up to 80 characters) and id (up to 128 characters) fields; confirm returns a
     * Result, and the dialog closes only when that Result succeeds.
     */
    private fun showRenameInput(
        title: Component,
        initialName: String,
        initialId: String,
        confirm: (String, String) -> Result<Unit>
    ) {
        val nameInput = TextField().also {
            it.setId("dbe-workspace-rename-name")
            it.setTextValidator { value -> value.length <= 80 }
            it.setText(initialName, false)
            it.layout { layout -> layout.widthPercent(100f).height(20f) }
        }
        val idInput = TextField().also {
            it.setId("dbe-workspace-rename-id")
            it.setTextValidator { value -> value.length <= 128 }
            it.setText(initialId, false)
            it.layout { layout -> layout.widthPercent(100f).height(20f) }
        }
        val warning = Label().also {
            it.setId("dbe-workspace-rename-error")
            it.layout { layout -> layout.widthPercent(100f).minWidth(0f) }
            it.textStyle { style -> style.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false)
                .textWrap(TextWrap.WRAP).adaptiveHeight(true) }
            it.setDisplay(false)
        }
        val dialog = Dialog().setTitle(title.string)
        fun close() {
            dialogKeyAction = null
            if (focusedTextInput === nameInput) focusedTextInput = null
            if (focusedRenameIdInput === idInput) focusedRenameIdInput = null
            dialog.close()
        }
        // Keeps the dialog open and shows the error when the rename is rejected.
        fun confirmRename() {
            val result = confirm(nameInput.text.trim(), idInput.text.trim())
            val error = result.exceptionOrNull()
            if (error == null) close() else {
                // An error without a message falls back to its class name, so an
                // IllegalStateException with a null message shows "IllegalStateException".
                warning.text = Component.literal(error.message ?: error::class.java.simpleName)
                warning.setDisplay(true)
            }
        }
        // The name field counts as the text input and the id field is tracked on its own, so focus
        // in either one makes hasFocusedTextInput true.
        focusedTextInput = nameInput
        focusedRenameIdInput = idInput
        dialogKeyAction = { keyCode -> when (keyCode) {
            InputConstants.KEY_ESCAPE -> { close(); true }
            InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> { confirmRename(); true }
            else -> false
        } }
        dialog.overlay.layout { it.width(360f) }
        dialog.addContent(Label().also { it.id = "dbe-workspace-rename-name-label"; it.layout { layout -> layout.widthPercent(100f) }; it.textStyle { style -> style.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false) } }.setText(Component.translatable("screen.dbe_npc.workspace.rename.name")))
        dialog.addContent(nameInput)
        dialog.addContent(Label().also { it.id = "dbe-workspace-rename-id-label"; it.layout { layout -> layout.widthPercent(100f) }; it.textStyle { style -> style.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false) } }.setText(Component.translatable("screen.dbe_npc.workspace.rename.id")))
        dialog.addContent(idInput)
        dialog.addContent(warning)
        dialog.addButton(Button().also { button ->
            button.id = "dbe-workspace-rename-confirm"
            button.text = Component.translatable("ldlib.gui.tips.confirm")
            button.setOnClick { confirmRename() }
        })
        dialog.addButton(Button().also { it.setText(Component.translatable("ldlib.gui.tips.cancel")); it.setOnClick { close() } })
        dialog.darkenBackground().show(editorUi())
        nameInput.focus()
    }

    /**
     * Returns false when no dialog is open or the handler ignores the key; for example, a letter
     * key returns false.
     */
    internal fun handleDialogKey(keyCode: Int): Boolean = dialogKeyAction?.invoke(keyCode) == true
    internal fun isDialogOpen(): Boolean = dialogKeyAction != null

    /**
     * The camera session starts only while the session is open and no release is pending, so a
     * call during a release does nothing.
     */
    internal fun attachHost() {
        if (!sessionClosed && cameraReleaseAfter == null) {
            RtsNpcPlacementClient.beginMenuCameraSession()
            RtsNpcPlacementClient.ensureMenuCamera()
        }
    }

    /**
     * After the session has closed there is no camera to release, so onFinish runs right away;
     * otherwise the camera is released without a status message.
     */
    internal fun detachHost(onFinish: () -> Unit) {
        if (sessionClosed) {
            onFinish()
            return
        }
        releaseCamera(false, onFinish)
    }

    // Runs the pending release callback once the menu camera has been fully restored.
    internal fun tickEditor() {
        val after = cameraReleaseAfter ?: return
        // Both checks must pass: the close must no longer be pending and rendering must be
        // restored. Until then the callback waits for a later tick.
        if (!RtsNpcPlacementClient.isMenuCameraClosePending() &&
            RtsNpcPlacementClient.isMenuCameraRenderRestored()
        ) {
            // The field is cleared before the callback runs, so the callback can start a new
            // release or call attachHost.
            cameraReleaseAfter = null
            RtsNpcPlacementClient.finishMenuCameraSession()
            after()
        }
    }

    private fun releaseCamera(showStatus: Boolean, after: () -> Unit) {
        // Only one release can be pending at a time; a second request joins the pending one, and
        // its callback runs after the earlier one.
        val pending = cameraReleaseAfter
        if (pending != null) {
            cameraReleaseAfter = { pending(); after() }
            return
        }
        // If the release cannot begin, the session is finished and the callback runs at once, with
        // nothing left pending.
        if (!RtsNpcPlacementClient.beginMenuCameraRelease()) {
            RtsNpcPlacementClient.finishMenuCameraSession()
            after()
            return
        }
        cameraReleaseAfter = after
        // exit passes true and detachHost passes false, so only exiting shows the restoring-camera
        // status.
        if (showStatus) {
            owner.showStatus(Component.translatable("screen.dbe_npc.workspace.status.restoring_camera"))
        }
    }

    /**
     * This dialog has no text field, so it leaves both focus fields alone; close() runs before
     * confirm for the same reason as in the text input.
     */
    private fun showConfirmation(
        title: Component,
        message: Component,
        confirm: () -> Unit
    ) {
        val dialog = Dialog().setTitle(title.string)
        fun close() {
            dialogKeyAction = null
            dialog.close()
        }
        fun confirmAction() {
            close()
            confirm()
        }
        dialogKeyAction = { keyCode -> when (keyCode) {
            InputConstants.KEY_ESCAPE -> { close(); true }
            InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> { confirmAction(); true }
            else -> false
        } }
        dialog.overlay.layout { it.width(320f) }
        dialog.addContent(Label().also { label ->
            label.addClass("dbe-workspace-dialog-message")
            label.text = message
            label.layout { it.widthPercent(100f).minHeight(28f) }
            label.textStyle { it.adaptiveWidth(false).textWrap(TextWrap.WRAP).adaptiveHeight(true) }
        })
        val confirmButton = Button()
        confirmButton.addClass("__confirm-button__")
        confirmButton.text = Component.translatable("ldlib.gui.tips.confirm")
        confirmButton.setOnClick { confirmAction() }
        val cancelButton = Button()
        cancelButton.addClass("__cancel-button__")
        cancelButton.text = Component.translatable("ldlib.gui.tips.cancel")
        cancelButton.setOnClick { close() }
        dialog.addButton(confirmButton)
        dialog.addButton(cancelButton)
        dialog.darkenBackground().show(editorUi())
    }

    /**
     * Enter picks RENAME_MOVED. Escape and the skip button close the dialog without calling
     * resolve, so the caller gets no answer when the user skips.
     */
    private fun showMoveConflict(
        title: Component,
        message: Component,
        resolve: (LocalAssetMoveConflictChoice) -> Unit
    ) {
        val dialog = Dialog().setTitle(title.string)
        dialogKeyAction = { keyCode -> when (keyCode) {
            InputConstants.KEY_ESCAPE -> { dialogKeyAction = null; dialog.close(); true }
            InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> {
                dialogKeyAction = null; dialog.close()
                resolve(LocalAssetMoveConflictChoice.RENAME_MOVED); true
            }
            else -> false
        } }
        dialog.overlay.layout { it.width(392f) }
        dialog.addContent(Label().also { label ->
            label.addClass("dbe-workspace-dialog-message")
            label.text = message
            label.layout { it.widthPercent(100f).minHeight(28f) }
            label.textStyle { it.adaptiveWidth(false).textWrap(TextWrap.WRAP).adaptiveHeight(true) }
        })
        // The two rename choices are added in this order, before the skip button.
        listOf(
            LocalAssetMoveConflictChoice.RENAME_MOVED to "screen.dbe_npc.workspace.move_conflict.rename_moved",
            LocalAssetMoveConflictChoice.RENAME_EXISTING to "screen.dbe_npc.workspace.move_conflict.rename_existing"
        ).forEach { (choice, key) ->
            dialog.addButton(Button().also {
                it.text = Component.translatable(key)
                it.setOnClick { dialogKeyAction = null; dialog.close(); resolve(choice) }
            })
        }
        dialog.addButton(Button().also { it.text = Component.translatable("screen.dbe_npc.workspace.move_conflict.skip"); it.setOnClick { dialogKeyAction = null; dialog.close() } })
        dialog.darkenBackground().show(editorUi())
    }

    /**
     * requireNotNull throws IllegalArgumentException if the editor has no ModularUI yet, so
     * dialogs can only be shown once the UI is attached.
     */
    private fun editorUi(): ModularUI = requireNotNull(modularUI)

    companion object {
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.workspace.title")
        // WINDOW_ID is internal and is not used in this class.
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "workspace_editor")
        private const val LAYOUT_KEY = "spark.workspace_editor"
    }
}
