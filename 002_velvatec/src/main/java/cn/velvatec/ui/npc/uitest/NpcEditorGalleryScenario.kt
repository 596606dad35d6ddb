/*
 * Runs a development-only client UI scenario that opens each NPC editor screen with hand-built
 * fixture data. For each screen it waits until the screen has rendered, checks its layout and
 * behaviour, and takes a named screenshot. define chains every step onto one ScenarioBuilder in a
 * fixed order. Most stages open a fresh screen from a snapshot helper, so edits made in one stage
 * do not carry into the next; the animation graph stages are the exception and deliberately build
 * on each other's state. After the UI chain, verifyActualNpcBinding spawns a real NPC on the
 * server and checks state-tree bridging, binding persistence, editor round trips and cleanup,
 * passing the spawned entity id between client and server steps through a captured variable. The
 * private helpers only assemble fixture payloads and screens.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SOpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.preset.NpcTemplateOptionPayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.npc.client.gui.BasicEditorCapabilities
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.ui.npc.BasicEditorViewState
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import cn.velvatec.ui.npc.NpcCopyWandScreen
import cn.velvatec.ui.npc.NpcFactionEditorScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.living.LivingEvent
import net.neoforged.neoforge.network.PacketDistributor

import java.util.UUID

/**
 * Registers the scenario with the lowdraglib2 UI scenario registry under the group "spark" and the
 * name "npc_editor_gallery". Because the environment is DEV_ONLY, it only runs in development
 * environments.
 */
@LDLRegisterClient(
    name = "npc_editor_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * Implements UIScenario: configure sets the run options and define builds the whole step list
 * before anything executes, so the lambdas below run later, in chain order.
 */
class NpcEditorGalleryScenario : UIScenario {
    /**
     * Needs a loaded world, because every fixture reads the local player's entity id and the last
     * stages spawn a server-side NPC. The timeout of 120_000 ms gives two minutes for roughly
     * thirty screen openings plus the server waits.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "npc", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    /**
     * Each stage follows the same pattern: open a screen, await its class and its modular UI,
     * await an anchor element, let three frames render, then screenshot. Awaiting the anchor
     * before the frames keeps screenshots from capturing a half-built layout.
     */
    override fun define(s: ScenarioBuilder) {
        // The lambda receives the scenario context, and requirePlayer().id supplies a real entity
        // id so the editor targets an entity that exists on the client.
        s.openScreen("NPC basic editor") { ctx ->
            NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
        }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-tab-model")
            .frames(3)
            .screenshot("01_basic_editor")
            .openScreen("empty NPC basic editor") { ctx ->
                NpcBasicEditorScreen(emptySnapshot(ctx.requirePlayer().id), false, BasicEditorViewState.EMPTY)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_empty")
            .openScreen("loading NPC basic editor") { ctx ->
                NpcBasicEditorScreen(emptySnapshot(ctx.requirePlayer().id), false, BasicEditorViewState.LOADING)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_loading")
            .openScreen("failed NPC basic editor") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false, BasicEditorViewState.ERROR)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_error")
            .openScreen("permission denied NPC basic editor") { ctx ->
                NpcBasicEditorScreen(
                    permissionDeniedSnapshot(ctx.requirePlayer().id),
                    false,
                    BasicEditorViewState.PERMISSION_DENIED
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_permission_denied")
            .openScreen("empty NPC model editor") { ctx ->
                NpcBasicEditorScreen(emptySnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-resource-status")
            .frames(3)
            .screenshot("npc_model_empty")
            .openScreen("missing NPC model resource") { ctx ->
                NpcBasicEditorScreen(missingModelSnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-resource-status")
            .frames(3)
            .screenshot("npc_model_missing_resource")
            .openScreen("incompatible NPC model skeleton") { ctx ->
                NpcBasicEditorScreen(incompatibleModelSnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install incompatible animation graph") {
                // The cast relies on the preceding awaitScreen having confirmed that the current
                // screen is an NpcBasicEditorScreen.
                val screen = it.mc().screen as NpcBasicEditorScreen
                // Installs a graph list whose entries target "[entity]minecraft:villager" while
                // incompatibleModelSnapshot uses "[entity]minecraft:pig". The compatibility panel
                // awaited below therefore has a mismatch to display.
                screen.applyAnimationGraphList(graphList(it.requirePlayer().id))
            }
            .click("#npc-editor-tab-model")
            .awaitElement("#model-compatibility")
            .frames(3)
            .screenshot("npc_model_incompatible_skeleton")
            .openScreen("NPC populated model editor") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-close")
            .frames(3)
            .check("model actions stay inside the viewport") {
                // Passes only if all four edges of the close button lie within the GUI-scaled
                // window: left and top at least 0, and right (x + width) and bottom (y + height)
                // no greater than the scaled width and height.
                val bounds = it.el("#model-close").bounds()
                val window = it.mc().window
                bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
            }
            .screenshot("02_model_editor")
            .openScreen("NPC populated equipment binding") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install populated equipment binding") {
                // The fixture must be installed before the equipment tab is clicked, so the tab
                // builds from this binding rather than from whatever the snapshot implies.
                val screen = it.mc().screen as NpcBasicEditorScreen
                // The populated fixture carries one right-hand and one left-hand attachment (see
                // populatedEquipmentBinding).
                screen.installEquipmentBindingFixture(populatedEquipmentBinding())
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-bone")
            .frames(3)
            .screenshot("npc_equipment_tab_initial")
            .openScreen("NPC empty equipment binding") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install empty equipment binding") {
                val screen = it.mc().screen as NpcBasicEditorScreen
                // A default-constructed ModelEquipmentBindingConfig has no attachments passed in,
                // so this stage shows the tab with an empty binding.
                screen.installEquipmentBindingFixture(ModelEquipmentBindingConfig())
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-bone")
            .frames(3)
            .screenshot("npc_equipment_tab_empty_binding")
            .openScreen("NPC invalid equipment bone") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install invalid equipment bone") {
                // Builds a binding whose only attachment names a bone, "missing_gallery_bone", and
                // passes an explicit status message. The awaited "#equipment-status" element then
                // has text to show.
                val screen = it.mc().screen as NpcBasicEditorScreen
                screen.installEquipmentBindingFixture(
                    ModelEquipmentBindingConfig(
                        listOf(ModelEquipmentAttachment("missing_gallery_bone"))
                    ),
                    Component.translatable("screen.dbe_npc.equipment_binding.status.no_bones")
                )
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-status")
            .frames(3)
            .screenshot("npc_equipment_tab_invalid_bone")
            .openScreen("NPC state-tree manager") { ctx ->
                bindingScreen(ctx.requirePlayer().id)
            }
            .awaitScreen(NpcBindingEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#binding-copy")
            .frames(3)
            .check("state-tree footer stays inside the viewport") {
                // Applies the same viewport-bounds test as the model stage, this time to the
                // state-tree manager's copy button.
                val bounds = it.el("#binding-copy").bounds()
                val window = it.mc().window
                bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
            }
            .screenshot("03_state_tree_manager")
            .hover("#binding-rename")
            .step("open rename dialog") {
                // Synthesises a left-button press and release (button 0) at the centre of the
                // rename button. The preceding hover puts the pointer over it first.
                val bounds = it.el("#binding-rename").bounds()
                // The press and release use the same coordinates, so the UI sees a complete click
                // on a single element.
                it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .frames(3)
            .checkExists(".__confirm-button__")
            .checkExists(".__cancel-button__")
            .screenshot("04_state_tree_rename_dialog")
            .openScreen("empty NPC state-tree manager") { ctx ->
                emptyBindingScreen(ctx.requirePlayer().id)
            }
            .awaitScreen(NpcBindingEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#binding-enabled-list")
            .frames(3)
            .screenshot("state_tree_binding_empty")
            .openScreen("failed NPC state-tree manager") { ctx ->
                bindingScreen(ctx.requirePlayer().id)
            }
            .awaitScreen(NpcBindingEditorScreen::class.java)
            .awaitModularUI()
            .step("apply state-tree request error") {
                // Feeds a failed "copy" operation result with an error message straight into the
                // screen, so the status element shows an error without any server round trip.
                val screen = it.mc().screen as NpcBindingEditorScreen
                screen.handleStateTreeOperationResult(
                    "copy", false, "", "dbe_npc:state_trees/default_npc/root", "", "Gallery request failed"
                )
            }
            .awaitElement("#binding-status")
            .frames(3)
            .screenshot("state_tree_binding_request_error")
            .openScreen("loading NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), true)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_loading")
            .openScreen("empty NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_empty")
            .openScreen("populated NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install populated animation graph") {
                val screen = it.mc().screen as NpcBasicEditorScreen
                screen.applyAnimationGraphList(graphList(it.requirePlayer().id))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_initial")
            .step("bound graph is selected even when it is not first") {
                // The screen was opened from snapshot(), whose last field is the gallery_npc graph
                // id, while graphList puts "another" first. A passing check therefore shows that
                // selection follows the binding, not list order.
                val screen = it.mc().screen as NpcBasicEditorScreen
                // Reads the id field as a TextField so its raw text can be compared exactly.
                val id = it.el("#animation-graph-id").element() as TextField
                // Exact match: the field must hold only the bound id, with nothing appended.
                check(id.text == "dbe_npc:animation_graphs/gallery_npc")
                // Also checks that the root element's 2D transform has an x scale of exactly 1,
                // i.e. the layout is not shrunk to fit.
                check(screen.modularUI.ui.rootElement.style.transform2D().scale().x == 1f)
            }
            .hover("#animation-graph-details-scroller")
            .frames(3)
            .step("scroll graph inspector to its actions") { context ->
                val pane = context.el("#animation-graph-details-scroller").bounds()
                // Forty notches with a delta of -1.0 each scroll the inspector down far enough to
                // bring its action buttons, such as "#animation-graph-copy", into view for the
                // screenshot.
                repeat(40) {
                    context.input().scroll(pane.centerX(), pane.centerY(), -1.0)
                }
            }
            .frames(3)
            .hover("#animation-graph-copy")
            .screenshot("animation_graph_scrolled_actions")
            .hover("#animation-graph-details-scroller")
            .frames(3)
            .step("restore graph inspector scroll") { context ->
                val pane = context.el("#animation-graph-details-scroller").bounds()
                // Forty notches at +1.0 undo the forty downward notches above, so the row click
                // that follows works on the unscrolled layout.
                repeat(40) {
                    context.input().scroll(pane.centerX(), pane.centerY(), 1.0)
                }
            }
            .frames(3)
            .step("click another graph") {
                // nth(0) picks the first ".graph-row-card". In graphList that row is "another",
                // which is not the bound graph.
                val row = it.query().select(".graph-row-card").nth(0).one().bounds()
                // A raw press and release at the row's centre, like a user click, selects the row
                // without using the scenario's click helper.
                it.input().mouseDown(row.centerX(), row.centerY(), 0)
                it.input().mouseUp(row.centerX(), row.centerY(), 0)
            }
            .frames(3)
            .step("browsing does not change the binding") {
                // Clicking a row must change only the id field being browsed, to "another".
                val id = it.el("#animation-graph-id").element() as TextField
                check(id.text == "dbe_npc:animation_graphs/another")
                // The bound label must still name gallery_npc; contains is used because the label
                // holds more text than the id alone.
                val bound = it.el("#animation-graph-bound").element() as Label
                check(bound.text.string.contains("dbe_npc:animation_graphs/gallery_npc"))
                val screen = it.mc().screen as NpcBasicEditorScreen
                // Replaces the graph library with an empty entry list for the same entity and the
                // "animation" category. The next step checks that losing the entries clears
                // neither the browsed id nor the binding.
                screen.applyAnimationGraphList(
                    S2CNpcAnimationGraphListPayload(
                        it.requirePlayer().id,
                        "animation",
                        emptyList()
                    )
                )
            }
            .frames(3)
            .step("missing library entries preserve the selected id and binding") {
                // After the empty list, both the browsed id ("another") and the bound graph
                // (gallery_npc) must be unchanged.
                val id = it.el("#animation-graph-id").element() as TextField
                check(id.text == "dbe_npc:animation_graphs/another")
                val bound = it.el("#animation-graph-bound").element() as Label
                check(bound.text.string.contains("dbe_npc:animation_graphs/gallery_npc"))
            }
            .step("unresolved success must not bind the browsed graph") {
                // Sends a result for the "unresolved_binding" key with its success flag true but
                // blank graph id fields. The bound label must keep gallery_npc, so a success that
                // names no graph does not bind whatever is being browsed.
                val screen = it.mc().screen as NpcBasicEditorScreen
                screen.applyAnimationGraphEditResult(
                    S2CNpcAnimationGraphEditResultPayload(
                        it.requirePlayer().id,
                        "unresolved_binding",
                        true,
                        "Gallery animation graph request failed",
                        false,
                        "",
                        "",
                        "animation",
                        "",
                        true,
                        false,
                        false
                    )
                )
                // text() on the scenario element gives the displayed string directly, so no cast
                // to Label is needed here.
                val boundText = it.el("#animation-graph-bound").text()
                check(boundText.contains("dbe_npc:animation_graphs/gallery_npc"))
            }
            .step("clearing binding ignores the previous authoring session") {
                // The same player entity id is used both for the remembered session and for the
                // result payload, so the two refer to the same target.
                val entityId = it.requirePlayer().id
                // Stores an authoring session for "unresolved_binding" that points at the
                // "another" graph. The result applied below uses a blank key, and the checks show
                // this remembered session is not brought back.
                AnimationGraphBlueprintEditorSession.remember(
                    entityId,
                    "unresolved_binding",
                    "{}",
                    "animation",
                    "dbe_npc:animation_graphs/another"
                )
                // Applies a result whose second field is blank, unlike the "unresolved_binding"
                // result in the step above.
                val screen = it.mc().screen as NpcBasicEditorScreen
                screen.applyAnimationGraphEditResult(
                    S2CNpcAnimationGraphEditResultPayload(
                        entityId,
                        "",
                        true,
                        "Gallery animation graph request failed",
                        false,
                        "",
                        "",
                        "animation",
                        "",
                        true,
                        false,
                        false
                    )
                )
                // Both the id field and the blueprint field must end up empty, rather than filled
                // from the remembered session.
                check(it.el("#animation-graph-id").text().isBlank())
                check(it.el("#animation-graph-blueprint").text().isBlank())
                // The bound label must contain the localised "unbound" string; it is resolved
                // through Component.translatable so the check works in any client language.
                check(
                    it.el("#animation-graph-bound").text()
                        .contains(Component.translatable("screen.dbe_npc.workspace.common.unbound").string)
                )
            }
            .openScreen("reopen NPC animation binding") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .step("reopening restores the authoritative binding") {
                // This stage skips awaitScreen and awaits only the modular UI and the tab click,
                // and it uses the exact-match check from the first animation graph stage.
                val id = it.el("#animation-graph-id").element() as TextField
                check(id.text == "dbe_npc:animation_graphs/gallery_npc")
            }
            .openScreen("failed NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install animation graph request error") {
                // graphError sets its success flag to false and carries an error message, which
                // fills "#animation-graph-status".
                val screen = it.mc().screen as NpcBasicEditorScreen
                screen.applyAnimationGraphEditResult(graphError(it.requirePlayer().id))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-status")
            .frames(3)
            .screenshot("animation_graph_request_error")
            .openScreen("player basic editor") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#basic-form")
            .frames(3)
            .screenshot("player_basic_initial")
            .openScreen("permission denied player basic editor") { ctx ->
                NpcBasicEditorScreen(
                    BasicEditorOpenSnapshot(
                        BasicEditorTargetKind.PLAYER,
                        deniedCapabilities(),
                        ctx.requirePlayer().id,
                        "Gallery Player",
                        40f,
                        130f,
                        24f,
                        0.3f,
                        0.6f,
                        1.95f,
                        6f,
                        20,
                        3f,
                        2.5,
                        "neutral",
                        listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList())),
                        listOf("dbe_npc:state_trees/default_npc/root"),
                        listOf(
                            "dbe_npc:state_trees/default_npc/root",
                            "dbe_npc:state_trees/patrol_npc/root"
                        ),
                        listOf(
                            NpcStateTreeOptionPayload(
                                "dbe_npc:state_trees/default_npc/root",
                                "Default NPC",
                                "default_npc",
                                "Default NPC",
                                "root",
                                true,
                                true
                            ),
                            NpcStateTreeOptionPayload(
                                "dbe_npc:state_trees/patrol_npc/root",
                                "Patrol NPC",
                                "patrol_npc",
                                "Patrol NPC",
                                "root"
                            )
                        ),
                        "[entity]minecraft:player",
                        listOf(NpcModelOptionPayload("[entity]minecraft:player", "Player")),
                        "gallery_npc",
                        "dbe_npc:animation_graphs/gallery_npc"
                    ),
                    false,
                    BasicEditorViewState.PERMISSION_DENIED
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("player_basic_permission_denied")
            .openScreen("player basic editor before reopen") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("close player basic editor") {
                // onClose is called through the current screen, if any, so the reopen below starts
                // from a closed editor rather than replacing an open one.
                it.mc().screen?.onClose()
            }
            .frames(2)
            .openScreen("reopened player basic editor") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id), false)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#basic-form")
            .frames(3)
            .screenshot("player_basic_close_reopen")
            .openScreen("NPC faction editor") { ctx ->
                factionScreen(ctx.requirePlayer().id, galleryFactions())
            }
            .awaitScreen(NpcFactionEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#faction-toggle-relations")
            .frames(3)
            .check("faction footer stays inside the viewport") {
                // The back button sits in the faction footer, so it is the element checked against
                // the viewport here.
                val bounds = it.el("#faction-back").bounds()
                val window = it.mc().window
                bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
            }
            .screenshot("05_faction_editor")
            .click("#faction-toggle-relations")
            .frames(3)
            .screenshot("06_faction_relations")
            .step("close faction editor") {
                // Clicking back on a faction editor made by factionScreen returns to its parent
                // NpcBasicEditorScreen, which the following awaitScreen waits for.
                val bounds = it.el("#faction-back").bounds()
                it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .openScreen("empty NPC faction editor") { ctx ->
                factionScreen(ctx.requirePlayer().id, emptyList())
            }
            .awaitScreen(NpcFactionEditorScreen::class.java)
            .awaitModularUI()
            .frames(3)
            .screenshot("07_faction_empty")
            .openScreen("NPC copy wand") {
                // The copy wand screen is built only from a template payload with a constant id,
                // so this lambda needs no context.
                copyWandScreen(galleryTemplates())
            }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .awaitElement("#copy-close")
            .frames(3)
            .check("copy-wand actions stay inside the viewport") {
                val bounds = it.el("#copy-delete").bounds()
                val window = it.mc().window
                bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
            }
            .screenshot("08_copy_wand")
            .step("close copy wand") {
                // The copy wand has no parent screen, so closing it must leave no screen at all,
                // which the check below confirms.
                val bounds = it.el("#copy-close").bounds()
                it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .frames(2)
            .check("copy wand closes to the world") { it.mc().screen == null }
            .openScreen("empty NPC copy wand") {
                copyWandScreen(emptyList())
            }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .frames(3)
            .screenshot("09_copy_wand_empty")
            .openScreen("NPC copy wand overwrite dialog") {
                copyWandScreen(galleryTemplates())
            }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("open overwrite dialog") {
                // With "guard_captain" preselected by copyWandScreen, pressing save targets an
                // existing template. The confirm and reject buttons checked next belong to the
                // dialog this opens.
                val bounds = it.el("#copy-save").bounds()
                it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .frames(3)
            .checkExists(".__confirm-button__")
            .checkExists(".__reject-button__")
            .screenshot("10_copy_wand_overwrite_dialog")
            .openScreen("NPC copy wand delete dialog") {
                copyWandScreen(galleryTemplates())
            }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("open delete dialog") {
                // Delete on the preselected template must also ask for confirmation; the same two
                // dialog buttons are checked.
                val bounds = it.el("#copy-delete").bounds()
                it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .frames(3)
            .checkExists(".__confirm-button__")
            .checkExists(".__reject-button__")
            .screenshot("11_copy_wand_delete_dialog")
            .openScreen("NPC copy wand operation error") {
                copyWandScreen(galleryTemplates())
            }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("apply copy-wand operation error") {
                // Applies a result with a false flag and a message, while keeping the same
                // template list, so only the error presentation changes.
                val screen = it.mc().screen as NpcCopyWandScreen
                screen.applyOperationResult(
                    S2CNpcTemplateOperationResultPayload(
                        false,
                        "Template storage unavailable",
                        galleryTemplates()
                    )
                )
            }
            .frames(3)
            .screenshot("12_copy_wand_operation_error")
        // Appends the live-NPC checks after the whole UI gallery on the same builder, so they run
        // last. NpcGasRuntimeChecks then adds its own steps after those.
        verifyActualNpcBinding(s)
        NpcGasRuntimeChecks.define(s)
    }

    /**
     * Checks real server behaviour. It spawns a blank NPC, drives a freshly parsed state tree
     * through the NPC runtime event bridges, and confirms that the editor reports the runtime
     * graph over a stale saved one. It also checks that saving persists and survives
     * serialisation, that a failed request keeps the binding, and that discarding the NPC stops
     * its live trees. Teardown removes the fixtures even when a step fails.
     */
    private fun verifyActualNpcBinding(s: ScenarioBuilder) {
        // Captured by the step lambdas: it holds -1 while the steps are being defined and receives
        // the real id in the spawn step, before any later lambda reads it.
        var npcId = -1
        // A random UUID suffix gives each run its own tree definition id, so a definition left
        // behind by an earlier run cannot be mistaken for this one.
        val bridgeTreeId = ResourceLocation.parse("dbe_npc:cleanup_bridge_fixture_${UUID.randomUUID()}")
        // The graph id the spawned NPC is expected to run; later steps compare the runtime
        // controller, the saved config and the editor fields against it.
        val graphId = "dbe_npc:animation_graphs/default"
        // The blueprint name the editor and the restored config must report for the default graph;
        // it is compared as an exact string.
        val blueprintName = "spark_anim_dbe_npc_animation_graphs_default"
        s.step("close fixture screen") {
            // Closes the last gallery screen so the following steps start with no screen open.
            it.mc().setScreen(null)
        }.server("spawn actual binding NPC") {
            // requireNotNull makes the step fail immediately if the entity type cannot create an
            // instance in this level.
            val npc = requireNotNull(NpcEntities.BLANK_NPC.get().create(it.level()))
            val player = it.player()
            // Places the NPC two blocks along x from the player at the same height, so it is
            // loaded and near the client.
            npc.moveTo(player.x + 2.0, player.y, player.z, 0f, 0f)
            // Disabling AI keeps the NPC from moving or acting on its own, so only the events
            // emitted below change its state tree.
            npc.setNoAi(true)
            // addFreshEntity returns false when the entity is not added; the check turns that into
            // a step failure before an id is recorded.
            check(it.level().addFreshEntity(npc))
            npcId = npc.id
        }.waitUntilServer("NPC has an active graph") {
            (it.level().getEntity(npcId) as? AnimationEntityAnimatable<*>)
                ?.animController
                ?.graphAnimationController
                ?.currentGraphIdForDiagnostics() == graphId
        }.waitUntil("NPC synchronized to client") {
            // The server-side wait above does not prove the client has the entity, so this
            // client-side wait must pass before the editor request is sent.
            it.level()?.getEntity(npcId) is BlankNpcEntity
        }.server("registered NPC bridges drive the real state-tree runtime") {
            // Runs on the server, looking the NPC up again by the shared id because the spawn
            // step's local variable is out of scope.
            val npc = it.level().getEntity(npcId) as BlankNpcEntity
            val player = it.player()
            // The SCXML chain has seven states. From ready, entity.target moves to acquired and
            // then to switched. entity.target_loss then moves through departed and lost to
            // cleared, and entity.jump moves to jumped. Each state accepts only the event that
            // leads to the next, so every check below pins exactly one delivered event.
            StateTreeParser.parseFromString(
                """<scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="ready">
                        <state id="ready"><transition event="entity.target" target="acquired"/></state>
                        <state id="acquired"><transition event="entity.target" target="switched"/></state>
                        <state id="switched"><transition event="entity.target_loss" target="departed"/></state>
                        <state id="departed"><transition event="entity.target_loss" target="lost"/></state>
                        <state id="lost"><transition event="entity.target_loss" target="cleared"/></state>
                        <state id="cleared"><transition event="entity.jump" target="jumped"/></state>
                        <state id="jumped"/>
                    </scxml>""".trimIndent(),
                bridgeTreeId
            )
            // start returns a Boolean; the check fails the step if the tree does not start for
            // this NPC.
            check(StateTreeBridgeService.start(npc, bridgeTreeId))
            // Looks up the active states under the tree id's string form and requires a list
            // holding exactly the expected state and nothing else.
            fun verifyActiveState(expected: String) {
                check(
                    StateTreeBridgeService.getActiveStates(npc)[bridgeTreeId.toString()] ==
                            listOf(expected)
                )
            }
            verifyActiveState("ready")
            // TargetSet delivers entity.target once: ready moves to acquired.
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetSet(npc.uuid, player))
            verifyActiveState("acquired")
            // A single TargetChanged must end in departed, two transitions on: entity.target takes
            // acquired to switched, then entity.target_loss takes switched to departed. The check
            // therefore requires the bridge to emit both events for a change.
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetChanged(npc.uuid, player, npc))
            verifyActiveState("departed")
            // TargetLost delivers entity.target_loss: departed moves to lost.
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetLost(npc.uuid, player.uuid, "lost"))
            verifyActiveState("lost")
            // TargetCleared with a null argument must also deliver entity.target_loss: lost moves
            // to cleared.
            NpcRuntimeEvents.emit(NpcTargetRuntimeEvent.TargetCleared(npc.uuid, null))
            verifyActiveState("cleared")
            // Posting a vanilla LivingJumpEvent on the NeoForge bus must reach the tree as
            // entity.jump, moving cleared to jumped.
            NeoForge.EVENT_BUS.post(
                LivingEvent.LivingJumpEvent(npc)
            )
            verifyActiveState("jumped")
        }.server("verify runtime binding overrides stale saved binding") {
            val npc = it.level().getEntity(npcId) as BlankNpcEntity
            // Writes a different graph id and blueprint name into the NPC's saved model config.
            // The checks below then show that the editor's open payload reports the running graph
            // instead.
            npc.getNpcModelConfig().setAnimationGraphBinding(
                ResourceLocation.parse("dbe_npc:animation_graphs/skeleton"),
                "stale_binding"
            )
            // openPayload builds the data the editor would receive. The graph id must equal the
            // runtime graph and the blueprint name must be blank, not "stale_binding".
            val opened = NpcBasicEditorService.openPayload(npc)
            check(opened.currentAnimationGraphId == graphId)
            check(opened.currentAnimationGraphBlueprintName.isBlank())
        }.step("request real NPC editor") {
            // Sends the real open request. The awaitScreen that follows depends on the server
            // answering with an editor screen for this NPC.
            PacketDistributor.sendToServer(C2SOpenNpcBasicEditorPayload(npcId))
        }.awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .waitUntil("authoritative graph selected from server library") {
                // Polls until the blueprint field is filled from the server's graph library with
                // the exact expected name.
                it.el("#animation-graph-blueprint").text() == blueprintName
            }
            .check("actual binding is displayed") {
                it.el("#animation-graph-bound").text().contains(graphId)
            }
            .screenshot("npc_actual_binding")
            .click("#animation-graph-reload")
            .waitUntilServer("binding request saved on the NPC") {
                (it.level().getEntity(npcId) as BlankNpcEntity)
                    .getNpcModelConfig()
                    .animationGraphId == graphId
            }.server("saved binding survives entity serialization") {
                // The runtime controller is checked again first, so the serialisation check below
                // starts from a confirmed running graph.
                val npc = it.level().getEntity(npcId) as BlankNpcEntity
                check(
                    (npc as AnimationEntityAnimatable<*>)
                        .animController
                        .graphAnimationController
                        ?.currentGraphIdForDiagnostics() == graphId
                )
                // saveWithoutId writes the entity's data into a fresh CompoundTag, and load reads
                // it into a newly created NPC. The check therefore covers only what goes through
                // the saved data.
                val saved = npc.saveWithoutId(CompoundTag())
                val restored = requireNotNull(NpcEntities.BLANK_NPC.get().create(it.level()))
                restored.load(saved)
                // Both the graph id and the blueprint name must survive the save and load round
                // trip.
                check(restored.getNpcModelConfig().animationGraphId == graphId)
                check(restored.getNpcModelConfig().animationGraphBlueprintName == blueprintName)
            }.step("enter a missing blueprint") {
                (it.el("#animation-graph-blueprint").element() as TextField)
                    .setText("missing_binding_test", true)
            }.click("#animation-graph-reload")
            .waitUntil("failed request displayed") {
                // The status element becomes visible when the failed result arrives, so the wait
                // ends on the failure instead of a fixed delay.
                it.el("#animation-graph-status").isVisible
            }.check("failed request retains actual binding") {
                // After the failed request, the bound label must still name graphId.
                it.el("#animation-graph-bound").text().contains(graphId)
            }.server("failed request retains saved binding") {
                val npc = it.level().getEntity(npcId) as BlankNpcEntity
                // The server-side config must also keep graphId, so a failed request does not
                // overwrite the saved binding.
                check(npc.getNpcModelConfig().animationGraphId == graphId)
            }.step("close and reopen actual NPC") {
                // Closes the editor and sends a new open request in the same step, so the reopened
                // screen is built from fresh server data.
                it.mc().screen?.onClose()
                PacketDistributor.sendToServer(C2SOpenNpcBasicEditorPayload(npcId))
            }.awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .waitUntil("saved binding restored on reopen") {
                // All three must hold together: the id and blueprint fields match the saved
                // binding and the selection title reads "default".
                it.el("#animation-graph-id").text() == graphId &&
                        it.el("#animation-graph-blueprint").text() == blueprintName &&
                        it.el("#animation-graph-selection-title").text() == "default"
            }.screenshot("npc_actual_binding_reopened")
            .server("NPC removal stops every live tree including an unbound deleted definition") {
                // Inspects the NPC's live trees before removal. The bridge tree was started
                // directly and never added to the NPC's binding, which is what makes this an
                // unbound tree.
                val npc = it.level().getEntity(npcId) as BlankNpcEntity
                val uuid = npc.uuid
                // Both lookups use requireNotNull, so a missing manager or a missing tree instance
                // fails with a clear null error instead of passing silently.
                val manager = requireNotNull(StateTreeManagerRegistry.get(uuid))
                val instance = requireNotNull(manager.getInstance(bridgeTreeId))
                check(instance.isRunning)
                // Confirms that the bridge tree id is absent from the saved binding's tree list,
                // so stopping it on removal cannot come from the binding.
                check(bridgeTreeId.toString() !in npc.getNpcStateTreeBinding().stateTrees)
                // Deletes the definition before discarding, so the stop on removal has to work
                // even though the running instance's definition no longer exists.
                StateTreeDefinitionRepository.remove(bridgeTreeId)
                // The finally block calls stopAll even when a check fails, so no tree keeps
                // running after this step.
                try {
                    npc.discard()
                    // After discard, the registry must hold no manager for the NPC's UUID, and the
                    // manager captured earlier must report zero active trees.
                    check(StateTreeManagerRegistry.get(npc.uuid) == null)
                    check(manager.activeCount == 0) { "Removed NPC still owns live state trees" }
                    check(!instance.isRunning) { "Unbound state tree was detached without stopping" }
                } finally {
                    manager.stopAll()
                }
            }.teardownServer("remove actual binding fixtures") {
                // The safe call skips the discard when the NPC is already gone, as it is after the
                // removal step. The finally block still removes the tree definition if the discard
                // throws.
                try {
                    it.level().getEntity(npcId)?.discard()
                } finally {
                    StateTreeDefinitionRepository.remove(bridgeTreeId)
                }
            }
    }

    /**
     * Builds a state-tree manager screen with a parent basic editor, which it returns to. The
     * arguments pass, in order, one enabled tree id, two available tree ids, maps from tree id to
     * display name and to package, maps from package to display name and to root, a one-entry set
     * holding the default tree id and one holding its package.
     */
    private fun bindingScreen(entityId: Int): NpcBindingEditorScreen {
        val parent = NpcBasicEditorScreen(snapshot(entityId), false)
        return NpcBindingEditorScreen(
            entityId,
            listOf("dbe_npc:state_trees/default_npc/root"),
            listOf(
                "dbe_npc:state_trees/default_npc/root",
                "dbe_npc:state_trees/patrol_npc/root"
            ),
            mapOf(
                "dbe_npc:state_trees/default_npc/root" to "Default NPC",
                "dbe_npc:state_trees/patrol_npc/root" to "Patrol NPC"
            ),
            mapOf(
                "dbe_npc:state_trees/default_npc/root" to "default_npc",
                "dbe_npc:state_trees/patrol_npc/root" to "patrol_npc"
            ),
            mapOf(
                "default_npc" to "Default NPC",
                "patrol_npc" to "Patrol NPC"
            ),
            mapOf(
                "default_npc" to "root",
                "patrol_npc" to "root"
            ),
            setOf("dbe_npc:state_trees/default_npc/root"),
            setOf("default_npc"),
            BasicEditorTargetKind.NPC,
            parent
        )
    }

    /**
     * Same constructor with every list, map and set empty, so the screen renders its empty binding
     * list; the parent is built from emptySnapshot.
     */
    private fun emptyBindingScreen(entityId: Int): NpcBindingEditorScreen {
        val parent = NpcBasicEditorScreen(emptySnapshot(entityId), false)
        return NpcBindingEditorScreen(
            entityId,
            emptyList(),
            emptyList(),
            emptyMap(),
            emptyMap(),
            emptyMap(),
            emptyMap(),
            emptySet(),
            emptySet(),
            BasicEditorTargetKind.NPC,
            parent
        )
    }

    /**
     * The faction editor preselects the first faction's id, or an empty string when the list is
     * empty. For example, galleryFactions gives "neutral" and emptyList gives "".
     */
    private fun factionScreen(
        entityId: Int,
        factions: List<NpcFactionOptionPayload>
    ): NpcFactionEditorScreen {
        val parent = NpcBasicEditorScreen(snapshot(entityId), false)
        // The safe call and orEmpty make the empty faction stage valid without a separate code
        // path.
        return NpcFactionEditorScreen(entityId, factions.firstOrNull()?.id.orEmpty(), factions, parent)
    }

    private fun copyWandScreen(
        templates: List<NpcTemplateOptionPayload>
    ): NpcCopyWandScreen {
        // The preselected template is the first template's id or "" when there are none;
        // galleryTemplates gives "guard_captain", which the save and delete dialogs act on.
        return NpcCopyWandScreen(
            S2COpenNpcCopyWandScreenPayload(
                1,
                null,
                templates.firstOrNull()?.id.orEmpty(),
                templates
            )
        )
    }

    /**
     * Three factions with three different relation labels (NEUTRAL, FRIENDLY, HOSTILE), so the
     * relations view has a distinct row of each kind.
     */
    private fun galleryFactions(): List<NpcFactionOptionPayload> = listOf(
        NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList()),
        NpcFactionOptionPayload("guards", "City Guards", "FRIENDLY", emptyList()),
        NpcFactionOptionPayload("raiders", "Raiders", "HOSTILE", emptyList())
    )

    /**
     * Two templates with the Long values 1 and 2; the first, "guard_captain", becomes the
     * preselected entry.
     */
    private fun galleryTemplates(): List<NpcTemplateOptionPayload> = listOf(
        NpcTemplateOptionPayload("guard_captain", "Guard Captain", 1L),
        NpcTemplateOptionPayload("village_patrol", "Village Patrol", 2L)
    )

    /**
     * The fully populated NPC snapshot most gallery stages start from. It has one faction, one
     * enabled and two available state trees, two model options, and the gallery_npc graph id as
     * its last field. The animation graph checks expect that id as the bound graph.
     */
    private fun snapshot(entityId: Int) = BasicEditorOpenSnapshot(
        BasicEditorTargetKind.NPC,
        BasicEditorCapabilities.NPC,
        entityId,
        "Gallery NPC",
        40f,
        130f,
        24f,
        0.3f,
        0.6f,
        1.95f,
        6f,
        20,
        3f,
        2.5,
        "neutral",
        listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList())),
        listOf("dbe_npc:state_trees/default_npc/root"),
        listOf(
            "dbe_npc:state_trees/default_npc/root",
            "dbe_npc:state_trees/patrol_npc/root"
        ),
        listOf(
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/default_npc/root",
                "Default NPC",
                "default_npc",
                "Default NPC",
                "root",
                true,
                true
            ),
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/patrol_npc/root",
                "Patrol NPC",
                "patrol_npc",
                "Patrol NPC",
                "root"
            )
        ),
        "entity:dbe:default",
        listOf(
            NpcModelOptionPayload("entity:dbe:default", "Default Humanoid"),
            NpcModelOptionPayload("entity:dbe:guard", "Guard Humanoid")
        ),
        "gallery_npc",
        "dbe_npc:animation_graphs/gallery_npc"
    )

    /**
     * Keeps the same numeric values as snapshot() but blanks the name, faction, model and graph
     * fields and empties every option list, so only the empty-state rendering differs.
     */
    private fun emptySnapshot(entityId: Int) = BasicEditorOpenSnapshot(
        BasicEditorTargetKind.NPC,
        BasicEditorCapabilities.NPC,
        entityId,
        "",
        40f,
        130f,
        24f,
        0.3f,
        0.6f,
        1.95f,
        6f,
        20,
        3f,
        2.5,
        "",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "",
        emptyList(),
        "",
        ""
    )

    /**
     * Same data as snapshot() except for the capabilities, so a permission-denied screenshot
     * differs from the populated one only in permissions.
     */
    private fun permissionDeniedSnapshot(entityId: Int) =
        BasicEditorOpenSnapshot(
            BasicEditorTargetKind.NPC,
            deniedCapabilities(),
            entityId,
            "Gallery NPC",
            40f,
            130f,
            24f,
            0.3f,
            0.6f,
            1.95f,
            6f,
            20,
            3f,
            2.5,
            "neutral",
            listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList())),
            listOf("dbe_npc:state_trees/default_npc/root"),
            listOf(
                "dbe_npc:state_trees/default_npc/root",
                "dbe_npc:state_trees/patrol_npc/root"
            ),
            listOf(
                NpcStateTreeOptionPayload(
                    "dbe_npc:state_trees/default_npc/root",
                    "Default NPC",
                    "default_npc",
                    "Default NPC",
                    "root",
                    true,
                    true
                ),
                NpcStateTreeOptionPayload(
                    "dbe_npc:state_trees/patrol_npc/root",
                    "Patrol NPC",
                    "patrol_npc",
                    "Patrol NPC",
                    "root"
                )
            ),
            "entity:dbe:default",
            listOf(
                NpcModelOptionPayload("entity:dbe:default", "Default Humanoid"),
                NpcModelOptionPayload("entity:dbe:guard", "Guard Humanoid")
            ),
            "gallery_npc",
            "dbe_npc:animation_graphs/gallery_npc"
        )

    /**
     * Calls copy on the NPC capabilities with thirteen positional false arguments, setting each of
     * the first thirteen parameters to false.
     */
    private fun deniedCapabilities(): BasicEditorCapabilities = BasicEditorCapabilities.NPC.copy(
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false
    )

    /**
     * Like emptySnapshot, but it selects the model id "[entity]dbe_npc:missing_gallery_model"
     * while the model option list is empty. The model tab's resource status therefore has a
     * selected id with no option matching it.
     */
    private fun missingModelSnapshot(entityId: Int) =
        BasicEditorOpenSnapshot(
            BasicEditorTargetKind.NPC,
            BasicEditorCapabilities.NPC,
            entityId,
            "",
            40f,
            130f,
            24f,
            0.3f,
            0.6f,
            1.95f,
            6f,
            20,
            3f,
            2.5,
            "",
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            "[entity]dbe_npc:missing_gallery_model",
            emptyList(),
            "",
            ""
        )

    /**
     * Identical to snapshot() except for the model: the only option, and the one selected, is the
     * pig entity. The villager-targeted entries from graphList therefore disagree with it.
     */
    private fun incompatibleModelSnapshot(entityId: Int) =
        BasicEditorOpenSnapshot(
            BasicEditorTargetKind.NPC,
            BasicEditorCapabilities.NPC,
            entityId,
            "Gallery NPC",
            40f,
            130f,
            24f,
            0.3f,
            0.6f,
            1.95f,
            6f,
            20,
            3f,
            2.5,
            "neutral",
            listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList())),
            listOf("dbe_npc:state_trees/default_npc/root"),
            listOf(
                "dbe_npc:state_trees/default_npc/root",
                "dbe_npc:state_trees/patrol_npc/root"
            ),
            listOf(
                NpcStateTreeOptionPayload(
                    "dbe_npc:state_trees/default_npc/root",
                    "Default NPC",
                    "default_npc",
                    "Default NPC",
                    "root",
                    true,
                    true
                ),
                NpcStateTreeOptionPayload(
                    "dbe_npc:state_trees/patrol_npc/root",
                    "Patrol NPC",
                    "patrol_npc",
                    "Patrol NPC",
                    "root"
                )
            ),
            "[entity]minecraft:pig",
            listOf(NpcModelOptionPayload("[entity]minecraft:pig", "Pig")),
            "gallery_npc",
            "dbe_npc:animation_graphs/gallery_npc"
        )

    /**
     * Uses the PLAYER target kind and the PLAYER capabilities with the player entity model, so the
     * form is laid out for a player target instead of an NPC.
     */
    private fun playerSnapshot(entityId: Int) = BasicEditorOpenSnapshot(
        BasicEditorTargetKind.PLAYER,
        BasicEditorCapabilities.PLAYER,
        entityId,
        "Gallery Player",
        40f,
        130f,
        24f,
        0.3f,
        0.6f,
        1.95f,
        6f,
        20,
        3f,
        2.5,
        "neutral",
        listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList())),
        listOf("dbe_npc:state_trees/default_npc/root"),
        listOf(
            "dbe_npc:state_trees/default_npc/root",
            "dbe_npc:state_trees/patrol_npc/root"
        ),
        listOf(
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/default_npc/root",
                "Default NPC",
                "default_npc",
                "Default NPC",
                "root",
                true,
                true
            ),
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/patrol_npc/root",
                "Patrol NPC",
                "patrol_npc",
                "Patrol NPC",
                "root"
            )
        ),
        "[entity]minecraft:player",
        listOf(NpcModelOptionPayload("[entity]minecraft:player", "Player")),
        "gallery_npc",
        "dbe_npc:animation_graphs/gallery_npc"
    )

    /**
     * Two attachment lists, one holding "rightItem" and one holding "leftItem", so the equipment
     * tab starts with a bone in each list.
     */
    private fun populatedEquipmentBinding(): ModelEquipmentBindingConfig =
        ModelEquipmentBindingConfig(
            listOf(ModelEquipmentAttachment("rightItem")),
            listOf(ModelEquipmentAttachment("leftItem"))
        )

    /**
     * The entry order matters: "another" comes first and gallery_npc second. The selection checks
     * therefore show the bound graph being chosen over the first entry, and row nth(0) selects
     * "another".
     */
    private fun graphList(entityId: Int) = S2CNpcAnimationGraphListPayload(
        entityId,
        "animation",
        listOf(
            NpcAnimationGraphListEntry("another", "dbe_npc:animation_graphs/another", "[entity]minecraft:villager"),
            NpcAnimationGraphListEntry(
                "gallery_npc",
                "dbe_npc:animation_graphs/gallery_npc",
                "[entity]minecraft:villager",
                displayName = "Gallery NPC"
            )
        )
    )

    /**
     * A failed result for the "gallery_npc" key with an error message and blank graph id fields,
     * for the request-error screenshot.
     */
    private fun graphError(entityId: Int) = S2CNpcAnimationGraphEditResultPayload(
        entityId,
        "gallery_npc",
        false,
        "Gallery animation graph request failed",
        false,
        "",
        "",
        "animation",
        "",
        false,
        false,
        false
    )

    private companion object {
        const val DEFAULT_PACKAGE = "default_npc"
        const val PATROL_PACKAGE = "patrol_npc"
        const val DEFAULT_TREE = "dbe_npc:state_trees/default_npc/root"
        const val PATROL_TREE = "dbe_npc:state_trees/patrol_npc/root"
    }
}
