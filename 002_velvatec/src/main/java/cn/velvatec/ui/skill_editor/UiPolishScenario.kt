/*
 * Drives a development-only UI scenario that opens the typed timeline shell of the animation
 * editor for a default entity model. It waits for the shell screen and its modular UI, then clicks
 * the attributes, tags and actions skill tabs in turn, taking a screenshot after each, and finally
 * closes the screen; nothing is edited or saved.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(name = "ui_polish", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class UiPolishScenario : UIScenario {
    /**
     * Needs a loaded world and allows up to 240_000 ms, i.e. four minutes, for the whole run.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(240_000) }
    override fun define(s: ScenarioBuilder) {
        s.openScreen("open polished skill editor") { AnimationEditorScreen(object : Screen(Component.literal("UI polish")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell() }
            .awaitScreen(AnimationEditorShellScreen::class.java).awaitModularUI()
            .click("#skill-tab-attributes").screenshot("polish_attributes")
            .click("#skill-tab-tags").screenshot("polish_tags")
            .click("#skill-tab-actions").screenshot("polish_actions")
            .teardown("close read only visual inspection") { it.mc().setScreen(null) }
    }
}
