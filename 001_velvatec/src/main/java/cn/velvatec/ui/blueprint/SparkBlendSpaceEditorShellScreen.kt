/*
 * Hosts the blend-space editor in a full Minecraft screen. The secondary constructor opens the
 * editor window with an owner-bound editor. The primary constructor wraps that window in a
 * ModularUI that does not close itself on Escape or the inventory key. Key presses go first to the
 * editor's priority handler, then to the UI, then to the owner. The canvas host is attached on
 * init and detached on removal, and closing returns to the parent screen without pausing the game.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class SparkBlendSpaceEditorShellScreen private constructor(
    private val parent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(UI.of(editorWindow, MODERN_LSS, SPARK_AUTHORING_LSS, SPARK_DIALOG_LSS))
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty(),
) {
    /**
     * Throws ClassCastException if the window's current editor is of another type.
     */
    private val editor: SparkBlendSpaceEditor = editorWindow.currentEditor as SparkBlendSpaceEditor

    constructor(parent: Screen?, owner: SparkBlendSpaceEditorOwner) : this(
        parent,
        EditorWindow.open(SparkBlendSpaceEditor.WINDOW_ID) { SparkBlendSpaceEditor(owner) },
    )

    override fun init() {
        super.init()
        editor.attachHost()
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (editor.handlePriorityKey(keyCode)) return true
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true
        return editor.keyPressed(keyCode, scanCode, modifiers)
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
