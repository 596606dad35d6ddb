/*
 * Shows an InputMappingEditor inside an editor window wrapped with the input-editor stylesheets.
 * Mouse clicks, key presses and vertical scrolls go to the editor's capture methods first, and the
 * default handling runs only if the editor does not consume them.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.input_mapping.asset.InputMappingAsset

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class InputMappingEditorScreen private constructor(
    private val parent: Screen,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(inputEditorUi(editorWindow))
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty()
), InputMappingConfigurationScreen {
    /**
     * The cast assumes that the window's current editor is the InputMappingEditor made by the
     * factory; any other type throws ClassCastException.
     */
    private val editor = editorWindow.currentEditor as InputMappingEditor

    constructor(parent: Screen) : this(
        parent,
        EditorWindow.open(InputMappingEditor.WINDOW_ID) { InputMappingEditor(parent) },
    )
    constructor(parent: Screen, fixtureAsset: InputMappingAsset) : this(
        parent,
        EditorWindow.open(InputMappingEditor.WINDOW_ID) {
            InputMappingEditor(parent, fixtureAsset)
        },
    )

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        editor.captureMouseClicked(button) || super.mouseClicked(mouseX, mouseY, button)

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        editor.captureKeyPressed(keyCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)

    /**
     * Only the vertical scroll amount is passed to the editor.
     */
    override fun mouseScrolled(
        mouseX: Double,
        mouseY: Double,
        scrollX: Double,
        scrollY: Double,
    ): Boolean =
        editor.captureMouseScrolled(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)

    override fun isPauseScreen(): Boolean = true
}
