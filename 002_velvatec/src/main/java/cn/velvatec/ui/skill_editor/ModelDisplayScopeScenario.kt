/*
 * Runs a dev-only UI test. It checks that the animation editor, the skill management tab, the
 * workspace package tree and a blueprint graph sidebar show a pack's models by local display
 * names, not raw model indices or pack-prefixed ids. `define` queues one ordered list of steps on
 * the `ScenarioBuilder`, and local helpers collect label texts, assert them clean, and press then
 * release on selector rows. Consecutive steps share the mouse position through the mutable `x` and
 * `y`. The flow switches the editor to the "test" pack, returns to "default", picks another model,
 * then opens the package tree and a graph editor whose sidebar selector is reached by reflection.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    name = "model_display_scope",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Scenario for model display scope.
 */
class ModelDisplayScopeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world and fails if it runs longer than 120 seconds.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // `!!` throws if parsing returns null; `base` is the default-pack model and `copied` is
        // the model the editor must land on after switching to the test pack.
        val base = ModelIndex.parse("[entity]dbe:default")!!
        val copied = ModelIndex.parse("[entity]pack_74657374__dbe:default")!!
        // These are vars captured by the step lambdas: a press step stores the target centre and
        // the following release step reads it, since the two run later as separate steps.
        var x = 0f
        var y = 0f

        // Depth-first walk where each Label adds its own text before its children's texts; other
        // elements add only their children's labels.
        fun labels(e: UIElement): List<String> {
            val own = if (e is Label) {
                listOf(e.text.string)
            } else {
                emptyList()
            }
            return own + e.children.flatMap(::labels)
        }

        fun clean(e: UIElement) {
            // Fails if any label in the subtree still shows the raw "[entity]" index form or the
            // pack_74657374__ prefix; the failure message lists every label found.
            check(labels(e).none { it.contains("[entity]") || it.contains("pack_74657374__") }) {
                labels(e).toString()
            }
        }

        // Null whenever the current screen is not the editor shell, so `waitUntil` conditions keep
        // polling instead of throwing.
        fun owner(c: TestContext): AnimationEditorScreen? =
            (c.mc().screen as? AnimationEditorShellScreen)?.editorOwner()

        // Any failure here (no screen, no such private field, wrong type) turns into null through
        // `runCatching`, which lets `waitUntil` poll for the sidebar.
        fun graphPicker(c: TestContext): Selector<*>? = runCatching {
            val screen = requireNotNull(c.mc().screen)
            val field = screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi")
            field.isAccessible = true
            val ui = field.get(screen) as ModularUI
            ui.select("#spark-asset-model-choice").findFirst().orElse(null) as? Selector<*>
        }.getOrNull()

        // Only queues steps on `s`: a click opens the dropdown, one step presses on the centre of
        // the row whose candidate equals `value`, and the next step releases there.
        fun pick(id: String, value: Any) {
            s.click("#$id").step("locate visible option $id") { c ->
                val selector = c.el("#$id").`as`(Selector::class.java)
                val index = selector.candidates.indexOf(value)
                // A value missing from the candidates fails the step and prints the whole
                // candidate list.
                check(index >= 0) { selector.candidates.toString() }
                val row = selector.listView.children[index]
                // The row must be visible and laid out with a non-zero size, otherwise its centre
                // would not be a usable click target.
                check(row.isVisible && row.sizeWidth > 0f && row.sizeHeight > 0f)
                clean(selector)
                // For example, a row at positionX 10 with width 40 gives x = 10 + 40 / 2 = 30.
                x = row.positionX + row.sizeWidth / 2f
                y = row.positionY + row.sizeHeight / 2f
                c.input().mouseDown(x, y, 0)
            }.step("select option $id") {
                it.input().mouseUp(x, y, 0)
            }
        }

        // Presses only; a separate later step must call `mouseUp` at the same stored `x`, `y`.
        fun openGraphDropdown(c: TestContext) {
            val picker = requireNotNull(graphPicker(c))
            clean(picker)
            // Comparing as sets ignores order and duplicates, and requires exactly the models of
            // the test pack.
            check(picker.candidates.toSet() == LocalResourcePackRuntimeBridge.modelsInPack("test"))
            x = picker.positionX + picker.sizeWidth / 2f
            y = picker.positionY + picker.sizeHeight / 2f
            c.input().mouseDown(x, y, 0)
        }

        s.step("use isolated loaded packs") {
            // Guards that the run uses a working directory containing "skill-client" and that the
            // test pack already holds the copied model.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(copied in LocalResourcePackRuntimeBridge.modelsInPack("test"))
        }.openScreen("open default skill details") {
            AnimationEditorScreen(
                parent = null,
                initialModelIndex = base,
                packId = "default",
            ).createTypedTimelineShell()
        }.awaitModularUI().step("pack appears above model") { c ->
            check(
                c.el("#animation-editor-pack-selector").bounds().centerY() <
                    c.el("#animation-editor-model-selector").bounds().centerY(),
            )
            clean(c.el("#animation-editor-model-selector").element())
        }.also {
            // `pick` appends to `s` directly, so its steps run right after the previous steps in
            // the chain.
            pick("animation-editor-pack-selector", "test")
        }.waitUntil("editor switches both model and asset pack") {
            // `== true` turns a null owner into false, so the wait continues until both the pack
            // and the model have switched.
            owner(it)?.let { screen -> screen.packId == "test" && screen.document.modelIndex == copied } == true
        }.step("model choices are exclusively from selected pack") { c ->
            val picker = c.el("#animation-editor-model-selector").`as`(Selector::class.java)
            check(picker.candidates.toSet() == LocalResourcePackRuntimeBridge.modelsInPack("test"))
            // The model must appear under its local name "default".
            check("default" in labels(picker))
            clean(picker)
        }.screenshot("details_test_pack").also {
            it.click("#skill-tab-skills").also {
                pick("skill-pack", "test")
            }.step("management shows local model display name") { c ->
                val picker = c.el("#skill-model").`as`(Selector::class.java)
                // The selected binding must match the copied model's location string and type.
                check(picker.value == ActionModelBinding(copied.location.toString(), copied.type))
                check("default" in labels(picker))
                clean(picker)
            }.click("#skill-model").screenshot("management_local_models")
                .click("#skill-model").click("#skill-tab-actions")
        }

        // These calls run at build time but only append steps, so they execute after the whole
        // chain above.
        pick("animation-editor-pack-selector", "default")
        s.waitUntil("return to default pack") {
            owner(it)?.let { screen -> screen.packId == "default" && screen.document.modelIndex == base } == true
        }
        val index2 = ModelIndex.parse("[entity]dbe:zombie")!!
        pick("animation-editor-model-selector", index2)
        s.waitUntil("select model inside default pack") {
            // Only the location path is compared, not the full index.
            owner(it)?.let { screen ->
                screen.packId == "default" && screen.document.modelIndex.location.path == "zombie"
            } == true
        }.screenshot("details_default_models")

        val workspaceOwner = DbeWorkspaceTypedShellScreen.Owner()
        // Assigned when `openScreen` builds the screen, and read only in the later "open test
        // graph" step.
        lateinit var workspace: DbeWorkspaceTypedShellScreen
        s.openScreen("open package tree") {
            DbeWorkspaceTypedShellScreen(null, workspaceOwner).also { workspace = it }
        }.awaitModularUI()
            .waitUntil("package catalog ready") { !workspaceOwner.isPackLoading }
            .step("expand test pack assets") {
                // Reads the private set of expanded nodes by reflection, once, before the loop.
                val field = workspaceOwner.javaClass.getDeclaredField("expandedPackNodes")
                field.isAccessible = true
                val expanded = field.get(workspaceOwner) as Set<*>
                listOf(
                    "test",
                    "test/animation_blueprint",
                    "test/resources",
                    "test/resources/pack_74657374__dbe",
                    "test/resources/pack_74657374__dbe/entity",
                ).forEach { node ->
                    if (!expanded.contains(node)) {
                        // Only nodes missing from the snapshot are sent as "toggle:" commands, so
                        // nodes that are already expanded are not toggled again.
                        workspaceOwner.selectPackNode("toggle:$node")
                    }
                }
            }.step("tree labels omit redundant pack prefix") { c ->
                val ui = requireNotNull(c.el("#dbe-workspace-pack-0").element().parent)
                check(
                    labels(ui).none {
                        it == "[test]" || "pack_74657374__" in it
                    },
                )
            }.screenshot("package_local_names")
            .step("open test graph") { c ->
                val source = AnimationGraphFileStore.withPack("test") {
                    requireNotNull(
                        AnimationGraphFileStore.read(
                            ResourceLocation.parse(
                                "pack_74657374__dbe_npc:animation_graphs/default",
                            ),
                        ),
                    )
                }
                // Stores session data keyed by the player's id before the blueprint editor is
                // opened.
                AnimationGraphBlueprintEditorSession.remember(
                    c.requirePlayer().id,
                    source.blueprintName,
                    source.config.toString(),
                    source.graphRole,
                    source.graphId.toString(),
                    packId = "test",
                    authoringBlueprintJson = source.blueprint.toString(),
                )
                // Fails the step if `openMgmcBlueprint` reports that the editor did not open.
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        workspace,
                        source.blueprintName,
                        initialJson = source.blueprint.toString(),
                        metadata = mapOf(
                            "asset_kind" to "spark_animation_graph",
                            "graph_role" to source.graphRole,
                        ),
                    ),
                )
            }.waitUntil("graph model selector ready") {
                // Waits until the sidebar picker can be found by reflection and has a non-zero
                // width.
                graphPicker(it)?.let { picker ->
                    picker.isVisible && picker.sizeWidth > 0f
                } == true
            }.step("open graph model dropdown") { openGraphDropdown(it) }
            .step("release graph dropdown") { it.input().mouseUp(x, y, 0) }
            .step("graph dropdown only displays local names") { c ->
                val picker = requireNotNull(graphPicker(c))
                // The dropdown is still open here, so its option rows are checked as well.
                clean(picker)
                check("default" in labels(picker))
            }.screenshot("graph_local_model_names")
    }
}
