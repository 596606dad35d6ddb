/*
 * Hosts the combination editor controller in a pausing screen, with the UI built from the
 * controller's editorUi. Closing, or the controller's own close callback, returns to the parent
 * screen.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.input_mapping.asset.InputMappingAsset

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import net.minecraft.client.gui.screens.Screen

class InputMappingCombinationEditorScreen private constructor(
    private val parent: Screen,
    private val controller: InputMappingCombinationEditor,
) : ModularUIScreen(
    ModularUI.of(controller.editorUi),
    InputMappingCombinationEditor.TITLE,
), InputMappingConfigurationScreen {
    constructor(parent: Screen) : this(parent, InputMappingCombinationEditor())
    constructor(parent: Screen, fixtureAsset: InputMappingAsset) : this(
        parent,
        InputMappingCombinationEditor(fixtureAsset),
    )

    /**
     * Hands the controller this screen and a callback that switches back to the parent.
     */
    init {
        controller.attachHost(this) {
            minecraft?.setScreen(parent)
        }
    }

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    /**
     * The controller sees each key first; the default screen handling runs only if it returns
     * false.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        controller.keyPressed(keyCode) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun isPauseScreen(): Boolean = true
}
