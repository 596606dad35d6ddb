/*
 * Runs a UI test against the "default" pack's real zombie/zombie_attack_1 skill. It checks that
 * the skills list shows only skills whose model equals the selected model binding, and that
 * switching the selector does not change the skill's own model. It also checks that a save
 * publishes only the enabled toggle. A snapshot is taken in the first step. After one toggle and
 * save, storage must equal that snapshot with one flag flipped, and after a second toggle and save
 * it must equal the snapshot exactly.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_model_scope",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class SkillModelScopeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        val zombie = ActionModelBinding("dbe:zombie", "entity")
        val skeleton = ActionModelBinding("dbe:skeleton", "entity")
        val id = "zombie/zombie_attack_1"
        val storage = SkillAssetStorage("default")
        // Filled by the first step. All later storage comparisons are made against this snapshot.
        var original: Map<String, SkillAsset> = emptyMap()
        var x = 0f
        var y = 0f

        // Presses at the element's centre in one step and releases at the same stored x, y in the
        // next step.
        fun ScenarioBuilder.press(buttonId: String): ScenarioBuilder {
            return step("press $buttonId") { context ->
                val b = context.el("#$buttonId").bounds()
                x = b.centerX()
                y = b.centerY()
                context.input().mouseDown(x, y, 0)
            }.step("release $buttonId") { it.input().mouseUp(x, y, 0) }
        }

        fun ScenarioBuilder.model(value: ActionModelBinding): ScenarioBuilder {
            return press("skill-model").step("pick ${value.modelId}") { context ->
                val selector = context.el("#skill-model").`as`(Selector::class.java)
                // Finds the row through the binding's index in candidates, so the rows of listView
                // are taken to follow candidate order. A binding that is not a candidate gives
                // index -1 and the lookup throws.
                val row = selector.listView.children[selector.candidates.indexOf(value)] as UIElement
                x = row.positionX + row.sizeWidth / 2f
                y = row.positionY + row.sizeHeight / 2f
                context.input().mouseDown(x, y, 0)
            }.step("release model choice") { it.input().mouseUp(x, y, 0) }
        }

        // Collects the id of the element and of all its descendants depth-first, using "" where an
        // id is null.
        fun ids(element: UIElement): List<String> =
            listOf(element.id ?: "") + element.children.flatMap { ids(it as UIElement) }

        fun ScenarioBuilder.verify(model: ActionModelBinding): ScenarioBuilder {
            // Expected ids come from stored skills bound to the model, with '/' replaced by '-'.
            // For example, zombie/zombie_attack_1 becomes skill-item-zombie-zombie_attack_1.
            return step("only ${model.modelId} skills are visible") { context ->
                val expected = storage.all().values.filter { it.model == model }
                    .map { "skill-item-${it.id.replace('/', '-')}" }.toSet()
                val actual = ids(context.el("#skills-list").element()).filter { it.startsWith("skill-item-") }.toSet()
                // Comparing sets catches both missing and extra skill items. The selector must
                // also show the model being verified.
                check(actual == expected) { "Expected $expected, got $actual" }
                check(context.el("#skill-model").`as`(Selector::class.java).value == model)
            }
        }

        s.step("protect real workspace") {
            check(Path.of("").absolutePathString().contains("skill-client"))
            // Snapshots storage.all(false) and requires the target skill to be bound to the zombie
            // model before anything is changed.
            original = storage.all(false)
            check(original.getValue(id).model == zombie)
        }.openScreen("open zombie skill editor") {
            // An anonymous Screen is passed as AnimationEditorScreen's first argument. The editor
            // opens on the ModelIndex parsed from zombie's modelId.
            object : Screen(Component.literal("模型筛选验收")) {}
                .let { AnimationEditorScreen(it, ModelIndex("entity", ResourceLocation.parse(zombie.modelId))).createTypedTimelineShell() }
        }.awaitModularUI()
            .press("skill-tab-skills").press("skill-group-toggle-zombie").verify(zombie)
            .press("skill-item-${id.replace('/', '-')}").press("skill-enabled-${id.replace('/', '-')}")
            .model(skeleton).press("skill-group-toggle-skeleton").verify(skeleton)
            .press("skill-save").step("switch preserves model and only publishes selected enable change") {
                val before = original.getValue(id)
                // The zombie skill was toggled once before switching the selector to skeleton. The
                // saved map must differ from the snapshot only in that skill's enabled flag, and
                // its model stays zombie.
                check(storage.all(false) == original + (id to before.copy(enabled = !before.enabled)))
            }.screenshot("skill_model_skeleton")
            .model(zombie).verify(zombie)
            .press("skill-item-${id.replace('/', '-')}").press("skill-enabled-${id.replace('/', '-')}")
            .press("skill-save").step("saved assets are unchanged after review") {
                // The second toggle flips the flag back, so after this save the stored map must
                // equal the snapshot again.
                check(storage.all(false) == original)
            }.press("skill-tab-actions").press("skill-tab-skills").verify(zombie)
            .screenshot("skill_model_zombie")
    }
}
