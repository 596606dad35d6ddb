/*
 * Registers a development-only client UI scenario that opens ModelSwitchScreen three times with
 * different inputs and screenshots each state. The builder calls run in chain order. Each
 * openScreen is followed by waits for the screen class, the modular UI and one key element, and
 * only then are frames advanced and a screenshot taken. The first pass passes only the player,
 * checks that three state elements exist, clicks reset and captures again. The later passes supply
 * an empty list, then a one-entry list plus a separate ModelIndex.
 */
package cn.velvatec.ui.npctest

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.npc.ModelSwitchScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "model_switch_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class ModelSwitchGalleryScenario : UIScenario {
    /**
     * A world is required because every screen is built from the client player; the whole run must
     * finish within 120000 ms, that is 120 seconds.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "model-switch", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // The frames(3) calls after each wait let three frames render before the screenshot is
        // taken.
        s.openScreen("Standalone model switch") { context ->
            ModelSwitchScreen(context.requirePlayer())
        }
            .awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-close")
            .checkExists("#model-switch-state-initial-populated")
            .checkExists("#model-switch-state-empty")
            .checkExists("#model-switch-state-invalid-model")
            .frames(3)
            .screenshot("model_switch_initial")
            .click("#model-switch-reset")
            .frames(3)
            .screenshot("model_switch_reset")
            .openScreen("Standalone model switch empty") { context ->
                ModelSwitchScreen(context.requirePlayer(), emptyList())
            }
            .awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-state-empty")
            .frames(3)
            .screenshot("model_switch_empty")
            .openScreen("Standalone model switch invalid model") { context ->
                ModelSwitchScreen(
                    context.requirePlayer(),
                    listOf(GALLERY_MODEL),
                    INVALID_MODEL,
                )
            }
            .awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-state-invalid-model")
            .frames(3)
            .screenshot("model_switch_invalid_model")
    }

    private companion object {
        /**
         * The only entry in the list given to the third screen; namespace and path are used
         * exactly as written.
         */
        val GALLERY_MODEL: ModelIndex =
            ModelIndex(
                "entity",
                ResourceLocation.fromNamespaceAndPath("dbe", "default"),
            )
        /**
         * Passed as the third constructor argument beside the one-entry list; the last pass then
         * waits for the invalid-model state element.
         */
        val INVALID_MODEL: ModelIndex =
            ModelIndex(
                "entity",
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "missing_gallery_model"),
            )
    }
}
