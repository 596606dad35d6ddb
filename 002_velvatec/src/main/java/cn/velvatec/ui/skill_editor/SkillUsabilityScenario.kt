/*
 * A development-only UI test scenario that drives the skill editor of the animation editor's typed
 * timeline shell and checks that existing tag and attribute data can be browsed. Each step is
 * chained through ScenarioBuilder. Editing dialogs are entered with a local press-and-release
 * helper. The two halves of that helper share captured click coordinates, so the release lands
 * where the press did. hasId searches an element subtree for an id, and several states are saved
 * as screenshots along the way.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.input_mapping.InputMappingEditorScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import kotlin.jvm.internal.Ref
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_usability",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * The registration above places this scenario in the ui_scenario registry under the spark group,
 * with the DEV_ONLY environment.
 */
class SkillUsabilityScenario : UIScenario {

    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world. The 120 000 ms limit covers the whole chain,
        // including two round trips through the input mapping editor.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // FloatRef boxes let the press step write coordinates that the later release step reads.
        // Every clickClosing call reuses the same pair, so each press overwrites the last one, and
        // each press must be followed by its own release before the next press.
        val clickX = Ref.FloatRef()
        val clickY = Ref.FloatRef()

        // Press on the element's centre, then release at the same spot even if the element is gone by then.
        fun ScenarioBuilder.clickClosing(selector: String): ScenarioBuilder =
            step("press $selector before controls close") { context ->
                val bounds = context.query().withId(selector.removePrefix("#")).one().bounds()
                // The centre is captured at press time because the release step can no longer
                // query an element that the press has closed.
                clickX.element = bounds.centerX()
                clickY.element = bounds.centerY()
                context.input().mouseDown(clickX.element, clickY.element, 0)
            }
                .step("release $selector") {
                    // Button 0 is the left mouse button in GLFW numbering, matching the press.
                    it.input().mouseUp(clickX.element, clickY.element, 0)
                }

        // The cancel button closes the tag editor as it is clicked, so it needs the closing-safe
        // click.
        fun ScenarioBuilder.cancelEdit(): ScenarioBuilder = clickClosing("#tag-cancel")

        s.openScreen("browse the real player's existing skill data") {
            AnimationEditorScreen(
                object : Screen(Component.literal("Skill usability")) {},
                ModelIndex("entity", ResourceLocation.parse("dbe:default")),
            ).createTypedTimelineShell()
        }
            .awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .step("apply requested physical viewport after editor initialization") {
                // The property is read as "WIDTHxHEIGHT". For example, "1280x720" gives [1280,
                // 720]. The empty default splits to [""], which parses to an empty list.
                // Non-numeric parts are dropped.
                val size = System.getProperty("ldlib2.uitest.window", "")
                    .split('x')
                    .mapNotNull(String::toIntOrNull)
                // The window is resized only when exactly two integers survive parsing. For
                // example, "1280x720x2" yields three and is ignored.
                if (size.size == 2) {
                    // The resize happens after the editor has initialized, and the three frames
                    // that follow give the layout time to settle.
                    GLFW.glfwSetWindowSize(it.mc().window.window, size[0], size[1])
                }
            }
            .frames(3)
            .click("#skill-tab-tags")
            .step("existing state tags are visible without selecting or creating a library") { context ->
                check(hasId(context.el("#tag-manager-content").element(), "tag-edit-State.damaged"))
            }
            .clickClosing("#tag-edit-Effect")
            .step("first unfiltered tag opens") { context ->
                check(context.el("#tag-name").text() == "Effect")
            }
            .cancelEdit()
            .typeInto("#tag-search", "State.damaged")
            .clickClosing("#tag-edit-State.damaged")
            .step("state edit uses the existing definition") { context ->
                check(context.el("#tag-name").text() == "State.damaged")
            }
            .screenshot("existing_state_tag")
            .cancelEdit()
            .click("#tag-category-action")
            .typeInto("#tag-search", "Attack.heavy")
            .clickClosing("#tag-edit-Attack.heavy")
            .step("legacy action tag is reachable across source files") { context ->
                check(context.el("#tag-name").text() == "Attack.heavy")
            }
            .screenshot("existing_action_tag")
            .cancelEdit()
            .click("#tag-category-equipment")
            .typeInto("#tag-search", "Weapon.Type.Sword")
            .clickClosing("#tag-edit-Weapon.Type.Sword")
            .step("weapon tag is reachable without changing source filter") { context ->
                check(context.el("#tag-name").text() == "Weapon.Type.Sword")
            }
            .screenshot("existing_equipment_tag")
            .cancelEdit()
            .typeInto("#tag-search", "Equipment.TestSwordShield")
            .clickClosing("#tag-edit-Equipment.TestSwordShield")
            .step("nested equipment rules open") { context ->
                check(context.el("#tag-operation-root").bounds().height() >= 20f)
            }
            .cancelEdit()
            .click("#tag-category-condition")
            .typeInto("#tag-search", "Condition.TestDead")
            .clickClosing("#tag-edit-Condition.TestDead")
            .step("nested condition rules open") { context ->
                check(context.el("#tag-operation-root").bounds().height() >= 20f)
            }
            .cancelEdit()
            .click("#skill-tab-attributes")
            .step("existing stamina table opens automatically") { context ->
                check(hasId(context.el("#attribute-profile-content").element(), "attribute-edit-dbe_npc-stamina"))
            }
            .screenshot("existing_stamina_table")
            .click("#skill-tab-tags")
            .click("#skill-tab-attributes")
            .click("#skill-tab-tags")
            .click("#tag-category-state")
            .typeInto("#tag-search", "Effect")
            .clickClosing("#tag-edit-Effect")
            .step("unfiltered parent tag opens after leaving attribute editing") { context ->
                check(context.el("#tag-name").text() == "Effect")
            }
            .cancelEdit()
            .click("#skill-tab-actions")
            .click("#skill-tab-tags")
            .typeInto("#tag-search", "")
            .screenshot("tag_list_compact")
            .click("#tag-category-input")
            .typeInto("#tag-search", "Input")
            .apply {
                // The input tag editor is opened twice to show it can be re-entered after
                // returning to the shell. Each pass visits combinations and action routes, goes
                // back from each, then leaves through mapping-back. The screenshots are named
                // input_tag_editor_0 and input_tag_editor_1.
                repeat(2) { index ->
                    clickClosing("#tag-edit-Input")
                        .awaitScreen(InputMappingEditorScreen::class.java)
                        .awaitElement("#mapping-back")
                        .screenshot("input_tag_editor_$index")
                        .clickClosing("#mapping-combinations")
                        .awaitElement("#combination-back")
                        .clickClosing("#combination-back")
                        .awaitElement("#mapping-back")
                        .clickClosing("#mapping-action-routes")
                        .awaitElement("#route-back")
                        .clickClosing("#route-back")
                        .awaitElement("#mapping-back")
                        .clickClosing("#mapping-back")
                        .awaitScreen(AnimationEditorShellScreen::class.java)
                }
            }
            .teardown("close read only skill browsing") {
                // Passing null as the screen closes the current one.
                it.mc().setScreen(null)
            }
    }

    private fun hasId(element: UIElement, id: String): Boolean {
        // The search is depth-first and checks the root itself first. Because any()
        // short-circuits, the walk stops at the first element whose id matches.
        return element.id == id || element.children.any { hasId(it, id) }
    }
}
