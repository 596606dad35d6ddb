/*
 * Hosts an ActionRouteEditor controller in a ModularUIScreen built from the controller's editorUi.
 * Init attaches this screen to the controller with a callback that returns to the parent screen.
 * One public constructor creates a default controller, and the other builds one from a fixture
 * asset. A key press goes to the controller first and reaches the default handling only when the
 * controller returns false.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.action.trigger.route.ActionRouteAsset
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import net.minecraft.client.gui.screens.Screen

internal class ActionRouteEditorScreen private constructor(
    private val parent: Screen,
    private val controller: ActionRouteEditor,
) : ModularUIScreen(ModularUI.of(controller.editorUi), ActionRouteEditor.TITLE), InputMappingConfigurationScreen {
    init {
        controller.attachHost(this) { minecraft?.setScreen(parent) }
    }

    constructor(parent: Screen) : this(parent, ActionRouteEditor())
    constructor(parent: Screen, fixtureAsset: ActionRouteAsset) : this(parent, ActionRouteEditor(fixtureAsset))

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = controller.keyPressed(keyCode) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun isPauseScreen(): Boolean = true
}
