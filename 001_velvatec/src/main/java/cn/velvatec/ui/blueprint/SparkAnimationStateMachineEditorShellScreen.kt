/*
 * Hosts a SparkAnimationStateMachineEditor, opened through EditorWindow, as a full modular UI
 * screen styled by three stylesheets, where neither Esc nor the inventory key closes it. The
 * editor is attached as host when the screen initialises and detached when it is removed. Key
 * presses reach the editor only when the base screen does not consume them, and closing returns to
 * the parent screen.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class SparkAnimationStateMachineEditorShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(
        UI.of(
            editorWindow,
            MODERN_LSS,
            SPARK_AUTHORING_LSS,
            SPARK_DIALOG_LSS,
        ),
    )
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty(),
) {
    constructor(parent: Screen?, owner: SparkStateMachineEditorOwner) : this(
        parent,
        EditorWindow.open(SparkAnimationStateMachineEditor.WINDOW_ID) {
            SparkAnimationStateMachineEditor(owner)
        },
    )

    /**
     * The cast holds because the only public constructor opens the window with a factory that
     * builds this editor type.
     */
    private val editor = editorWindow.currentEditor as SparkAnimationStateMachineEditor

    override fun init() {
        super.init()
        editor.attachHost()
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Short-circuit order: the editor sees the key only when the base UI returned false.
        return super.keyPressed(keyCode, scanCode, modifiers) ||
            editor.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun isPauseScreen(): Boolean = false

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun removed() {
        editor.detachHost()
        super.removed()
    }
}
