package cn.velvatec.ui.input_mapping

import cn.velvatec.input_mapping.asset.InputMappingAsset

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Screen hosting the input mapping editor inside an LDLib2 [EditorWindow].
 */
class InputMappingEditorScreen private constructor(
    private val parent: Screen,
    private val editorWindow: EditorWindow,
    private var initialTag: String? = null,
) : ModularUIScreen(
    ModularUI(inputEditorUi(editorWindow as UIElement))
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty(),
),
    InputMappingConfigurationScreen {
    /**
     * The window is opened with an InputMappingEditor factory, so its current editor is cast to
     * that type here.
     */
    private val editor: InputMappingEditor = editorWindow.currentEditor as InputMappingEditor

    /**
     * Opens the editor window and shows its current input mapping editor.
     */
    constructor(parent: Screen, initialTag: String? = null) : this(
        parent,
        EditorWindow.open(InputMappingEditor.WINDOW_ID) { InputMappingEditor(parent) },
        initialTag
    )

    /**
     * Opens the editor on the given asset instead of a stored one.
     */
    internal constructor(parent: Screen, fixtureAsset: InputMappingAsset, initialTag: String? = null) : this(
        parent,
        EditorWindow.open(InputMappingEditor.WINDOW_ID) { InputMappingEditor(parent, fixtureAsset) },
        initialTag
    )

    override fun init() {
        super.init()
        // Focus the requested tag once, after the UI has been built.
        initialTag?.let {
            // Cleared before focusing so a later init, such as after a resize, does not move the
            // selection back to this tag.
            initialTag = null
            focusInputTag(it)
        }
    }

    internal fun focusInputTag(tag: String) {
        editor.focusInputTag(tag)
    }

    // Closing returns to the parent screen.
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    // The editor gets the first chance to capture input before the default handling.
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        editor.captureMouseClicked(button) || super.mouseClicked(mouseX, mouseY, button)

    /**
     * Escape and the inventory key do not close this screen, so a key the editor captures,
     * including those, is handled only by the editor.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        editor.captureKeyPressed(keyCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        editor.captureMouseScrolled(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)

    /**
     * Pauses the game while the editor is open.
     */
    override fun isPauseScreen(): Boolean = true
}
