/*
 * Runs a developer UI scenario that opens the input mapping editor, the combination editor and the
 * action route editor in turn, each on an in-memory fixture, and screenshots them. For each screen
 * the chain waits for the screen, its modular UI and a reload element, then checks that three
 * state elements exist. Only the mapping editor gets navigation steps, and each of those steps
 * ends with a focusInputTag call. Clicking an add button a second time comes before each
 * validation-error capture.
 */
package cn.velvatec.ui.input_mapping.uitest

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

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

/** Developer-only scenario that checks and captures screenshots of the three input editors. */
@LDLRegisterClient(
    name = "input_editor_gallery",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class InputEditorGalleryScenario : UIScenario {
    /**
     * The scenario needs a loaded world and has a 120_000 ms, that is two-minute, timeout.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "input", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    /**
     * Step order matters: each step ends by focusing a tag, and the next awaitElement holds until
     * that focus change has shown its view, so moving or dropping a focusInputTag call leaves the
     * following check looking at the wrong view.
     */
    override fun define(s: ScenarioBuilder) {
        s.openScreen("Input mapping editor") {
            // The screen consumes initialTag once in init, so the first step finds the heavy
            // attack binding already selected without any click.
            InputMappingEditorScreen(CaptureParentScreen(), mappingFixture(), initialTag = "input.heavy_attack")
        }
            .awaitScreen(InputMappingEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#mapping-reload")
            .checkExists("#mapping-state-initial-populated")
            .checkExists("#mapping-state-empty")
            .checkExists("#mapping-state-validation-error")
            .step("tag navigation selects the matching mapping rather than the first UUID") { ctx ->
                val selected = ctx.el("#mapping-list .selected").text()
                // The selected row must show the output tag and not the binding id, since the
                // fixture binding with this tag has id gallery-heavy.
                check(selected.contains("input.heavy_attack") && !selected.contains("gallery-heavy"))
                // The output tag field must hold the focused tag too; the next line then focuses
                // the combination rule's output, input.combo.power.
                check(ctx.el("#mapping-output-tag").text() == "input.heavy_attack")
                (ctx.mc().screen as InputMappingEditorScreen).focusInputTag("input.combo.power")
            }
            .awaitElement("#combination-back")
            .step("combination output navigation selects its real rule") { ctx ->
                val selected = ctx.el("#combination-list .selected").text()
                // The selected combination row must show input.combo.power but not its rule id
                // gallery-light-heavy; input.missing is then focused, which no fixture binding or
                // rule outputs.
                check(selected.contains("input.combo.power") && !selected.contains("gallery-light-heavy"))
                (ctx.mc().screen as InputMappingEditorScreen).focusInputTag("input.missing")
            }
            .awaitElement("#mapping-back")
            .step("a tag without a mapping does not select an unrelated binding") { ctx ->
                check(ctx.el("#mapping-details").element().children.none { it is Button })
                // With no binding for input.missing the details pane holds no Button and the
                // status must name the tag; heavy_attack is then focused again so the screenshots
                // start from a selected binding.
                check(ctx.el("#mapping-status").text().contains("input.missing"))
                (ctx.mc().screen as InputMappingEditorScreen).focusInputTag("input.heavy_attack")
            }
            // Wait a few frames before each capture.
            .frames(3)
            .screenshot("input_mapping_initial")
            .click("#mapping-add")
            .frames(2)
            .screenshot("input_mapping_pending")
            .click("#mapping-add")
            .frames(2)
            .screenshot("input_mapping_validation_error")

            .openScreen("Input combination editor") {
                // Built from combinationFixture alone, so this asset has the one combination rule
                // and no bindings.
                InputMappingCombinationEditorScreen(CaptureParentScreen(), combinationFixture())
            }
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

            .openScreen("Action input route editor") {
                // Holds one input-triggered route on the combination's output tag
                // input.combo.power and one event-triggered route keyed by eventId instead of
                // inputTag.
                ActionRouteEditorScreen(CaptureParentScreen(), routeFixture())
            }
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
     * Two bindings: a press binding for the light attack and a hold binding with the control
     * modifier and holdSeconds 0.5 for the heavy attack; the combinations are copied from
     * combinationFixture so input.combo.power exists as an output for navigation.
     */
    private fun mappingFixture(): InputMappingAsset = InputMappingAsset(
        bindings = listOf(
            InputMappingBinding(
                id = "gallery-light",
                enabled = true,
                keyCode = 65,
                trigger = InputTriggerType.PRESS,
                outputTag = "input.light_attack",
            ),
            InputMappingBinding(
                id = "gallery-heavy",
                enabled = true,
                keyCode = 66,
                modifiers = InputModifiers(control = true),
                trigger = InputTriggerType.HOLD,
                holdSeconds = 0.5,
                outputTag = "input.heavy_attack",
            ),
        ),
        combinations = combinationFixture().combinations,
    )

    /**
     * One enabled rule joining the light and heavy attack tags with maxIntervalSeconds 0.6 and
     * output input.combo.power; the unnamed true fills the parameter right after inputTags.
     */
    private fun combinationFixture(): InputMappingAsset = InputMappingAsset(
        combinations = listOf(
            InputTagCombinationRule(
                id = "gallery-light-heavy",
                enabled = true,
                inputTags = listOf("input.light_attack", "input.heavy_attack"),
                true,
                maxIntervalSeconds = 0.6,
                outputTag = "input.combo.power",
            ),
        ),
    )

    /**
     * Both routes target upper_body; only the input route sets priority, to 10, while the event
     * route takes the constructor default.
     */
    private fun routeFixture(): ActionRouteAsset = ActionRouteAsset(
        routes = listOf(
            ActionRouteBinding(
                id = "gallery-input-route",
                enabled = true,
                triggerSource = ActionRouteTriggerSource.INPUT,
                inputTag = "input.combo.power",
                targetAction = "gallery_power_attack",
                targetSlot = "upper_body",
                priority = 10,
            ),
            ActionRouteBinding(
                id = "gallery-event-route",
                enabled = true,
                triggerSource = ActionRouteTriggerSource.EVENT,
                eventId = "block_succeeded",
                targetAction = "gallery_counter",
                targetSlot = "upper_body",
            ),
        ),
    )
}
