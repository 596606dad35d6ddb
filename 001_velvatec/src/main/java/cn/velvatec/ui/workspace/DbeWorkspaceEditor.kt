/*
 * Builds a docked editor screen from the owner's navigation, page and status views, and hands the
 * owner its close, confirm and text-input actions. It also runs a client menu camera session.
 * Exiting first asks the owner for a context change. It then starts a camera release, which
 * finishes on a later tickEditor call once the camera reports no close pending and render
 * restored. The stored callback then commits the owner's asset mutations, sends the metadata
 * commit payload, disposes the owner and calls the base exit. The exitPending and sessionClosed
 * flags make repeated exit calls do nothing.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.animation.C2SCommitAnimationEditorMetadataPayload
import cn.velvatec.tools.editor.SparkEditor

import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * The owner defaults to a fresh instance, which is how createNewEditorInstance builds a new
 * editor; its view set supplies every docked view configured below.
 */
internal class DbeWorkspaceEditor(internal val owner: DbeWorkspaceTypedShellScreen.Owner = DbeWorkspaceTypedShellScreen.Owner()) :
    SparkEditor() {
    private val view = owner.view
    /**
     * Tracks the field of the open input dialog so hasFocusedTextInput can report whether it is
     * focused.
     */
    private var focusedTextInput: TextField? = null
    /**
     * Non-null while a camera release is in progress; holds the callbacks that tickEditor runs
     * once the camera is restored.
     */
    private var cameraReleaseAfter: (() -> Unit)? = null
    private var exitPending = false
    private var sessionClosed = false

    init {
        view.navigationView.setName("screen.dbe_npc.workspace.pack.local")
        view.pageView.setName("screen.dbe_npc.workspace.title")
        view.statusView.setName("screen.dbe_npc.workspace.npc.field.status")
        // Views can be neither removed nor floated, so the fixed layout set up below cannot be
        // broken apart.
        view.all.forEach {
            it.setCanRemove(false)
            it.setFloatable(false)
        }
        addChild(view.statusView)
        useFixedTwoPaneLayout(view.navigationView, view.pageView, 14f)
        // Inner padding is cleared on every container, and only the page view's container also
        // gets the camera style classes.
        view.all.forEach { dockedView ->
            dockedView.getViewContainer()?.also { container ->
                container.addClass("dbe-workspace-native-container")
                container.layout { it.paddingAll(0f) }
                container.tabView.tabContentContainer.addClass("dbe-workspace-native-content")
                container.tabView.tabContentContainer.layout { it.paddingAll(0f) }
                if (dockedView === view.pageView) {
                    container.addClass("dbe-workspace-camera-container")
                    container.tabView.tabContentContainer.addClass("dbe-workspace-camera-content")
                }
            }
        }
        // The owner's callbacks are registered before owner.bind() runs.
        owner.setCloseAction(this::close)
        owner.setConfirmAction(this::showConfirmation)
        owner.setInputAction(this::showTextInput)
        owner.bind()
    }

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    override fun onPrepareInspectorView() = Unit

    override fun onPrepareHistoryView() = Unit

    override fun onPrepareResourceView() = Unit

    override fun createNewEditorInstance(): Editor = DbeWorkspaceEditor()

    override fun getTitle(): Component = TITLE

    override fun saveLayoutAndCloseFloating() {
        // The layout is saved under LAYOUT_KEY before the base class closes floating windows.
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    override fun exit(onFinish: Runnable?) {
        if (exitPending || sessionClosed) {
            return
        }
        owner.requestActiveContextChange {
            // The flags are checked again because the context change may complete later, after
            // another exit has already started.
            if (exitPending || sessionClosed) return@requestActiveContextChange
            exitPending = true
            // The sessionClosed flag is set only after the owner is disposed, and just before the
            // base exit.
            releaseCamera(showStatus = true) {
                owner.commitWorkspaceAssetMutations()
                PacketDistributor.sendToServer(C2SCommitAnimationEditorMetadataPayload)
                owner.dispose()
                sessionClosed = true
                super.exit(onFinish)
            }
        }
    }

    private fun showTextInput(title: Component, prompt: Component, initial: String, submit: (String) -> Unit) {
        val input = TextField().also {
            // The validator caps the text at 64 characters.
            it.setTextValidator { value -> value.length <= 64 }
            it.setText(initial, false)
            it.layout { layout -> layout.widthPercent(100f).height(20f) }
        }
        val dialog = Dialog().setTitle(title.string)
        focusedTextInput = input
        dialog.overlay.layout { it.width(320f) }
        dialog.addContent(Label().setText(prompt))
        dialog.addContent(input)
        dialog.addButton(Button().apply {
            setText(Component.translatable("ldlib.gui.tips.confirm"))
            setOnClick {
                // The field is cleared only if it is still this dialog's field, so a field from a
                // newer dialog stays tracked.
                if (focusedTextInput === input) focusedTextInput = null
                dialog.close()
                // The dialog closes before submit receives the trimmed text, so "  Guard  " is
                // passed as "Guard".
                submit(input.text.trim())
            }
        })
        dialog.addButton(Button().apply {
            setText(Component.translatable("ldlib.gui.tips.cancel"))
            setOnClick {
                if (focusedTextInput === input) focusedTextInput = null
                dialog.close()
            }
        })
        dialog.darkenBackground().show(editorUi())
        input.focus()
    }

    /**
     * A null field yields false.
     */
    internal fun hasFocusedTextInput(): Boolean = focusedTextInput?.isFocused == true

    internal fun attachHost() {
        // Does nothing after the session closes or while a release is pending, so a release
        // already in progress is not undone.
        if (sessionClosed || cameraReleaseAfter != null) return
        RtsNpcPlacementClient.beginMenuCameraSession()
        RtsNpcPlacementClient.ensureMenuCamera()
    }

    internal fun detachHost(onFinish: () -> Unit) {
        // Once the session is closed, there is no camera to release, so the callback runs at once.
        if (sessionClosed) {
            onFinish()
            return
        }
        releaseCamera(showStatus = false, onFinish = onFinish)
    }

    internal fun tickEditor() {
        // Waits without effect until a release is pending and the camera is restored, and clears
        // the field before running the callback.
        val finish = cameraReleaseAfter ?: return
        if (RtsNpcPlacementClient.isMenuCameraClosePending() ||
            !RtsNpcPlacementClient.isMenuCameraRenderRestored()
        ) {
            return
        }
        cameraReleaseAfter = null
        RtsNpcPlacementClient.finishMenuCameraSession()
        finish()
    }

    private fun releaseCamera(showStatus: Boolean, onFinish: () -> Unit) {
        // Only one release runs at a time; a second request joins the running one, and its
        // onFinish runs after the earlier callback.
        val pending = cameraReleaseAfter
        // A second request joins the running release, and its onFinish runs after the earlier
        // callback.
        if (pending != null) {
            cameraReleaseAfter = { pending(); onFinish() }
            return
        }
        // If no release can begin, the session is finished and the callback runs at once, with no
        // status shown.
        if (!RtsNpcPlacementClient.beginMenuCameraRelease()) {
            RtsNpcPlacementClient.finishMenuCameraSession()
            onFinish()
            return
        }
        cameraReleaseAfter = onFinish
        if (showStatus) {
            owner.showStatus(Component.translatable("screen.dbe_npc.workspace.status.restoring_camera"))
        }
    }

    private fun showConfirmation(title: Component, message: Component, confirmed: () -> Unit) {
        val dialog = Dialog().setTitle(title.string)
        dialog.overlay.layout { it.width(320f) }
        dialog.addContent(Label().apply {
            addClass("dbe-workspace-dialog-message")
            setText(message)
            layout { it.widthPercent(100f).minHeight(28f) }
        })
        dialog.addButton(Button().apply {
            addClass("__confirm-button__")
            setText(Component.translatable("ldlib.gui.tips.confirm"))
            setOnClick {
                dialog.close()
                confirmed()
            }
        })
        dialog.addButton(Button().apply {
            addClass("__cancel-button__")
            setText(Component.translatable("ldlib.gui.tips.cancel"))
            setOnClick { dialog.close() }
        })
        dialog.darkenBackground().show(editorUi())
    }

    /**
     * Throws IllegalArgumentException if the editor is not attached to a ModularUI.
     */
    private fun editorUi(): ModularUI = requireNotNull(getModularUI())

    companion object {
        internal val WINDOW_ID: ResourceLocation =
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "workspace_editor")

        private const val LAYOUT_KEY = "spark.workspace_editor"
        private val TITLE = Component.translatable("screen.dbe_npc.workspace.title")
    }
}
