/*
 * Hosts a StateTreeEditor inside a modular UI screen and returns to the parent screen when it
 * closes. The secondary constructor opens an editor window whose factory builds the editor from
 * the given tree data. The primary constructor then wraps that window's UI with Esc and
 * inventory-key closing turned off. The editor is read back as the window's current editor, and
 * the screen's init, tick and key-press calls are forwarded to it, while the remaining methods
 * delegate to it directly.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class StateTreeEditorShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(stateTreeEditorUi(editorWindow)).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false),
    Component.empty()
) {
    /**
     * A ClassCastException is thrown here if the window's current editor is anything other than a
     * StateTreeEditor.
     */
    private val editor: StateTreeEditor = editorWindow.getCurrentEditor() as StateTreeEditor

    constructor(treeId: String, documentJson: String, scxmlXml: String, warnings: List<String>, parent: Screen?, packId: String = "default", canvasHost: StateTreeCanvasHost? = null, owner: StateTreeEditorOwner? = null) : this(
        parent,
        EditorWindow.open(StateTreeEditor.WINDOW_ID) {
            StateTreeEditor(
                treeId,
                documentJson,
                scxmlXml,
                warnings,
                parent,
                packId,
                canvasHost,
                owner
            )
        }
    )

    /**
     * Returns to the parent rather than simply closing; when the parent is null, setScreen(null)
     * just closes this screen.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    /**
     * Leaves the same way as onClose, by returning to the parent screen.
     */
    internal fun closeAfterDeletion() {
        minecraft?.setScreen(parent)
    }

    override fun init() {
        super.init()
        // Runs after super.init so the UI is already built; Minecraft calls init again on resize,
        // so the canvas host is resumed each time.
        editor.resumeCanvasHost()
    }

    /**
     * The editor sees the key first, and the default screen handling runs only when the editor
     * returns false.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        editor.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun tick() {
        super.tick()
        editor.tickEditor()
    }

    /**
     * Keeps the game running while the editor is open.
     */
    override fun isPauseScreen(): Boolean = false

    fun attachCanvasHost(host: StateTreeCanvasHost?) {
        editor.attachCanvasHost(host)
    }

    internal fun editorOwner(): StateTreeEditorOwner? = editor.editorOwner()

    fun legacyEditorScreen(): StateTreeEditorScreen? = editor.legacyEditorScreen()

    internal fun showOverwriteConfirmation(candidate: StateTreeEditorOwner, confirm: () -> Unit, cancel: () -> Unit): Boolean {
        return editor.showOverwriteConfirmation(candidate, confirm, cancel)
    }
}
