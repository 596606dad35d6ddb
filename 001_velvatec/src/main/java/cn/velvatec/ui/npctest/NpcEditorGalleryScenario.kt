/*
 * Drives a dev-only UI scenario that walks the NPC editor screens through a fixed series of states
 * and takes a screenshot of each one. The long chain in define runs in order. Each capture opens a
 * screen built from fixture data, waits for that screen class and its ModularUI, waits for or
 * clicks a marker element, renders three frames and saves a screenshot under the given name. Some
 * captures also press buttons through raw mouse input, check that footer buttons lie inside the
 * scaled window, or feed canned server payloads straight into the open screen's handler methods.
 * Every fixture snapshot is built from snapshot via copy, so changing the base values shifts every
 * derived state.
 */
package cn.velvatec.ui.npctest

import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.npc.client.gui.BasicEditorCapabilities
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.preset.NpcTemplateOptionPayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.ui.npc.BasicEditorViewState
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import cn.velvatec.ui.npc.NpcCopyWandScreen
import cn.velvatec.ui.npc.NpcFactionEditorScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.network.chat.Component

/**
 * Registers the scenario as npc_editor_gallery in the ldlib2:ui_scenario registry, in group spark,
 * with the DEV_ONLY environment.
 */
@LDLRegisterClient(
    name = "npc_editor_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Holds no state of its own; every helper builds new lists and payloads on each call, so no two
 * captures share a fixture object.
 */
class NpcEditorGalleryScenario : UIScenario {
    /**
     * A world is required because every screen factory except the copy wand reads
     * ctx.requirePlayer().id as the entity id. The 120_000 ms limit is 120 seconds for the whole
     * chain of thirty-one screenshots.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "npc", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    /**
     * Steps run strictly in the order written, and openScreen replaces whatever is showing. Each
     * capture therefore depends only on its own factory, except where a later await expects the
     * screen that an earlier click returns to. frames(3) before each screenshot gives the layout a
     * few rendered frames after the awaited element appears.
     */
    override fun define(s: ScenarioBuilder) {
        // The first capture uses the full snapshot and the constructor's defaults. The next four
        // force initialViewState to EMPTY, LOADING, ERROR and PERMISSION_DENIED with network
        // requests allowed, and all of them wait on #npc-editor-state. The data under each forced
        // state differs: empty and loading use emptySnapshot, error keeps the full snapshot, and
        // permission denied uses deniedCapabilities.
        s.openScreen("NPC basic editor") { ctx ->
            NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
        }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-tab-model")
            .frames(3)
            .screenshot("01_basic_editor")

            .openScreen("empty NPC basic editor") { ctx ->
                NpcBasicEditorScreen(
                    emptySnapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                    initialViewState = BasicEditorViewState.EMPTY,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_empty")

            .openScreen("loading NPC basic editor") { ctx ->
                NpcBasicEditorScreen(
                    emptySnapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                    initialViewState = BasicEditorViewState.LOADING,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_loading")

            .openScreen("failed NPC basic editor") { ctx ->
                NpcBasicEditorScreen(
                    snapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                    initialViewState = BasicEditorViewState.ERROR,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_error")

            .openScreen("permission denied NPC basic editor") { ctx ->
                NpcBasicEditorScreen(
                    permissionDeniedSnapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                    initialViewState = BasicEditorViewState.PERMISSION_DENIED,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("npc_basic_permission_denied")

            .openScreen("empty NPC model editor") { ctx ->
                NpcBasicEditorScreen(emptySnapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-resource-status")
            .frames(3)
            .screenshot("npc_model_empty")

            .openScreen("missing NPC model resource") { ctx ->
                NpcBasicEditorScreen(
                    missingModelSnapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-resource-status")
            .frames(3)
            .screenshot("npc_model_missing_resource")

            .openScreen("incompatible NPC model skeleton") { ctx ->
                NpcBasicEditorScreen(
                    incompatibleModelSnapshot(ctx.requirePlayer().id),
                    allowNetworkRequests = true,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install incompatible animation graph") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen)
                    .applyAnimationGraphList(graphList(ctx.requirePlayer().id))
            }
            .click("#npc-editor-tab-model")
            .awaitElement("#model-compatibility")
            .frames(3)
            .screenshot("npc_model_incompatible_skeleton")

            .openScreen("NPC populated model editor") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-model")
            .awaitElement("#model-close")
            .frames(3)
            .check("model actions stay inside the viewport") { ctx ->
                val rect = ctx.el("#model-close").bounds()
                // The preceding model-tab captures differ only in fixture. The empty,
                // missing-resource and incompatible cases click the model tab and wait on the
                // status or compatibility element. The incompatible case first installs graphList,
                // whose villager model index differs from the pig model. This check compares the
                // bounds of #model-close with the GUI-scaled window width and height.
                val w = ctx.mc().window
                // Passes only when all four edges fit. In a 320 by 240 scaled window, a button at
                // x = 300 with width 40 fails because 300 + 40 = 340 exceeds 320, even though x
                // itself is in range.
                rect.x() >= 0f && rect.y() >= 0f &&
                    rect.x() + rect.width() <= w.getGuiScaledWidth() &&
                    rect.y() + rect.height() <= w.getGuiScaledHeight()
            }
            .screenshot("02_model_editor")

            .openScreen("NPC populated equipment binding") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install populated equipment binding") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen).installEquipmentBindingFixture(populatedEquipmentBinding())
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-bone")
            .frames(3)
            .screenshot("npc_equipment_tab_initial")

            .openScreen("NPC empty equipment binding") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install empty equipment binding") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen)
                    .installEquipmentBindingFixture(ModelEquipmentBindingConfig())
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-bone")
            .frames(3)
            .screenshot("npc_equipment_tab_empty_binding")

            .openScreen("NPC invalid equipment bone") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install invalid equipment bone") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen).installEquipmentBindingFixture(
                    ModelEquipmentBindingConfig(
                        itemsMain = listOf(ModelEquipmentAttachment("missing_gallery_bone")),
                    ),
                    status =
                        Component.translatable("screen.dbe_npc.equipment_binding.status.no_bones"),
                )
            }
            .click("#npc-editor-tab-equipment")
            .awaitElement("#equipment-status")
            .frames(3)
            .screenshot("npc_equipment_tab_invalid_bone")

            .openScreen("NPC state-tree manager") { ctx -> bindingScreen(ctx.requirePlayer().id) }
            .awaitScreen(NpcBindingEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#binding-copy")
            .frames(3)
            .check("state-tree footer stays inside the viewport") { ctx ->
                val rect = ctx.el("#binding-copy").bounds()
                // Between the model check and here, three equipment captures install binding
                // fixtures straight into the open editor before clicking the equipment tab. They
                // use two attachments, an empty config, and one attachment on missing_gallery_bone
                // together with the no_bones status text. This check repeats the viewport test for
                // the state-tree footer's #binding-copy button.
                val w = ctx.mc().window
                // Both comparisons are inclusive, so an element at x = 0 whose width equals the
                // scaled width still passes.
                rect.x() >= 0f && rect.y() >= 0f &&
                    rect.x() + rect.width() <= w.getGuiScaledWidth() &&
                    rect.y() + rect.height() <= w.getGuiScaledHeight()
            }
            .screenshot("03_state_tree_manager")

            .hover("#binding-rename")
            .step("open rename dialog") { ctx ->
                val rect = ctx.el("#binding-rename").bounds()
                // After hovering, this presses mouse button 0 at the centre of #binding-rename
                // through the scenario's input. The dialog that follows is recognised only by its
                // confirm and cancel button classes, not by an id.
                ctx.input().mouseDown(rect.centerX(), rect.centerY(), 0)
                // Releasing at the same coordinates as the press keeps both halves of the click on
                // the rename button. The captures after this one build the empty state-tree
                // manager. They then feed handleStateTreeOperationResult a failed copy with an
                // empty treeId, so the error status appears without any server reply.
                ctx.input().mouseUp(rect.centerX(), rect.centerY(), 0)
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

            .openScreen("failed NPC state-tree manager") { ctx -> bindingScreen(ctx.requirePlayer().id) }
            .awaitScreen(NpcBindingEditorScreen::class.java)
            .awaitModularUI()
            .step("apply state-tree request error") { ctx ->
                (ctx.mc().screen as NpcBindingEditorScreen).handleStateTreeOperationResult(
                    operation = "copy",
                    ok = false,
                    treeId = "",
                    sourceTreeId = "dbe_npc:state_trees/default_npc/root",
                    displayName = "",
                    message = "Gallery request failed",
                )
            }
            .awaitElement("#binding-status")
            .frames(3)
            .screenshot("state_tree_binding_request_error")

            .openScreen("loading NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_loading")

            .openScreen("empty NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_empty")

            .openScreen("populated NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install populated animation graph") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen)
                    .applyAnimationGraphList(graphList(ctx.requirePlayer().id))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-list")
            .frames(3)
            .screenshot("animation_graph_initial")

            .openScreen("failed NPC animation graph") { ctx ->
                NpcBasicEditorScreen(snapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("install animation graph request error") { ctx ->
                (ctx.mc().screen as NpcBasicEditorScreen)
                    .applyAnimationGraphEditResult(graphError(ctx.requirePlayer().id))
            }
            .click("#npc-editor-tab-animation_graph")
            .awaitElement("#animation-graph-status")
            .frames(3)
            .screenshot("animation_graph_request_error")

            .openScreen("player basic editor") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#basic-form")
            .frames(3)
            .screenshot("player_basic_initial")

            .openScreen("permission denied player basic editor") { ctx ->
                NpcBasicEditorScreen(
                    playerSnapshot(ctx.requirePlayer().id).copy(capabilities = deniedCapabilities()),
                    allowNetworkRequests = true,
                    initialViewState = BasicEditorViewState.PERMISSION_DENIED,
                )
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-editor-state")
            .frames(3)
            .screenshot("player_basic_permission_denied")

            .openScreen("player basic editor before reopen") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .step("close player basic editor") { ctx -> ctx.mc().screen?.onClose() }
            .frames(2)
            .openScreen("reopened player basic editor") { ctx ->
                NpcBasicEditorScreen(playerSnapshot(ctx.requirePlayer().id))
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#basic-form")
            .frames(3)
            .screenshot("player_basic_close_reopen")

            .openScreen("NPC faction editor") { ctx -> factionScreen(ctx.requirePlayer().id, galleryFactions()) }
            .awaitScreen(NpcFactionEditorScreen::class.java)
            .awaitModularUI()
            .awaitElement("#faction-toggle-relations")
            .frames(3)
            .check("faction footer stays inside the viewport") { ctx ->
                val rect = ctx.el("#faction-back").bounds()
                // Before the faction editor, the animation-graph captures reuse the full snapshot;
                // the populated one applies graphList and the failed one applies graphError. The
                // player captures swap in playerSnapshot. The reopen case closes the editor with
                // onClose and waits two frames before opening a fresh one. This check measures
                // #faction-back, not the awaited #faction-toggle-relations.
                val w = ctx.mc().window
                // The bounds are inclusive here too, so a footer button lying flush with the
                // bottom edge of the scaled window passes.
                rect.x() >= 0f && rect.y() >= 0f &&
                    rect.x() + rect.width() <= w.getGuiScaledWidth() &&
                    rect.y() + rect.height() <= w.getGuiScaledHeight()
            }
            .screenshot("05_faction_editor")
            .click("#faction-toggle-relations")
            .frames(3)
            .screenshot("06_faction_relations")
            .step("close faction editor") { ctx ->
                val rect = ctx.el("#faction-back").bounds()
                // Pressing back at the centre of #faction-back is followed at once by a wait for
                // NpcBasicEditorScreen, the same class as the parent passed in factionScreen. The
                // empty faction capture after it opens with no factions and so an empty
                // currentFactionId.
                ctx.input().mouseDown(rect.centerX(), rect.centerY(), 0)
                ctx.input().mouseUp(rect.centerX(), rect.centerY(), 0)
            }
            .awaitScreen(NpcBasicEditorScreen::class.java)
            .openScreen("empty NPC faction editor") { ctx ->
                factionScreen(ctx.requirePlayer().id, emptyList())
            }
            .awaitScreen(NpcFactionEditorScreen::class.java)
            .awaitModularUI()
            .frames(3)
            .screenshot("07_faction_empty")

            .openScreen("NPC copy wand") { _ -> copyWandScreen(galleryTemplates()) }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .awaitElement("#copy-close")
            .frames(3)
            .check("copy-wand actions stay inside the viewport") { ctx ->
                val rect = ctx.el("#copy-delete").bounds()
                // Readiness is judged by #copy-close appearing, but the viewport test measures
                // #copy-delete.
                val w = ctx.mc().window
                rect.x() >= 0f && rect.y() >= 0f &&
                    rect.x() + rect.width() <= w.getGuiScaledWidth() &&
                    rect.y() + rect.height() <= w.getGuiScaledHeight()
            }
            .screenshot("08_copy_wand")
            .step("close copy wand") { ctx ->
                val rect = ctx.el("#copy-close").bounds()
                // Unlike the faction editor, closing the copy wand is expected to leave no screen:
                // after two frames the next check requires mc().screen to be null.
                ctx.input().mouseDown(rect.centerX(), rect.centerY(), 0)
                ctx.input().mouseUp(rect.centerX(), rect.centerY(), 0)
            }
            .frames(2)
            .check("copy wand closes to the world") { ctx -> ctx.mc().screen == null }
            .openScreen("empty NPC copy wand") { _ -> copyWandScreen(emptyList()) }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .frames(3)
            .screenshot("09_copy_wand_empty")

            .openScreen("NPC copy wand overwrite dialog") { _ -> copyWandScreen(galleryTemplates()) }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("open overwrite dialog") { ctx ->
                val rect = ctx.el("#copy-save").bounds()
                // Pressing save while suggestedId is guard_captain, the id of the first gallery
                // template, is expected to raise a dialog with confirm and reject buttons, which
                // the two checkExists steps then require.
                ctx.input().mouseDown(rect.centerX(), rect.centerY(), 0)
                ctx.input().mouseUp(rect.centerX(), rect.centerY(), 0)
            }
            .frames(3)
            .checkExists(".__confirm-button__")
            .checkExists(".__reject-button__")
            .screenshot("10_copy_wand_overwrite_dialog")

            .openScreen("NPC copy wand delete dialog") { _ -> copyWandScreen(galleryTemplates()) }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("open delete dialog") { ctx ->
                val rect = ctx.el("#copy-delete").bounds()
                // The delete dialog is checked with the same confirm and reject classes as the
                // overwrite dialog, so only the opening step and the screenshot name tell them
                // apart. The last capture then passes a failed operation payload carrying the same
                // two templates to applyOperationResult.
                ctx.input().mouseDown(rect.centerX(), rect.centerY(), 0)
                ctx.input().mouseUp(rect.centerX(), rect.centerY(), 0)
            }
            .frames(3)
            .checkExists(".__confirm-button__")
            .checkExists(".__reject-button__")
            .screenshot("11_copy_wand_delete_dialog")

            .openScreen("NPC copy wand operation error") { _ -> copyWandScreen(galleryTemplates()) }
            .awaitScreen(NpcCopyWandScreen::class.java)
            .awaitModularUI()
            .step("apply copy-wand operation error") { ctx ->
                (ctx.mc().screen as NpcCopyWandScreen).applyOperationResult(
                    S2CNpcTemplateOperationResultPayload(
                        ok = false,
                        message = "Template storage unavailable",
                        templates = galleryTemplates(),
                    ),
                )
            }
            .frames(3)
            .screenshot("12_copy_wand_operation_error")
    }

    /**
     * Builds a state-tree manager with one of its two trees enabled. The parent editor is only
     * constructed here, never opened, and is handed to the binding screen. The maps link tree ids
     * to display names and packages, and package ids to display names and the root label. Every
     * argument is positional, and the first two maps share a type, so swapping arguments would
     * still compile and mix them up.
     */
    private fun bindingScreen(entityId: Int): NpcBindingEditorScreen {
        val parent = NpcBasicEditorScreen(snapshot(entityId))
        val enabled = listOf(DEFAULT_TREE)
        val all = listOf(DEFAULT_TREE, PATROL_TREE)
        return NpcBindingEditorScreen(
            entityId,
            enabled,
            all,
            mapOf(DEFAULT_TREE to "Default NPC", PATROL_TREE to "Patrol NPC"),
            mapOf(DEFAULT_TREE to DEFAULT_PACKAGE, PATROL_TREE to PATROL_PACKAGE),
            mapOf(DEFAULT_PACKAGE to "Default NPC", PATROL_PACKAGE to "Patrol NPC"),
            mapOf(DEFAULT_PACKAGE to "root", PATROL_PACKAGE to "root"),
            setOf(DEFAULT_TREE),
            setOf(DEFAULT_PACKAGE),
            BasicEditorTargetKind.NPC,
            parent,
        )
    }

    /**
     * Uses the same constructor with every list, map and set empty, and a parent built from
     * emptySnapshot, so the manager has no trees to show.
     */
    private fun emptyBindingScreen(entityId: Int): NpcBindingEditorScreen {
        val parent = NpcBasicEditorScreen(emptySnapshot(entityId))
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
            parent,
        )
    }

    /**
     * currentFactionId falls back to an empty string when factions is empty. With galleryFactions
     * it is neutral, the first entry, which also matches the base snapshot's factionId.
     */
    private fun factionScreen(entityId: Int, factions: List<NpcFactionOptionPayload>): NpcFactionEditorScreen {
        val parent = NpcBasicEditorScreen(snapshot(entityId))
        return NpcFactionEditorScreen(
            entityId = entityId,
            currentFactionId = factions.firstOrNull()?.id.orEmpty(),
            initialFactions = factions,
            parent = parent,
        )
    }

    /**
     * The target entity id is fixed at 1 and the spawn position is null; the copy wand captures
     * only need a target, not a real entity. The suggested id falls back to an empty string when there
     * are no templates.
     */
    private fun copyWandScreen(templates: List<NpcTemplateOptionPayload>): NpcCopyWandScreen {
        return NpcCopyWandScreen(
            S2COpenNpcCopyWandScreenPayload(
                targetEntityId = 1,
                spawnPos = null,
                suggestedId = templates.firstOrNull()?.id.orEmpty(),
                templates = templates,
            ),
        )
    }

    /**
     * Three factions, one for each of the strings NEUTRAL, FRIENDLY and HOSTILE. neutral comes
     * first, so factionScreen selects it.
     */
    private fun galleryFactions(): List<NpcFactionOptionPayload> {
        return listOf(
            NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList()),
            NpcFactionOptionPayload("guards", "City Guards", "FRIENDLY", emptyList()),
            NpcFactionOptionPayload("raiders", "Raiders", "HOSTILE", emptyList()),
        )
    }

    /**
     * Two templates; guard_captain comes first, so copyWandScreen uses it as the suggested id.
     */
    private fun galleryTemplates(): List<NpcTemplateOptionPayload> {
        return listOf(
            NpcTemplateOptionPayload("guard_captain", "Guard Captain", 1L),
            NpcTemplateOptionPayload("village_patrol", "Village Patrol", 2L),
        )
    }

    /**
     * Base NPC fixture that every other snapshot copies. Its ids line up with the other fixtures:
     * factionId neutral is in factions, and the bound tree is DEFAULT_TREE. The animation graph id
     * and blueprint name equal those in the graphList entry.
     */
    private fun snapshot(entityId: Int): BasicEditorOpenSnapshot {
        val targetKind = BasicEditorTargetKind.NPC
        val capabilities = BasicEditorCapabilities.NPC
        val factions = listOf(NpcFactionOptionPayload("neutral", "Neutral", "NEUTRAL", emptyList()))
        val enabled = listOf(DEFAULT_TREE)
        val all = listOf(DEFAULT_TREE, PATROL_TREE)
        // The default tree passes two extra true flags, while the patrol tree relies on the
        // constructor's defaults for them.
        val trees = listOf(
            NpcStateTreeOptionPayload(DEFAULT_TREE, "Default NPC", DEFAULT_PACKAGE, "Default NPC", "root", true, true),
            NpcStateTreeOptionPayload(PATROL_TREE, "Patrol NPC", PATROL_PACKAGE, "Patrol NPC", "root"),
        )
        // currentModelIndex below names entity:dbe:default, the first of these ids, so the base
        // snapshot points at a listed model.
        val models = listOf(
            NpcModelOptionPayload("entity:dbe:default", "Default Humanoid"),
            NpcModelOptionPayload("entity:dbe:guard", "Guard Humanoid"),
        )
        // The numeric fields are fixed fixture values that every derived snapshot keeps unless it
        // overrides them. attackDistance is a Double (2.5), while the other decimal stats are
        // Float literals.
        return BasicEditorOpenSnapshot(
            targetKind = targetKind,
            capabilities = capabilities,
            entityId = entityId,
            name = "Gallery NPC",
            health = 40f,
            visionFov = 130f,
            visionRange = 24f,
            speed = 0.3f,
            collisionWidth = 0.6f,
            collisionHeight = 1.95f,
            attackDamage = 6f,
            attackInterval = 20,
            attackRange = 3f,
            attackDistance = 2.5,
            factionId = "neutral",
            factions = factions,
            stateTreeBindings = enabled,
            availableStateTrees = all,
            availableStateTreeOptions = trees,
            currentModelIndex = "entity:dbe:default",
            models = models,
            currentAnimationGraphBlueprintName = "gallery_npc",
            currentAnimationGraphId = "dbe_npc:animation_graphs/gallery_npc",
        )
    }

    /**
     * Clears every name, id and list but keeps the entity id, capabilities and all numeric stats
     * from the base, so only the text and list fields go blank.
     */
    private fun emptySnapshot(entityId: Int): BasicEditorOpenSnapshot =
        snapshot(entityId).copy(
            name = "",
            factionId = "",
            factions = emptyList(),
            stateTreeBindings = emptyList(),
            availableStateTrees = emptyList(),
            availableStateTreeOptions = emptyList(),
            currentModelIndex = "",
            models = emptyList(),
            currentAnimationGraphBlueprintName = "",
            currentAnimationGraphId = "",
        )

    /**
     * Keeps all base data and swaps in deniedCapabilities, so denial comes from the capability
     * flags rather than from missing content.
     */
    private fun permissionDeniedSnapshot(entityId: Int): BasicEditorOpenSnapshot =
        snapshot(entityId).copy(capabilities = deniedCapabilities())

    // Every capability flag switched off.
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
        false,
    )

    /**
     * Starts from the empty snapshot, so models is empty and currentModelIndex names a model that
     * no listed option matches.
     */
    private fun missingModelSnapshot(entityId: Int): BasicEditorOpenSnapshot =
        emptySnapshot(entityId).copy(
            currentModelIndex = "[entity]dbe_npc:missing_gallery_model",
        )

    /**
     * Points at the pig model with a one-item model list. The scenario pairs it with graphList,
     * whose entry is tied to the villager model, for the skeleton-incompatibility capture.
     */
    private fun incompatibleModelSnapshot(entityId: Int): BasicEditorOpenSnapshot =
        snapshot(entityId).copy(
            currentModelIndex = "[entity]minecraft:pig",
            models = listOf(
                NpcModelOptionPayload("[entity]minecraft:pig", "Pig"),
            ),
        )

    /**
     * Switches the target kind and capabilities to PLAYER but inherits stats, factions, state
     * trees and the animation graph from the base NPC snapshot.
     */
    private fun playerSnapshot(entityId: Int): BasicEditorOpenSnapshot =
        snapshot(entityId).copy(
            targetKind = BasicEditorTargetKind.PLAYER,
            capabilities = BasicEditorCapabilities.PLAYER,
            name = "Gallery Player",
            currentModelIndex = "[entity]minecraft:player",
            models = listOf(
                NpcModelOptionPayload("[entity]minecraft:player", "Player"),
            ),
        )

    /**
     * One itemsMain attachment on the rightItem bone and one itemsOff attachment on leftItem.
     */
    private fun populatedEquipmentBinding(): ModelEquipmentBindingConfig = ModelEquipmentBindingConfig(
        itemsMain = listOf(ModelEquipmentAttachment("rightItem")),
        itemsOff = listOf(ModelEquipmentAttachment("leftItem")),
    )

    /**
     * One graph whose blueprintName and graphId equal the base snapshot's current graph but whose
     * modelIndex is the villager. Its graphRole animation matches the role string passed in
     * graphError.
     */
    private fun graphList(entityId: Int): S2CNpcAnimationGraphListPayload = S2CNpcAnimationGraphListPayload(
        entityId = entityId,
        graphRole = "animation",
        entries = listOf(
            NpcAnimationGraphListEntry(
                blueprintName = "gallery_npc",
                graphId = "dbe_npc:animation_graphs/gallery_npc",
                modelIndex = "[entity]minecraft:villager",
                displayName = "Gallery NPC",
            ),
        ),
    )

    /**
     * Built positionally for the failed-request capture. The blueprint name matches the base
     * snapshot and the role string matches graphList. Keep the argument order, since several
     * neighbouring arguments share a type and a swap would still compile.
     */
    private fun graphError(entityId: Int): S2CNpcAnimationGraphEditResultPayload =
        S2CNpcAnimationGraphEditResultPayload(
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
            false,
        )

    /**
     * Each tree id is a namespaced path through its package id that ends in /root. The
     * bindingScreen maps and the snapshot options rely on these four strings agreeing. The failed
     * state-tree step repeats the DEFAULT_TREE value as a literal, so it must change along with
     * this constant.
     */
    private companion object {
        const val DEFAULT_PACKAGE = "default_npc"
        const val PATROL_PACKAGE = "patrol_npc"
        const val DEFAULT_TREE = "dbe_npc:state_trees/default_npc/root"
        const val PATROL_TREE = "dbe_npc:state_trees/patrol_npc/root"
    }
}
