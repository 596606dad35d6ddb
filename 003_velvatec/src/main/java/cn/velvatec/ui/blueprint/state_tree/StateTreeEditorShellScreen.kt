/*
 * Hosts a state tree editor inside a ModularUI screen. The secondary constructor opens an
 * EditorWindow whose factory builds the StateTreeEditor, and the primary constructor wraps that
 * window's UI so that neither Esc nor the inventory key closes it. Most members forward to the
 * editor taken from the window's current editor. Closing hands control back to the parent screen,
 * each init resumes the canvas host, and each tick advances the editor.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.ui.documentation.PlayerGuide
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class StateTreeEditorShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(stateTreeEditorUi(editorWindow)).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false), Component.empty(),
) {
    /**
     * The cast throws ClassCastException if the window's current editor is not a StateTreeEditor.
     */
    private val editor = editorWindow.currentEditor as StateTreeEditor

    constructor(
        treeId: String,
        documentJson: String,
        scxmlXml: String,
        warnings: List<String>,
        parent: Screen?,
        packId: String = "default",
        canvasHost: StateTreeCanvasHost? = null,
        owner: StateTreeEditorOwner? = null,
    ) : this(
        parent,
        EditorWindow.open(StateTreeEditor.WINDOW_ID) {
            StateTreeEditor(
                treeId, documentJson, scxmlXml, warnings, parent, packId, canvasHost, owner,
            )
        },
    )

    /**
     * Closing always switches back to the parent screen that was passed in, rather than using the
     * default close.
     */
    override fun onClose() { minecraft?.setScreen(parent) }

    internal fun closeAfterDeletion() { minecraft?.setScreen(parent) }

    override fun init() {
        super.init()
        editor.resumeCanvasHost()
    }

    /**
     * The short-circuit chain gives the player guide the first chance at a key, then the editor,
     * then the default handling; the first handler that returns true stops the rest.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        PlayerGuide.handleKey(this, keyCode) || editor.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun tick() {
        super.tick()
        editor.tickEditor()
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    override fun isPauseScreen(): Boolean = false

    fun attachCanvasHost(host: StateTreeCanvasHost?) { editor.attachCanvasHost(host) }

    internal fun editorOwner(): StateTreeEditorOwner? = editor.editorOwner()

    fun legacyEditorScreen(): StateTreeEditorScreen? = editor.legacyEditorScreen()

    internal fun showOverwriteConfirmation(
        candidate: StateTreeEditorOwner,
        confirm: () -> Unit,
        cancel: () -> Unit,
    ): Boolean = editor.showOverwriteConfirmation(candidate, confirm, cancel)
}
