/*
 * Runs a development-only UI scenario that goes from the NPC basic editor into the MGMC blueprint
 * editor and checks, in one chain, IME focus, the node menu, choice popups, toolbar buttons, a
 * combo node and exit-condition modals, taking screenshots along the way. All steps are queued on
 * one ScenarioBuilder, and lateinit locals carry screen and state references from the step that
 * assigns them into later steps, so the steps must keep their order. Private internals of the IME
 * bridge, MGMC screens and the popup object are read through the reflective field helper. The
 * three fixture blueprints opened by name later on are each forgotten through
 * MgmcBlueprintEditorSession once their editor is closed.
 */
package cn.velvatec.ui.blueprint.uitest

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar
import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintToolbar
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.MgmcNodePresentation
import cn.velvatec.ui.compat.imblocker.ImBlockerCompat
import cn.velvatec.npc.client.gui.BasicEditorCapabilities
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.client.gui.screens.InputModalScreen
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import net.minecraft.client.gui.components.AbstractSelectionList
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Registered in the ldlib2:ui_scenario registry in the spark group, with environment DEV_ONLY.
 */
@LDLRegisterClient(
    name = "mgmc_blueprint_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class MgmcBlueprintGalleryScenario : UIScenario {
    /**
     * A world is required because the first step reads the player's entity id through
     * requirePlayer. The 120_000 ms timeout, two minutes, covers the whole step chain.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "mgmc", "blueprint", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // These locals are assigned inside step lambdas that run later, so a step that reads one
        // before its assigning step has run throws an uninitialized-property exception. mgmc and
        // state are reassigned each time a new editor opens.
        lateinit var parent: NpcBasicEditorScreen
        lateinit var mgmc: Screen
        lateinit var state: BlueprintState
        lateinit var sidebar: AnimationGraphAssetSidebar
        lateinit var comboNode: GuiNode
        // Stays -1 until the first step runs; the lambdas capture the variable itself, so later
        // steps see the player id.
        var entityId = -1

        // The editor built from the player's snapshot is kept in parent so later steps can compare
        // the current screen against it by identity.
        s.openScreen("W10 production launch owner") {
            entityId = it.requirePlayer().id
            NpcBasicEditorScreen(editorSnapshot(entityId), false).also { screen -> parent = screen }
        }.awaitScreen(NpcBasicEditorScreen::class.java).awaitModularUI()
            .click("#basic-name")
            .step("LDLib text focus and availability reach the relocated IME bridge") {
                // The preceding click must both focus the field and make that same TextField
                // instance the IME owner. Hiding it must clear the owner. Visibility is restored
                // so the next click can focus it again.
                val text = it.el("#basic-name").element() as TextField
                check(text.isFocused && imeFocusOwner() === text)
                text.isVisible = false
                check(imeFocusOwner() == null)
                text.isVisible = true
            }
            .click("#basic-name")
            .step("disabled text clears the IME owner") {
                // Same check for the active flag: deactivating the focused field must drop IME
                // ownership, then it is reactivated for the next click.
                val text = it.el("#basic-name").element() as TextField
                check(imeFocusOwner() === text)
                text.isActive = false
                check(imeFocusOwner() == null)
                text.isActive = true
            }
            .click("#basic-name")
            .step("open the real MGMC animation graph editor") {
                // The template built for this id is passed as initialJson, so the editor opens
                // with the graph the template contains.
                val id = ResourceLocation.parse("dbe_npc:animation_graphs/ldlib2_gallery")
                val template = ForMcAnimationGraphAuthoringCodec.createTemplate(id)
                // The session for this entity and blueprint name is recorded before the editor
                // opens, with GRAPH_ID and the animation role.
                AnimationGraphBlueprintEditorSession.remember(entityId, BLUEPRINT_NAME, "{}", "animation", GRAPH_ID)
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        parent,
                        BLUEPRINT_NAME,
                        initialJson = template.toString(),
                        metadata = mapOf(
                            "asset_kind" to "spark_animation_graph",
                            "graph_role" to "animation"
                        )
                    )
                ) { "The real MGMC BlueprintScreen must open" }
                // The name field was focused by the click just before this step, so the owner is
                // only null if replacing the parent screen released it.
                check(imeFocusOwner() == null) {
                    "Removing the typed parent must clear its text focus owner"
                }
            }
            .frames(6)
            .step("verify real MGMC state and Spark sidecar") {
                // frames(6) before this step gives the editor time to open. The class is compared
                // by its name string, not by type.
                mgmc = it.mc().screen ?: error("MGMC screen is missing")
                check(mgmc.javaClass.name == MGMC_SCREEN_CLASS)
                state = field(mgmc, "state")
                // The "$" is escaped, so the lookup is for the literal field name containing a
                // dollar sign on the MGMC screen.
                sidebar = field(mgmc, "dbeNpc\$sparkAnimationSidebar")
                // A sparkcore:clip node must have come from the template, and a positive left
                // inset shows the sidebar is taking canvas space.
                check(state.nodes.any { it.typeId == "sparkcore:clip" })
                check(sidebar.visibleCanvasLeftInset() > 0)
            }
            .frames(2)
            .screenshot("mgmc_external_editor_loaded")
            .screenshot("mgmc_spark_sidecar_open")
            .step("open node menu near bottom edge through right click") {
                // Clicking 30 px above the bottom edge at 65% width places the menu where it would
                // overflow unless clamped; the next step checks the clamping.
                val x = mgmc.width * 0.65f
                val y = mgmc.height - 30f
                // Button 1 is pressed and released in the same step, and the menu flag is expected
                // to be set immediately.
                it.input().mouseDown(x, y, 1); it.input().mouseUp(x, y, 1)
                check(state.showNodeMenu)
            }
            .frames(3)
            .step("verify clamped menu and enter category through mouse") {
                // Clamping is shown three ways: the search box is at least 5 px from the top, it
                // sits above the stored click Y, and the menu content ends within the screen
                // height.
                val menu = state.menu ?: error("Required value was null.")
                val search = menu.searchEditBox ?: error("Required value was null.")
                check(search.y >= 5)
                check(search.y.toDouble() < state.menuY)
                check(menu.lastMenuContentY + menu.lastMenuHeight <= mgmc.height)
                // The click lands 15 px right of the search box's left edge and 12 px below the
                // content top, where the first entry is drawn. Navigation is confirmed only by
                // currentPath changing.
                val x = search.x + 15f
                val y = menu.lastMenuContentY + 12f
                val before = menu.currentPath
                it.input().mouseDown(x, y, 0)
                it.input().mouseUp(x, y, 0)
                check(menu.currentPath != before)
            }
            .frames(2)
            .screenshot("mgmc_menu_edge_category")
            .step("escape returns to the root category without closing the editor") {
                // Key 256 must leave the same editor instance on screen with the menu still shown,
                // and bring the path back to "node_category".
                it.input().keyDown(256, 0)
                it.input().keyUp(256, 0)
                check(it.mc().screen === mgmc)
                check(state.showNodeMenu)
                check(state.menu.currentPath == "node_category")
            }
            .frames(2)
            .step("close node menu by clicking empty canvas") {
                // The point 50 px from the top at mid-width is expected to be empty canvas in this
                // graph, so clicking it only hides the menu.
                val driver = it.input()
                driver.mouseDown(mgmc.width * 0.5f, 50f, 0)
                it.input().mouseUp(mgmc.width * 0.5f, 50f, 0)
                check(!state.showNodeMenu)
            }
            .step("open the production anchored choice popup") {
                // rememberMouse is called before open so the popup is anchored at 55% width and
                // 42% height instead of the last real cursor position.
                val node = state.nodes.first { node -> node.typeId == "sparkcore:clip" }
                val x = mgmc.width * 0.55
                val y = mgmc.height * 0.42
                MgmcInputChoicePopup.rememberMouse(x, y)
                // The popup is opened for the clip node's animationName input with three choices
                // and the given empty-list label. It returns whether it opened.
                val opened = MgmcInputChoicePopup.open(
                    BLUEPRINT_NAME,
                    state,
                    node,
                    "animationName",
                    listOf(
                        MgmcInputChoicePopup.Choice("gallery.idle", "Gallery Idle"),
                        MgmcInputChoicePopup.Choice("gallery.walk", "Gallery Walk"),
                        MgmcInputChoicePopup.Choice("gallery.run", "Gallery Run")
                    ),
                    "No gallery animation",
                    true
                )
                check(opened)
                // The popup object's private activeState must be this editor's state, which shows
                // it is bound to this editor.
                check(field<Any?>(MgmcInputChoicePopup, "activeState") === state)
            }
            .frames(2)
            .screenshot("mgmc_spark_popup")
            .step("return through the real MGMC lifecycle") {
                // isDirty is cleared before onClose. The next step expects the parent right away,
                // so the close must finish without any intermediate screen.
                MgmcInputChoicePopup.close()
                state.isDirty = false
                it.mc().screen?.onClose()
            }
            .frames(3)
            .step("show the production MGMC unavailable result") {
                // A failed edit result, built by missingMgmcResult, is applied to the parent. The
                // animation_graph tab is then opened to screenshot its status element.
                check(it.mc().screen === parent)
                parent.applyAnimationGraphEditResult(missingMgmcResult(entityId))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-status")
            .frames(3)
            .screenshot("mgmc_missing")
            .step("open state-tree subgraph toolbar fixture") { scenarioContext ->
                val opened = BlueprintEditorClient.openMgmcBlueprint(
                    parent,
                    "ui_toolbar_fixture",
                    "state_tree",
                    """{"nodes":[],"connections":[]}""",
                    mapOf("state_tree_subgraph_id" to "toolbar_fixture")
                )
                // This fixture uses the state_tree role, an empty graph and subgraph metadata. Its
                // toolbar is exercised in the next step.
                check(opened)
            }
            .frames(4)
            .step("toolbar settings and long presses use the displayed positions") { scenarioContext ->
                mgmc = scenarioContext.mc().screen ?: error("Required value was null.")
                // state must be re-read because a new screen instance replaced the previous
                // editor.
                state = field(mgmc, "state")
                // The sidebar field exists on the screen but is expected to be null for this
                // non-animation blueprint.
                check(field<Any?>(mgmc, "dbeNpc\$sparkAnimationSidebar") == null)
                // The press lands at the horizontal centre of the named toolbar button at y 13 and
                // is not released. The checks that follow expect the toolbar to react on press.
                fun press(action: String) {
                    val x = MgmcBlueprintToolbar.buttonX(mgmc.width, action) +
                        MgmcBlueprintToolbar.buttonWidth(action) / 2f
                    scenarioContext.input().mouseDown(x, 13f, 0)
                }
                // Settings toggles on each press: the first press flips showSettings and the
                // second restores it. The releases at (0, 40) happen off the button.
                val settingsBefore = state.showSettings
                press("settings")
                check(state.showSettings != settingsBefore)
                scenarioContext.input().mouseUp(0f, 40f, 0)
                press("settings")
                check(state.showSettings == settingsBefore)
                scenarioContext.input().mouseUp(0f, 40f, 0)
                // While the mouse is held, both auto_layout and reset_view record themselves as
                // buttonLongPressTarget. Releasing must clear isMouseDown.
                listOf("auto_layout", "reset_view").forEach { action ->
                    press(action)
                    check(state.buttonLongPressTarget == action && state.isMouseDown)
                    scenarioContext.input().mouseUp(0f, 40f, 0)
                    check(!state.isMouseDown)
                }
                // Saving this state-tree subgraph must set exactly this notification text and must
                // not leave the editor.
                press("save")
                scenarioContext.input().mouseUp(0f, 40f, 0)
                check(
                    state.notificationMessage ==
                        "\u65e0\u6cd5\u4fdd\u5b58\u5b50\u56fe\uff1a\u72b6\u6001\u6811\u7f16\u8f91\u5668\u4e0d\u5b58\u5728"
                )
                check(scenarioContext.mc().screen === mgmc)
            }
            .frames(2)
            .screenshot("mgmc_subgraph_toolbar")
            .step("help button opens help and returns to the same editor") { scenarioContext ->
                val x = MgmcBlueprintToolbar.buttonX(mgmc.width, "help") + 10f
                // The help button is hit 10 px inside its left edge. Closing the help screen must
                // return to the same mgmc instance, not a new editor.
                scenarioContext.input().mouseDown(x, 13f, 0)
                check(scenarioContext.mc().screen?.javaClass?.simpleName == "BlueprintHelpScreen")
                scenarioContext.mc().screen!!.onClose()
                check(scenarioContext.mc().screen === mgmc)
            }
            .step("back button returns to the original owner") { scenarioContext ->
                scenarioContext.input().mouseDown(25f, 13f, 0)
                // The press at x 25, y 13 must return straight to the parent; the fixture session
                // is then forgotten.
                check(scenarioContext.mc().screen === parent)
                MgmcBlueprintEditorSession.forget("ui_toolbar_fixture")
            }
            .step("open real MGMC combo node fixture") { scenarioContext ->
                val data = "{\"format_version\":5,\"_version\":0,\"nodes\":[],\"connections\":[]}"
                // A generic blueprint with format_version 5, no nodes and no role metadata is
                // opened for the combo node checks.
                check(BlueprintEditorClient.openMgmcBlueprint(parent, "ui_combo_fixture", initialJson = data))
                mgmc = scenarioContext.mc().screen ?: error("Required value was null.")
                state = field(mgmc, "state")
                // The node is built from its registry definition and added straight to state.nodes
                // instead of through the menu. The fractional coordinates make the rounding in the
                // next step matter.
                val definition = NodeRegistry.get("dbe_npc:player_input_combo") ?: error("Required value was null.")
                comboNode = GuiNode(definition, 20.6f, 20.4f).also { state.nodes.add(it) }
                // Fixed viewport values keep the graph-to-screen conversions in the following
                // steps repeatable.
                state.viewport.set(mgmc.width * 0.3f, 40f, 0.75f)
            }
            .frames(4)
            .step("click the rendered combo add button") {
                // Only ports whose id starts with "input_" are counted, so other inputs such as
                // mode don't affect the before and after comparison.
                val before = comboNode.inputs.count { port -> port.id.startsWith("input_") }
                // The button's left and top are rounded, then offset 7 units in graph space to
                // land inside it, and converted to screen coordinates through the viewport.
                val x = state.viewport.toScreenX(
                    Math.round(MgmcNodePresentation.comboAddButtonLeft(comboNode)) + 7f
                )
                val y = state.viewport.toScreenY(
                    Math.round(MgmcNodePresentation.comboAddButtonTop(comboNode)) + 7f
                )
                it.input().mouseDown(x, y, 0)
                it.input().mouseUp(x, y, 0)
                val after = comboNode.inputs.count { port -> port.id.startsWith("input_") }
                // One click must add exactly one input_ port, create an input_2 value on the node
                // and mark the state dirty.
                check(after == before + 1)
                check(comboNode.inputValues.has("input_2"))
                check(state.isDirty)
            }
            .frames(3)
            .screenshot("mgmc_combo_input_added")
            .step("open combo mode popup through the displayed input box") { scenarioContext ->
                val port = comboNode.inputs.first { input -> input.id == "mode" }
                // The click x is the port position plus 20 plus the width of the translated port
                // label, which puts it on the value box drawn right of the label.
                val position = comboNode.getPortPositionByName("mode", true)
                val x = state.viewport.toScreenX(
                    position[0] + 20f +
                        scenarioContext.mc().font.width(Component.translatable(port.displayName))
                )
                val y = state.viewport.toScreenY(position[1])
                scenarioContext.input().mouseDown(x, y, 0)
                scenarioContext.input().mouseUp(x, y, 0)
                // The popup must be bound to this exact node and to the mode port.
                check(field<Any?>(MgmcInputChoicePopup, "activeNode") === comboNode)
                check(field<Any?>(MgmcInputChoicePopup, "activePortId") == "mode")
            }
            .frames(2)
            .screenshot("mgmc_combo_mode_popup")
            .step("choose combo mode and verify writeback to the same node") { scenarioContext ->
                scenarioContext.input().keyDown(264, 0)
                // Key 264 then key 257 must store "unordered" as the mode on the same node
                // instance. Because it is still in state.nodes and keeps input_2, the write
                // changes the node in place.
                scenarioContext.input().keyUp(264, 0)
                scenarioContext.input().keyDown(257, 0)
                scenarioContext.input().keyUp(257, 0)
                check(comboNode.inputValues.get("mode").asString == "unordered")
                check(state.nodes.contains(comboNode))
                check(comboNode.inputValues.has("input_2"))
                // Confirming a choice must unbind the popup from the node.
                check(field<Any?>(MgmcInputChoicePopup, "activeNode") == null)
                // With isDirty cleared, closing a generic editor lands on BlueprintSelectionScreen
                // rather than the parent, so the parent is restored explicitly afterwards.
                state.isDirty = false
                mgmc.onClose()
                check(
                    scenarioContext.mc().screen?.javaClass?.name ==
                        "ltd.opens.mg.mc.client.gui.screens.BlueprintSelectionScreen"
                ) { "A generic MGMC editor must return to its blueprint selection page" }
                scenarioContext.mc().setScreen(parent)
                MgmcBlueprintEditorSession.forget("ui_combo_fixture")
            }
        // Each value is used once as the modal's initial value. Since confirmed receives every
        // callback value, its size counts confirmations across all iterations.
        val exitValues = arrayOf("any", "natural", "interrupt", "stop", "seek", "loop_boundary")
        val confirmed = mutableListOf<String>()
        // A third fixture editor is opened only to act as the parent screen that the modals return
        // to.
        s.step("open MGMC parent for real exit-condition modals") {
            check(
                BlueprintEditorClient.openMgmcBlueprint(
                    parent,
                    "ui_exit_modal_fixture",
                    initialJson = """{"format_version":5,"_version":0,"nodes":[],"connections":[]}"""
                )
            )
            mgmc = it.mc().screen ?: error("Required value was null.")
        }.frames(3)
        exitValues.forEachIndexed { index, initial ->
            s.step("open localized exit modal with $initial") {
                // A new selection modal is created each iteration, with mgmc as its parent and a
                // callback that appends to confirmed.
                it.mc().setScreen(InputModalScreen(
                    mgmc,
                    "Exit condition",
                    initial,
                    false,
                    exitValues,
                    InputModalScreen.Mode.SELECTION
                ) { value -> confirmed += value })
                val screen = it.mc().screen ?: error("Required value was null.")
                // The modal stores localized labels: both its initialValue and options[index] must
                // equal the translation of node.npc.action_notify.exit_condition.<value>.
                val label = Component.translatable(
                    "node.npc.action_notify.exit_condition.$initial"
                ).string
                check(field<Any?>(screen, "initialValue") == label)
                check(field<Array<String>>(screen, "options")[index] == label)
                // Nothing has been confirmed in this iteration yet, so the count still equals the
                // number of earlier iterations.
                check(confirmed.size == index)
            }.frames(2)
            // The screenshot is queued once, only after the first modal.
            if (index == 0) s.screenshot("mgmc_exit_condition_modal")
            s.step("select and confirm another exit condition from $initial") {
                val screen = it.mc().screen ?: error("Required value was null.")
                val list = field<AbstractSelectionList<*>>(screen, "selectionList")
                // Each iteration selects the next value, wrapping at the end: index 5
                // (loop_boundary) gives (5 + 1) % 6 = 0, which selects "any".
                val target = (index + 1) % exitValues.size
                val x = (list.x + list.width / 2).toFloat()
                // getRowTop is protected in AbstractSelectionList, so it is reached by reflection.
                // The click lands 10 px below the target row's top at the list's horizontal
                // centre.
                val getRowTop = AbstractSelectionList::class.java
                    .getDeclaredMethod("getRowTop", Int::class.javaPrimitiveType)
                    .apply { isAccessible = true }
                val y = (getRowTop.invoke(list, target) as Int + 10).toFloat()
                it.input().mouseDown(x, y, 0)
                it.input().mouseUp(x, y, 0)
                it.input().keyDown(257, 0)
                it.input().keyUp(257, 0)
                // The callback must receive the raw value, exitValues[target], not its localized
                // label, and the modal must hand the screen back to mgmc.
                check(confirmed.size == index + 1 && confirmed.last() == exitValues[target])
                check(it.mc().screen === mgmc)
            }.frames(2)
        }
        // Cancelling with key 256 must return to mgmc without calling the callback, so confirmed
        // stays at one entry per loop iteration, six in all.
        s.step("reopen and cancel without invoking the confirmation callback") {
            it.mc().setScreen(InputModalScreen(
                mgmc,
                "Exit condition",
                "any",
                false,
                exitValues,
                InputModalScreen.Mode.SELECTION
            ) { value -> confirmed += value })
            it.input().keyDown(256, 0)
            it.input().keyUp(256, 0)
            check(confirmed.size == exitValues.size)
            check(it.mc().screen === mgmc)
            // state is read again through the helper because the lateinit local was last set for
            // the combo fixture, not this screen.
            field<BlueprintState>(mgmc, "state").isDirty = false
            mgmc.onClose()
            it.mc().setScreen(parent)
            MgmcBlueprintEditorSession.forget("ui_exit_modal_fixture")
        }
    }

    /**
     * Reads the focusedText holder from the ImBlockerCompat object, then its owner. null means no
     * text field holds IME focus.
     */
    private fun imeFocusOwner(): Any? {
        val reference = field<Any>(ImBlockerCompat, "focusedText")
        return field<Any?>(reference, "owner")
    }

    /**
     * The arguments are positional. The last two equal BLUEPRINT_NAME and GRAPH_ID, so the parent
     * editor refers to the same graph the scenario opens.
     */
    private fun editorSnapshot(entityId: Int): BasicEditorOpenSnapshot = BasicEditorOpenSnapshot(
        BasicEditorTargetKind.NPC,
        BasicEditorCapabilities.NPC,
        entityId,
        "MGMC Gallery",
        20f,
        120f,
        24f,
        0.3f,
        0.6f,
        1.8f,
        4f,
        20,
        3f,
        2.5,
        "",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "[entity]minecraft:player",
        emptyList(),
        "spark_graphs/dbe_npc/animation_graphs/ldlib2_gallery.json",
        "dbe_npc:animation_graphs/ldlib2_gallery"
    )

    /**
     * A failed result for BLUEPRINT_NAME with the animation role and a fixed message, which the
     * scenario applies to the parent to screenshot the unavailable state.
     */
    private fun missingMgmcResult(entityId: Int): S2CNpcAnimationGraphEditResultPayload =
        S2CNpcAnimationGraphEditResultPayload(
            entityId,
            BLUEPRINT_NAME,
            false,
            "MGMC \u84dd\u56fe\u7ba1\u7406\u5668\u4e0d\u53ef\u7528",
            false,
            "",
            "",
            "animation",
            "",
            false,
            false,
            false
        )

    // Reads a declared field by name, searching the owner's class and its superclasses.
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T {
        // Kotlin objects such as ImBlockerCompat are passed as their instance. The first class in
        // the hierarchy that yields the field wins. Any failure, missing or inaccessible, moves
        // the search to the superclass.
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            val value = runCatching {
                type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            }
            // The cast is unchecked, so a wrong T only fails where the value is used. A null field
            // value is returned as null, not treated as missing.
            if (value.isSuccess) return value.getOrThrow() as T
            type = type.superclass
        }
        error("Required field is missing: $name")
    }

    /**
     * BLUEPRINT_NAME matches the path in editorSnapshot, and GRAPH_ID matches the id parsed when
     * the animation editor is opened.
     */
    private companion object {
        const val MGMC_SCREEN_CLASS = "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen"

        const val BLUEPRINT_NAME = "spark_graphs/dbe_npc/animation_graphs/ldlib2_gallery.json"

        const val GRAPH_ID = "dbe_npc:animation_graphs/ldlib2_gallery"
    }
}
