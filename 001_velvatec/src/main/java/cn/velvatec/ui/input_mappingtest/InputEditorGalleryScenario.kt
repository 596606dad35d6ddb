/*
 * Defines a development-only client UI scenario that opens three input editor screens in turn and
 * checks each one renders its state markers. Each editor gets a small in-memory fixture from the
 * private builders, with CaptureParentScreen as its parent. The fixtures chain together: the
 * mapping fixture emits the two tags that the combination rule consumes, and the combination's
 * output tag is the input tag of the first route. The define chain runs in order, so every segment
 * waits for its screen and UI before clicking or capturing.
 */
package cn.velvatec.ui.input_mappingtest

import cn.velvatec.action.trigger.route.ActionRouteAsset
import cn.velvatec.action.trigger.route.ActionRouteBinding
import cn.velvatec.action.trigger.route.ActionRouteTriggerSource
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.asset.InputTagCombinationRule
import cn.velvatec.input_mapping.asset.InputTriggerType
import cn.velvatec.ui.input_mapping.ActionRouteEditorScreen
import cn.velvatec.ui.input_mapping.InputMappingCombinationEditorScreen
import cn.velvatec.ui.input_mapping.InputMappingEditorScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

/**
 * Registered into the ldlib2:ui_scenario registry only for the DEV_ONLY environment.
 */
@LDLRegisterClient(
    name = "input_editor_gallery",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
public class InputEditorGalleryScenario : UIScenario {
    /**
     * The scenario needs a loaded world, and the 120_000 ms timeout allows two minutes for all
     * three editor segments.
     */
    public override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "input", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    /**
     * Each segment opens an editor, waits for its screen, its modular UI and its reload element,
     * then checks that the initial, empty and validation-error state elements exist. It waits
     * three frames before the first screenshot so layout can settle. The mapping segment waits two
     * frames after each add click and captures a screenshot in between. The combination and route
     * segments click add twice back to back and capture once afterwards. The screenshot names are
     * the keys the outputs are stored under.
     */
    public override fun define(s: ScenarioBuilder) {
        s.openScreen("Input mapping editor") { InputMappingEditorScreen(CaptureParentScreen(), mappingFixture()) }
            .awaitScreen(InputMappingEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#mapping-reload")
            .checkExists("#mapping-state-initial-populated")
            .checkExists("#mapping-state-empty")
            .checkExists("#mapping-state-validation-error")
            .frames(3)
            .screenshot("input_mapping_initial")
            .click("#mapping-add")
            .frames(2)
            .screenshot("input_mapping_pending")
            .click("#mapping-add")
            .frames(2)
            .screenshot("input_mapping_validation_error")

            .openScreen("Input combination editor") { InputMappingCombinationEditorScreen(CaptureParentScreen(), combinationFixture()) }
            .awaitScreen(InputMappingCombinationEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#combination-reload")
            .checkExists("#combination-state-initial-populated")
            .checkExists("#combination-state-empty")
            .checkExists("#combination-state-validation-error")
            .frames(3)
            .screenshot("input_combination_initial")
            .click("#combination-add")
            .click("#combination-add")
            .frames(2)
            .screenshot("input_combination_validation_error")

            .openScreen("Action input route editor") { ActionRouteEditorScreen(CaptureParentScreen(), routeFixture()) }
            .awaitScreen(ActionRouteEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#route-reload")
            .checkExists("#route-state-initial-populated")
            .checkExists("#route-state-empty")
            .checkExists("#route-state-validation-error")
            .frames(3)
            .screenshot("action_input_route_initial")
            .click("#route-add")
            .click("#route-add")
            .frames(2)
            .screenshot("action_input_route_validation_error")
    }

    /**
     * Two bindings: keyCode 65 on PRESS emits input.light_attack, and keyCode 66 on HOLD with a
     * 0.5 second hold and InputModifiers(true) emits input.heavy_attack.
     */
    private fun mappingFixture(): InputMappingAsset = InputMappingAsset(
        bindings = listOf(
            InputMappingBinding(
                "gallery-light",
                true,
                keyCode = 65,
                trigger = InputTriggerType.PRESS,
                outputTag = "input.light_attack"
            ),
            InputMappingBinding(
                "gallery-heavy",
                true,
                keyCode = 66,
                modifiers = InputModifiers(true),
                trigger = InputTriggerType.HOLD,
                holdSeconds = 0.5,
                outputTag = "input.heavy_attack"
            )
        )
    )

    /**
     * One enabled rule combining the two tags from mappingFixture into input.combo.power; the
     * positional true and 0.6 values are passed as they stand.
     */
    private fun combinationFixture(): InputMappingAsset = InputMappingAsset(
        combinations = listOf(
            InputTagCombinationRule(
                "gallery-light-heavy",
                true,
                listOf("input.light_attack", "input.heavy_attack"),
                true,
                0.6,
                outputTag = "input.combo.power"
            )
        )
    )

    /**
     * The INPUT route listens for input.combo.power, the output of combinationFixture, with
     * priority 10. The EVENT route matches by eventId instead of a tag, and leaves priority at its
     * default.
     */
    private fun routeFixture(): ActionRouteAsset = ActionRouteAsset(
        routes = listOf(
            ActionRouteBinding(
                "gallery-input-route",
                true,
                triggerSource = ActionRouteTriggerSource.INPUT,
                inputTag = "input.combo.power",
                targetAction = "gallery_power_attack",
                targetSlot = "upper_body",
                priority = 10
            ),
            ActionRouteBinding(
                "gallery-event-route",
                true,
                triggerSource = ActionRouteTriggerSource.EVENT,
                eventId = "block_succeeded",
                targetAction = "gallery_counter",
                targetSlot = "upper_body"
            )
        )
    )
}
