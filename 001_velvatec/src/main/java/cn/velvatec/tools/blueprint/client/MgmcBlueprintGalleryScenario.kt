/*
 * Runs a development-only UI scenario. It opens an NPC basic editor, records the animation graph
 * session, and opens the MGMC blueprint screen with a template graph. It then reads private fields
 * of that screen by reflection to check the graph and sidebar, and opens a choice popup on a clip
 * node. Finally it closes back to the parent and feeds it a failed edit result to show the
 * unavailable status. The lateinit locals are assigned by earlier steps and read by later ones, so
 * the steps must keep their order.
 */
package cn.velvatec.tools.blueprint.client

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.npc.client.gui.BasicEditorCapabilities
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

/** Real-window interaction scenario for the external MGMC animation blueprint. */
@LDLRegisterClient(
    name = "mgmc_blueprint_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class MgmcBlueprintGalleryScenario : UIScenario {
    private companion object {
        const val GRAPH_ID = "dbe_npc:animation_graphs/ldlib2_gallery"
        /**
         * This name already starts with "spark_graphs/" and ends with ".json", so
         * MgmcBlueprintEditorSession.normalizeBlueprintName returns it unchanged.
         */
        const val BLUEPRINT_NAME = "spark_graphs/dbe_npc/animation_graphs/ldlib2_gallery.json"
        /**
         * The screen is checked by its fully qualified class name string, not by a class
         * reference.
         */
        const val MGMC_SCREEN_CLASS = "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen"
    }

    /**
     * A world is required because the first step calls requirePlayer; the timeout of 120_000 ms is
     * two minutes.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "mgmc", "blueprint", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        lateinit var parent: NpcBasicEditorScreen
        lateinit var mgmc: Screen
        lateinit var state: BlueprintState
        lateinit var sidebar: AnimationGraphAssetSidebar
        // The value stays -1 until the first screen factory runs.
        var entityId = -1

        s.openScreen("W10 production launch owner") { context ->
            entityId = context.requirePlayer().id
            NpcBasicEditorScreen(npcSnapshot(entityId), false).also {
                parent = it
            }
        }.awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("open the real MGMC animation graph editor") {
                val graph = ResourceLocation.parse(GRAPH_ID)
                // The template is built from the graph id, and its string form becomes the
                // editor's initial JSON.
                val payload = ForMcAnimationGraphAuthoringCodec.createTemplate(graph)
                // This is recorded before the open call, with the same entity id and blueprint
                // name that the rest of the scenario uses.
                AnimationGraphBlueprintEditorSession.remember(
                    entityId,
                    BLUEPRINT_NAME,
                    "{}",
                    "animation",
                    GRAPH_ID,
                )
                // If openMgmcBlueprint returns false, check throws IllegalStateException with this
                // message and fails the step.
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        parent = parent,
                        blueprintName = BLUEPRINT_NAME,
                        initialJson = payload.toString(),
                        metadata = mapOf(
                            "asset_kind" to "spark_animation_graph",
                            "graph_role" to "animation",
                        ),
                    )
                ) { "The real MGMC BlueprintScreen must open" }
            }

        // Six frames pass before the current screen is read as the MGMC editor.
        s.frames(6).step("verify real MGMC state and Spark sidecar") { context ->
            mgmc = checkNotNull(context.mc().screen) { "MGMC screen is missing" }
            check(mgmc::class.java.name == MGMC_SCREEN_CLASS)
            state = field<BlueprintState>(mgmc, "state")
            // The backslash escapes the dollar sign, so the field name contains a literal "$".
            sidebar = field<AnimationGraphAssetSidebar>(mgmc, "dbeNpc\$sparkAnimationSidebar")
            // At least one node must be a "sparkcore:clip"; the popup step below relies on this
            // for its first() lookup.
            check(state.nodes.any { it.typeId == "sparkcore:clip" })
            // A positive left inset shows that the sidebar takes space from the canvas.
            check(sidebar.visibleCanvasLeftInset() > 0)
        }.frames(2)
            .screenshot("mgmc_external_editor_loaded")
            .screenshot("mgmc_spark_sidecar_open")
            .step("open the production anchored choice popup") {
                val node = state.nodes.first { it.typeId == "sparkcore:clip" }
                // The popup is anchored at 55% of the width and 42% of the height; for example, a
                // 400x300 screen gives (220.0, 126.0).
                MgmcInputChoicePopup.rememberMouse(
                    mgmc.width * 0.55,
                    mgmc.height * 0.42,
                )
                // open returns a boolean; it is given three labelled choices, a text for the empty
                // case, and search enabled.
                check(
                    MgmcInputChoicePopup.open(
                        BLUEPRINT_NAME,
                        state,
                        node,
                        "animationName",
                        listOf(
                            MgmcInputChoicePopup.Choice("gallery.idle", "Gallery Idle"),
                            MgmcInputChoicePopup.Choice("gallery.walk", "Gallery Walk"),
                            MgmcInputChoicePopup.Choice("gallery.run", "Gallery Run"),
                        ),
                        "No gallery animation",
                        searchable = true,
                    )
                )
                // The receiver is the popup object's single instance; the identity check confirms
                // that the popup is bound to this exact BlueprintState.
                val active = field<Any>(MgmcInputChoicePopup, "activeState")
                check(active === state)
            }
            .frames(2)
            .screenshot("mgmc_spark_popup")
            .step("return through the real MGMC lifecycle") { context ->
                MgmcInputChoicePopup.close()
                // The dirty flag is cleared before onClose, so the screen closes as an unmodified
                // blueprint.
                state.isDirty = false
                // The safe call does nothing if no screen is showing.
                context.mc().screen?.onClose()
            }

        s.frames(3)
            .step("show the production MGMC unavailable result") { context ->
                check(context.mc().screen === parent)
                parent.applyAnimationGraphEditResult(missingMgmcResult(entityId))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-status")
            .frames(3)
            .screenshot("mgmc_missing")
    }

    /**
     * These are fixed stats with empty lists; the blueprint name and graph id match the constants
     * used to open the editor.
     */
    private fun npcSnapshot(entityId: Int): BasicEditorOpenSnapshot = BasicEditorOpenSnapshot(
        targetKind = BasicEditorTargetKind.NPC,
        capabilities = BasicEditorCapabilities.NPC,
        entityId = entityId,
        name = "MGMC Gallery",
        health = 20f,
        visionFov = 120f,
        visionRange = 24f,
        speed = 0.3f,
        collisionWidth = 0.6f,
        collisionHeight = 1.8f,
        attackDamage = 4f,
        attackInterval = 20,
        attackRange = 3f,
        attackDistance = 2.5,
        factionId = "",
        factions = emptyList(),
        stateTreeBindings = emptyList(),
        availableStateTrees = emptyList(),
        availableStateTreeOptions = emptyList(),
        currentModelIndex = "[entity]minecraft:player",
        models = emptyList(),
        currentAnimationGraphBlueprintName = BLUEPRINT_NAME,
        currentAnimationGraphId = GRAPH_ID,
    )

    /**
     * A failed result that opens no editor, with empty blueprint and config, used to render the
     * "MGMC unavailable" status.
     */
    private fun missingMgmcResult(entityId: Int): S2CNpcAnimationGraphEditResultPayload =
        S2CNpcAnimationGraphEditResultPayload(
            entityId = entityId,
            blueprintName = BLUEPRINT_NAME,
            ok = false,
            message = "MGMC 蓝图管理器不可用",
            openEditor = false,
            blueprintJson = "",
            configJson = "",
            graphRole = "animation",
            modelIndex = "",
            rebindClientEntity = false,
            refreshClientControllers = false,
            saveResult = false,
        )

    /**
     * Searches the runtime class and then each superclass for a declared field with this name.
     * runCatching turns a missing or inaccessible field into null. A field that exists but holds
     * null is also skipped, and the search continues upward. If no class yields a value, error
     * throws IllegalStateException. The cast is unchecked, so a wrong T fails only where the
     * caller uses the result.
     */
    private fun <T> field(owner: Any, name: String): T {
        var current: Class<*>? = owner.javaClass
        while (current != null) {
            val found = runCatching {
                current.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            }.getOrNull()
            if (found != null) {
                @Suppress("UNCHECKED_CAST")
                return found as T
            }
            current = current.superclass
        }
        error("Required field is missing: $name")
    }
}
