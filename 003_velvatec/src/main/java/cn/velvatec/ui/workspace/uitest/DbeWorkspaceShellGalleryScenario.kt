/*
 * Drives a scripted UI test of the typed Workspace shell through one long ScenarioBuilder chain,
 * registered as a dev-only client scenario. define() opens a series of screens in order: a
 * populated catalog with NPC and player panes, an empty workspace, animation-editor entry,
 * world-sound isolation, asset creation and cross-pack moves. Steps share a few locals of
 * define(), above all the current owner, which each new screen may replace. Helpers read live
 * OpenAL gain by reflection into the sound engine, find pack entries in either a folder or a ZIP
 * container, and build fixed fixture payloads. The two test packs are deleted before they are
 * created and again at the end, and a teardown unloads the default pack only when this scenario
 * loaded it.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import cn.velvatec.ui.workspace.DbeWorkspacePane
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.ZipFile

import kotlin.math.abs

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.ChannelAccess
import net.minecraft.client.sounds.SoundEngine
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource

import org.lwjgl.openal.AL10

/**
 * Gallery scenario for the typed Workspace shell: catalog, NPC, player,
 * animation entry, sound isolation and asset creation flows.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "workspace_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Keeps only the two looping sounds as instance state; everything else the steps share lives in
 * locals of define().
 */
class DbeWorkspaceShellGalleryScenario : UIScenario {
    /**
     * Built once on first use, so the same object is played, measured and stopped across several
     * steps; the engine's channel map is keyed by the played instance, so soundGain must be given
     * this exact object.
     */
    private val worldSound by lazy { loopingSound(relative = false) }
    /**
     * Differs from worldSound only by relative playback; the isolation steps expect this one to
     * stay audible inside the Workspace while the non-relative one is muted.
     */
    private val previewSound by lazy { loopingSound(relative = true) }

    /**
     * GUI scale 4 keeps the bounds checks and screenshots comparable between runs; the chain needs
     * a loaded world and gets at most 120 000 ms in total.
     */
    override fun configure(options: ScenarioOptions) {
        options.guiScale(4).tags("spark", "workspace", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    /**
     * Steps run strictly in chain order; each openScreen replaces the current screen, and later
     * lambdas read the locals below, which earlier lambdas assign.
     */
    override fun define(s: ScenarioBuilder) {
        // Reassigned by every openScreen lambda that builds a new owner. The empty-workspace and
        // sound-isolation screens do not assign it, so steps after them still see the previous
        // owner until the next assignment.
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        // Null until the first screen records the real state; teardown unloads only when this is
        // exactly false, so a failure before the first screen unloads nothing.
        var defaultPackWasLoaded: Boolean? = null
        // Set by the model-selection step and read by the copy step that follows it.
        var modelNodeId = ""
        // Pointer position of the right-click on the mounted row, kept so the later check can
        // compare the menu origin against it.
        var contextClickX = 0f
        var contextClickY = 0f
        // Registered before any screen opens, so it runs however far the chain gets.
        s.teardown("restore default pack load state") {
            // A default pack that was already loaded before the scenario started is left loaded;
            // only a load made here is undone.
            if (defaultPackWasLoaded == false && LocalPackAccess.isLoaded("default")) {
                LocalPackAccess.unloadPack("default").getOrThrow()
            }
        }
        // Must run before the first use of owner or defaultPackWasLoaded, since both are assigned
        // inside this lambda.
        s.openScreen("Typed Workspace initial") {
            // Recorded before loading, so teardown can tell a load made by this scenario from one
            // that already existed.
            defaultPackWasLoaded = LocalPackAccess.isLoaded("default")
            if (defaultPackWasLoaded == false) {
                // getOrThrow turns a failed load into an exception, failing the scenario before
                // the screen is built.
                LocalPackAccess.loadPack("default").getOrThrow()
            }
            // Both fixtures are installed while the screen is constructed, so the NPC and player
            // panes start from the fixed payloads built at the bottom; also{} stores the owner for
            // later steps.
            DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("workspace-populated").also { currentOwner ->
                owner = currentOwner
                currentOwner.installNpcFixture(npcFixture())
                currentOwner.installPlayerFixture(playerFixture())
            })
        }.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .waitUntil("workspace catalog loaded") { !owner.isPackLoading }
            .step("start a catalog refresh then publish an operation result") {
                // The status is published while the refresh is still running; the check after the
                // wait asserts that the refresh finishing did not overwrite this newer message.
                owner.refreshPacks()
                owner.showStatus(Component.literal("UI test operation result"))
            }
            .waitUntil("background catalog refresh completed") { !owner.isPackLoading }
            .check("catalog refresh preserves newer operation status") {
                // Compares the exact literal just shown, so any status the completed refresh wrote
                // would fail the check.
                owner.view.status.text.string == "UI test operation result"
            }
            .awaitElement("#dbe-workspace-refresh")
            .awaitElement("#dbe-menu-workspace-typed")
            .checkExists("#dbe-menu-pack-path")
            .checkExists("#dbe-menu-placement")
            .checkExists("#dbe-menu-placement-viewport")
            .checkExists("#dbe-workspace-pack-empty")
            .checkExists("#dbe-workspace-pack-scroller")
            .check("typed Workspace stays inside viewport") { context ->
                val window = context.mc().window
                // Both panes must lie fully inside the GUI-scaled window. At scale 4 a 1920 by
                // 1080 window gives 480 by 270, so a pane whose x plus width reaches 481 fails.
                listOf("#dbe-workspace-navigation-view", "#dbe-workspace-page-view").all { selector ->
                    val bounds = context.el(selector).bounds()
                    // Bounds are in GUI-scaled units, the same units as guiScaledWidth and
                    // guiScaledHeight.
                    bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
                }
            }
            .frames(3)
            .screenshot("workspace_typed_initial")
            .step("expand the deterministic default model path") {
                // Toggles only when a node is collapsed, because toggling an expanded node would
                // collapse it and hide the model path selected next.
                if (!owner.isPackNodeExpandedForTest("default")) {
                    owner.selectPackNode("toggle:default")
                }
                // The inner node is checked separately: its parent may already have been open
                // while this one was closed.
                if (!owner.isPackNodeExpandedForTest("default/resources")) {
                    owner.selectPackNode("toggle:default/resources")
                }
            }
            .frames(1)
            .step("select the model through the tree single-click callback") {
                // The node id is computed from the pack data rather than the UI tree; first{}
                // throws NoSuchElementException if the default pack or its resources board is
                // missing.
                val board = DbeWorkspacePackLoader.read().first { it.id() == "default" }
                    .boards().first { it.id() == "resources" }
                // Searches the board's assets depth-first for the zombie model; a null result
                // fails the step with IllegalArgumentException.
                val modelNodePath = requireNotNull(
                    findModelNodePath(
                        board.assets(),
                        "default/resources",
                    ),
                )
                // The path has the form default/resources/ followed by each node id down to the
                // model, for example default/resources/entities/zombie.
                modelNodeId = modelNodePath
                // Visibility depends on the two expansion toggles in the previous step; check
                // throws IllegalStateException if the node is still hidden.
                check(owner.isPackNodeVisibleForTest("node:$modelNodeId"))
                owner.selectPackNode("node:$modelNodeId")
            }
            .step("copying a model only fills the shared workspace clipboard") {
                // The following check asserts only that the clipboard is filled; the asset count
                // is checked in the creation steps.
                owner.copyPackNode("node:$modelNodeId")
                check(owner.hasWorkspaceClipboardForTest())
            }
            .awaitElement("#dbe-player-workspace-typed")
            .check("single-clicking a model selects it in the player editor") {
                // Selecting the model tree node must switch to the PLAYER pane and put the zombie
                // model id into the player editor.
                owner.activePane == DbeWorkspacePane.PLAYER &&
                    owner.selectedPlayerModelForTest() == "[entity]dbe:zombie"
            }
            .click("#dbe-workspace-tab-npc")
            .awaitElement("#dbe-npc-workspace-typed")
            .step("restore deterministic NPC fixture") {
                // Reinstalls the same payload so the NPC pane shows the fixed values before the
                // appearance screenshot and the action checks.
                owner.installNpcFixture(npcFixture())
            }
            .frames(1)
            .awaitElement("#dbe-npc-model-preview")
            .checkExists("#dbe-npc-action-create")
            .checkExists("#dbe-npc-action-generate")
            .checkExists("#dbe-npc-action-copy")
            .checkExists("#dbe-npc-action-delete")
            .checkExists("#dbe-npc-action-save_basic")
            .frames(3)
            .screenshot("workspace_typed_npc_appearance")
            .step("generate NPC and release at the original button position") { context ->
                val bounds = context.el("#dbe-npc-action-generate").bounds()
                // The press and release use bounds read before the press, so the release lands on
                // the original button position even if generating changes the layout.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitElement("#dbe-menu-placement-viewport")
            .frames(3)
            .check("Generate opens a usable placement viewport") { context ->
                val bounds = context.el("#dbe-menu-placement-viewport").bounds()
                // Passes only in the MENU pane with a selected placement template and a viewport
                // larger than 100 by 100 GUI units; a viewport 80 units wide fails.
                owner.activePane == DbeWorkspacePane.MENU &&
                    RtsNpcPlacementClient.hasSelectedTemplate() &&
                    bounds.width() > 100f &&
                    bounds.height() > 100f
            }
            .screenshot("workspace_typed_generate_placement")
            .click("#dbe-workspace-tab-npc")
            .awaitElement("#dbe-npc-workspace-typed")
            .click("#dbe-npc-tab-attributes")
            .awaitElement("#dbe-npc-basic-name")
            .checkExists("#dbe-npc-basic-health")
            .checkExists("#dbe-npc-basic-collision_width")
            .frames(3)
            .screenshot("workspace_typed_npc_attributes")
            .click("#dbe-npc-tab-ai")
            .awaitElement("#dbe-npc-basic-vision_range")
            .checkExists("#dbe-npc-faction-current")
            .checkExists("#dbe-npc-state-tree-current")
            .frames(3)
            .screenshot("workspace_typed_npc_ai")
            .check("NPC state tree starts bound") { context ->
                context.el("#dbe-npc-state-tree-current")
                    .text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .click("#dbe-npc-state-tree-switch")
            .check("clearing the binding displays the empty draft") { context ->
                !context.el("#dbe-npc-state-tree-current")
                    .text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            // A refresh for the same NPC must not restore the committed
            // binding over the unsaved clear.
            .step("refresh the same NPC while its cleared binding is unsaved") {
                // Delivers a payload identical to the first, still bound to patrol, while the
                // displayed draft holds the cleared binding.
                owner.installNpcFixture(npcFixture())
            }
            .click("#dbe-npc-tab-attributes")
            .click("#dbe-npc-tab-ai")
            .check("snapshot and tab refresh preserve the displayed empty binding") { context ->
                !context.el("#dbe-npc-state-tree-current")
                    .text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            // Leaving the page with an unsaved draft must prompt before
            // discarding it.
            .step("leave the NPC with an unsaved empty binding") { context ->
                val bounds = context.el("#dbe-workspace-tab-player").bounds()
                // Sent as raw press and release on the player tab; the step after it waits for a
                // confirmation button to appear in response.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitElement(".__confirm-button__")
            .step("confirm discarding the empty binding draft") { context ->
                val bounds = context.el(".__confirm-button__").bounds()
                // Confirming discards the draft, and the player workspace element awaited next
                // shows that navigation went through.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitElement("#dbe-player-workspace-typed")
            .click("#dbe-workspace-tab-npc")
            .awaitElement("#dbe-npc-state-tree-current")
            .check("discarding the draft restores the original displayed binding") { context ->
                context.el("#dbe-npc-state-tree-current")
                    .text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .click("#dbe-npc-tab-equipment")
            .awaitElement("#dbe-npc-equipment-open")
            .frames(3)
            .screenshot("workspace_typed_npc_equipment")
            .click("#dbe-npc-tab-advanced")
            .awaitElement("#dbe-npc-source-current")
            .checkExists("#dbe-npc-template-current")
            .checkExists("#dbe-npc-local-file-current")
            .checkExists("#dbe-npc-faction-library-current")
            .checkExists("#dbe-npc-faction-manager")
            .frames(3)
            .screenshot("workspace_typed_npc_advanced")
            // The faction-manager overlay is opened through real pointer input.
            .step("open faction manager") { context ->
                val bounds = context.el("#dbe-npc-faction-manager").bounds()
                // Clicks the centre of the manager button; the overlay id awaited next is the
                // evidence that the press opened it.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitElement("#dbe-npc-faction-manager-overlay")
            .checkExists("#dbe-npc-faction-manager-create")
            .checkExists("#dbe-npc-faction-manager-rename")
            .checkExists("#dbe-npc-faction-manager-delete")
            .checkExists("#dbe-npc-faction-manager-relation")
            .checkExists("#dbe-npc-faction-manager-close")
            .frames(3)
            .screenshot("workspace_typed_npc_faction_manager")
            .step("close faction manager") { context ->
                val bounds = context.el("#dbe-npc-faction-manager-close").bounds()
                // Closes the overlay before the player tab is clicked, so the click is not blocked
                // by it.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .click("#dbe-workspace-tab-player")
            .awaitElement("#dbe-player-workspace-typed")
            .awaitElement("#dbe-player-binding-model")
            .checkExists("#dbe-player-selection")
            .frames(3)
            .screenshot("workspace_typed_player_model")
            .step("restore deterministic player fixture") {
                // Resets the player pane to the fixed snapshot before the state-tree binding is
                // opened.
                owner.installPlayerFixture(playerFixture())
            }
            .frames(1)
            .click("#dbe-player-binding-state_tree")
            .awaitElement("#dbe-player-name-draft")
            .checkExists("#dbe-player-mounted-0")
            .step("verify mounted row is visible") { context ->
                val row = context.el("#dbe-player-mounted-0").bounds()
                // The row must have positive size and sit inside the scroller on all four sides. A
                // row at y 200 with height 20 in a viewport ending at y 210 fails, since 220
                // exceeds 210.
                val viewport = context.el("#dbe-player-mounted-scroller").bounds()
                if (
                    row.width() <= 0f ||
                    row.height() <= 0f ||
                    row.x() < viewport.x() ||
                    row.y() < viewport.y() ||
                    row.x() + row.width() > viewport.x() + viewport.width() ||
                    row.y() + row.height() > viewport.y() + viewport.height()
                ) {
                    // Both rectangles go into the message so a failure shows how far the row
                    // overflowed.
                    throw IllegalArgumentException("Mounted row $row is outside viewport $viewport")
                }
            }
            .click("#dbe-player-mounted-0")
            .checkExists("#dbe-player-create")
            .frames(3)
            .screenshot("workspace_typed_player_state_tree")
            .step("open mounted row context menu from pointer") { context ->
                val row = context.el("#dbe-player-mounted-0").bounds()
                // The x offset is half the row width capped at 24: a 100-wide row gives x plus 24,
                // a 30-wide row gives x plus 15.
                contextClickX = row.x() + minOf(row.width() / 2f, 24f)
                contextClickY = row.centerY()
                // Button 1 is the right mouse button, which opens the context menu; button 0
                // elsewhere is the left button.
                context.input().mouseDown(
                    contextClickX,
                    contextClickY,
                    1,
                )
                // The release uses the same stored point, so the later origin check compares
                // against the exact press position.
                context.input().mouseUp(
                    contextClickX,
                    contextClickY,
                    1,
                )
            }
            .awaitElement("#dbe-workspace-context-menu")
            .check("mounted tree actions remain in the context menu") { context ->
                listOf("open", "rename", "copy", "delete").all { action ->
                    val label = Component.translatable(
                        "screen.dbe_npc.workspace.common.$action",
                    ).string
                    (0..4).any { index ->
                        context.el("#dbe-workspace-context-$index").text() == label
                    }
                }
            }
            .frames(2)
            .check("context menu starts at the pointer and expands down-right") { context ->
                val menu = context.el("#dbe-workspace-context-menu").bounds()
                // The menu origin must lie within 1.5 units of the click on both axes with
                // positive size; a menu flipped up or left to fit the screen would fail the origin
                // test.
                kotlin.math.abs(menu.x() - contextClickX) <= 1.5f &&
                    kotlin.math.abs(menu.y() - contextClickY) <= 1.5f &&
                    menu.width() > 0f &&
                    menu.height() > 0f
            }
            .step("dismiss mounted row context menu outside") { context ->
                val target = context.el("#dbe-player-binding-animation_graph").bounds()
                // A left click on another binding row dismisses the menu; the click() that follows
                // then selects that row.
                context.input().mouseDown(target.centerX(), target.centerY(), 0)
                context.input().mouseUp(target.centerX(), target.centerY(), 0)
            }
            .frames(1)
            .click("#dbe-player-binding-animation_graph")
            .awaitElement("#dbe-player-selection")
            .checkExists("#dbe-player-mounted-0")
            .click("#dbe-player-mounted-0")
            .checkExists("#dbe-player-create")
            .step("open mounted graph context menu") { context ->
                val row = context.el("#dbe-player-mounted-0").bounds()
                // Right-clicks the row centre this time; only the presence of the four actions is
                // checked, not the menu position.
                context.input().mouseDown(row.centerX(), row.centerY(), 1)
                context.input().mouseUp(row.centerX(), row.centerY(), 1)
            }
            .awaitElement("#dbe-workspace-context-menu")
            .check("mounted graph actions remain in the context menu") { context ->
                listOf("open", "rename", "copy", "delete").all { action ->
                    val label = Component.translatable(
                        "screen.dbe_npc.workspace.common.$action",
                    ).string
                    (0..4).any { index ->
                        context.el("#dbe-workspace-context-$index").text() == label
                    }
                }
            }
            .step("dismiss mounted graph menu") { context ->
                // Escape dismisses the context menu.
                context.input().keyDown(InputConstants.KEY_ESCAPE, 0)
                // Key down and key up are both sent so the release does not carry into the next
                // screen.
                context.input().keyUp(InputConstants.KEY_ESCAPE, 0)
            }
            .frames(3)
            .screenshot("workspace_typed_player_animation_graph")
            .openScreen("Typed Workspace deterministic empty") {
                // A new owner over a separate fixture directory shows the empty catalog; owner is
                // not reassigned here, and the next screen assigns it again.
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("workspace-empty"))
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#dbe-workspace-pack-empty")
            .frames(3)
            .screenshot("workspace_typed_empty")
            // A late player snapshot must not pull the owner back out of the
            // animation editor.
            .openScreen("Cancel pending animation entry on context change") {
                // A separate fixture directory keeps this owner's state apart from the earlier
                // screens.
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("animation-cancel").also {
                    owner = it
                })
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .frames(2)
            .step("late snapshot does not override another context") {
                // Switches to PLAYER and straight on to ANIMATION_EDITOR before the player fixture
                // is delivered, so the snapshot arrives after the context has already changed.
                owner.selectPane(DbeWorkspacePane.PLAYER)
                owner.selectPane(DbeWorkspacePane.ANIMATION_EDITOR)
                // Simulates a player snapshot arriving after the animation
                // editor pane was selected.
                owner.acceptPendingPlayerFixture(playerFixture())
                // Read right after delivery: the snapshot must not have replaced the animation
                // editor screen.
                check(Minecraft.getInstance().screen is AnimationEditorShellScreen)
            }
            // The skill-editor entry must open without a cached player snapshot.
            .openScreen("Animation editor without a cached player snapshot") {
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("animation-entry").also {
                    owner = it
                })
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .frames(2)
            .step("single skill-editor click opens without player snapshot") { context ->
                val bounds = context.el("#dbe-workspace-tab-animation_editor").bounds()
                // No player fixture is installed for this owner, so the tab must open without a
                // cached snapshot.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
                // Checked right after the mouse-up, so the screen must switch during the click
                // itself, not on a later frame.
                check(context.mc().screen is AnimationEditorShellScreen)
            }
            .awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .checkExists("#skill-tab-skills")
            .step("return from skill editor through its back button") { context ->
                val bounds = context.el("#skill-back").bounds()
                // Uses the editor's own back button rather than opening the Workspace screen
                // directly.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .frames(10)
            .step("returning from animation restores placement camera") {
                // After ten frames the camera pitch must be within 1 degree of 70: 69.4 passes,
                // 68.9 fails.
                val camera = Minecraft.getInstance().gameRenderer.mainCamera
                check(abs(camera.xRot - 70f) < 1f) {
                    "Placement camera was not restored: ${camera.xRot}"
                }
            }
            .openScreen("World sound before entering workspace") { CaptureParentScreen() }
            .step("play a real looping world sound") {
                // Played on a plain parent screen, outside the Workspace, to get a baseline.
                Minecraft.getInstance().soundManager.play(worldSound)
            }
            .frames(40)
            .step("world sound is audible before workspace") {
                // Forty frames give the sound worker time to open a channel; soundGain throws if
                // none exists yet.
                check(soundGain(worldSound) > 0f)
            }
            // The Workspace mutes world audio while editor previews stay
            // audible.
            .openScreen("Workspace sound isolation") {
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("sound-isolation"))
            }
            .awaitModularUI()
            .frames(10)
            .step("existing world channel is muted and new world sound is blocked") {
                // A gain of exactly zero shows that the existing channel was muted rather than
                // stopped, since soundGain would throw for a missing channel.
                check(soundGain(worldSound) == 0f)
                val manager = Minecraft.getInstance().soundManager
                // A fresh non-relative instance must not become active, showing that new world
                // sounds are refused while the Workspace is open.
                val newWorldSound = loopingSound(relative = false)
                manager.play(newWorldSound)
                check(!manager.isActive(newWorldSound))
                // The relative preview sound is started here and measured after twenty frames.
                manager.play(previewSound)
            }
            .frames(20)
            .step("editor preview channel remains audible") {
                // Isolation applies only to world sounds; a zero gain here would mean the preview
                // was muted as well.
                check(soundGain(previewSound) > 0f)
            }
            // Opening a child editor screen must keep world audio muted.
            .step("open an editor child while world sound is muted") { context ->
                val parent = requireNotNull(context.mc().screen)
                // Opens a child screen over the Workspace with an empty selection and a no-op
                // callback; only its effect on world audio is checked.
                GameplayTagSelectionScreen.open(
                    parent,
                    "Sound test",
                    emptySet(),
                ) {}
            }
            .frames(10)
            .step("child screen retains world sound isolation") {
                // Measured ten frames after the child opened, so a restore triggered when the
                // Workspace lost focus would show up here.
                check(soundGain(worldSound) == 0f) {
                    "Opening an editor child restored world sound"
                }
            }
            .step("return from sound test child") { context ->
                context.mc().screen!!.onClose()
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .openScreen("Leaving workspace restores sound") { CaptureParentScreen() }
            .frames(10)
            .step("world channel volume restored without changing settings") {
                // A gain above zero after leaving shows the muting was undone; both looping sounds
                // are then stopped so they do not play on into the later screens.
                check(soundGain(worldSound) > 0f)
                Minecraft.getInstance().soundManager.stop(worldSound)
                Minecraft.getInstance().soundManager.stop(previewSound)
            }
            .openScreen("Workspace asset creation workflow") {
                // Any pack left by a previous run is deleted first, so createPack starts from an
                // empty pack and the existence checks below are meaningful.
                cleanupCreationTestPack()
                // getOrThrow fails the scenario before the screen is built if the pack cannot be
                // created.
                LocalPackAccess.createPack(CREATION_TEST_PACK).getOrThrow()
                DbeWorkspaceTypedShellScreen(
                    CaptureParentScreen(),
                    fixtureOwner("workspace-create").also { currentOwner ->
                        owner = currentOwner
                        // The player fixture is installed so the player pane has data during this
                        // workflow.
                        currentOwner.installPlayerFixture(playerFixture())
                    },
                )
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .waitUntil("creation test pack loaded") { !owner.isPackLoading }
            .step("expand the creation test pack") {
                // Expanding the pack node makes its sections available to the section commands
                // below.
                owner.selectPackNode("pack:$CREATION_TEST_PACK")
            }
            .step("create a new NPC draft through the workspace command") {
                // The section id addresses the npc section of the test pack; the action opens a
                // name dialog that the next steps fill in.
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:npc", "create_npc")
            }
            .awaitElement("#dbe-workspace-rename-name")
            .typeInto("#dbe-workspace-rename-name", "UI Saved NPC")
            .typeInto("#dbe-workspace-rename-id", "ui_saved_npc")
            // Enter confirms the name dialog.
            .step("confirm new NPC name and ID") { context ->
                context.input().keyDown(InputConstants.KEY_RETURN, 0)
                // Enter is sent only after both fields are typed, so the dialog submits the name
                // and the id together.
                context.input().keyUp(InputConstants.KEY_RETURN, 0)
            }
            .waitUntil("new NPC draft opened") { owner.isNpcDraftForTest() }
            .click("#dbe-npc-tab-attributes")
            .step("edit and save the new NPC through the real workspace flow") { context ->
                context.el("#dbe-npc-basic-name").`as`(TextField::class.java).setText("UI Saved NPC")
            }
            .click("#dbe-npc-action-save_basic")
            .waitUntil("NPC save acknowledgement is followed by the saved snapshot") {
                // Both must hold: the save is no longer pending and the owner has left draft mode,
                // showing the saved snapshot arrived after the acknowledgement.
                !owner.isNpcSavePendingForTest() && !owner.isNpcDraftForTest()
            }
            // Until the workspace closes, the saved NPC lives only in the
            // pack's draft directory.
            .step("new NPC remains a workspace draft before close") {
                // The entity file must exist under the NPC draft root and not yet in the pack
                // container.
                check(
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.NPC)
                            .resolve("ui_saved_npc/entity.nbt"),
                    ),
                )
                // packEntryExists looks in either a folder or a ZIP container, so this check holds
                // for both layouts.
                check(!packEntryExists(CREATION_TEST_PACK, "files/npc/ui_saved_npc/entity.nbt"))
            }
            .step("expand the state tree section") {
                // Opens the state tree section so the group created next can be found there.
                owner.selectPackNode("toggle:$CREATION_TEST_PACK/state_tree")
            }
            .step("create a state tree group through the workspace command") {
                // Replaces the rename dialog with a callback that submits a fixed name and id at
                // once; getOrThrow makes a rejected submit fail the step.
                owner.setRenameAction { _, _, _, submit ->
                    submit("ui_group", "ui_group").getOrThrow()
                }
                // The new group's draft files are checked in the wait below, not here.
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:state_tree", "create_state_tree_group")
            }
            .waitUntil("state tree group draft loaded") {
                // Polls until the catalog is idle and the group's draft manifest file exists.
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        stateTreeDraftFile(CREATION_TEST_PACK, "ui_group/state_tree_pack.json"),
                    )
            }
            .step("create a state tree inside the new group") {
                // Installs a new callback, since the previous one would submit the group's name
                // again.
                owner.setRenameAction { _, _, _, submit ->
                    submit("ui_tree", "ui_tree").getOrThrow()
                }
                // Targets the group node, so the tree is created inside ui_group rather than at
                // the section root.
                owner.runPackNodeContextAction(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group",
                    "create_tree",
                )
            }
            .waitUntil("state tree draft loaded") {
                // The draft tree file sits under the group, at ui_group/ui_tree/tree.scxml.
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        stateTreeDraftFile(CREATION_TEST_PACK, "ui_group/ui_tree/tree.scxml"),
                    )
            }
            // Copying only fills the clipboard; paste creates the copy.
            .step("copy the state tree to the workspace clipboard") {
                // Selects the node before running the copy action on the same id.
                owner.selectPackNode("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree")
                owner.runPackNodeContextAction(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree",
                    "copy_tree",
                )
            }
            .step("copy alone does not create a state tree") {
                // Three checks: the source still exists, no copy node appears, and no copy draft
                // file was written.
                check(owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree",
                ))
                check(!owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy",
                ))
                check(!Files.exists(
                    stateTreeDraftFile(CREATION_TEST_PACK, "ui_group/ui_tree_copy/tree.scxml"),
                ))
            }
            // Name conflicts on paste are resolved by renaming the pasted asset.
            .step("paste the state tree explicitly into the current pack") {
                // Any paste conflict resolves to RENAME_MOVED, so the pasted tree is expected
                // under the ui_tree_copy id.
                owner.setMoveConflictAction { _, _, resolve ->
                    resolve(LocalAssetMoveConflictChoice.RENAME_MOVED)
                }
                // Pastes into the same pack's state tree section that holds the source, so the
                // name collides with ui_tree.
                owner.pastePackNode("section:$CREATION_TEST_PACK:state_tree")
            }
            .step("copy appears in the workspace projection and remains outside the ZIP") {
                // The renamed copy must appear in the workspace tree.
                check(owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy",
                ))
                // The copy exists only in the workspace view and drafts; the pack container must
                // not contain it.
                check(!packEntryExists(
                    CREATION_TEST_PACK,
                    "files/state_tree/ui_group/ui_tree_copy/tree.scxml",
                ))
            }
            // Undoing the paste removes the copy and keeps the source.
            .step("copy remains in the source pack and can be undone") {
                check(owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree",
                ))
                // Undo must report true; afterwards the copy is gone and the source is still
                // present.
                check(owner.undoLastWorkspaceAssetMutation())
                check(!owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy",
                ))
                check(owner.isPackNodePresentForTest(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree",
                ))
            }
            .waitUntil("clipboard undo catalog refresh completed") { !owner.isPackLoading }
            .step("create an animation graph through the workspace command") {
                // Fixed name and id for the graph, checked later under the animation blueprint
                // paths.
                owner.setRenameAction { _, _, _, submit ->
                    submit("ui_graph", "ui_graph").getOrThrow()
                }
                // Only the idle catalog is awaited here; the graph's draft file is checked in the
                // verify step before close.
                owner.runPackNodeContextAction(
                    "section:$CREATION_TEST_PACK:animation_blueprint",
                    "create_animation_graph",
                )
            }
            .waitUntil("animation graph draft loaded") { !owner.isPackLoading }
            // An extra tree serves as the undo target.
            .step("create a state tree that will be undone") {
                // This extra tree exists only so the undo below has a creation to revert.
                owner.setRenameAction { _, _, _, submit ->
                    submit("ui_undo", "ui_undo").getOrThrow()
                }
                // Created at the section root, so its draft lands at ui_undo/tree.scxml.
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:state_tree", "create_state_tree")
            }
            .waitUntil("undo test draft loaded") {
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        stateTreeDraftFile(CREATION_TEST_PACK, "ui_undo/tree.scxml"),
                    )
            }
            .step("undo the last creation and verify its draft is removed") {
                // Undo reverts the ui_undo creation, the latest mutation, and its draft file must
                // be gone at once, before the catalog reload.
                check(owner.undoLastWorkspaceAssetMutation())
                val undoDraft = stateTreeDraftFile(CREATION_TEST_PACK, "ui_undo/tree.scxml")
                check(!Files.exists(undoDraft))
            }
            .waitUntil("undo result loaded") { !owner.isPackLoading }
            .step("verify creations remain drafts before save") {
                // The surviving creations are still drafts only: their files are under the draft
                // roots and none are in the pack container.
                check(Files.isRegularFile(
                    stateTreeDraftFile(CREATION_TEST_PACK, "ui_group/ui_tree/tree.scxml"),
                ))
                // The graph draft lives under the ANIMATION_GRAPH draft root, while its committed
                // path uses the animation_blueprint folder.
                check(
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.ANIMATION_GRAPH)
                            .resolve("ui_graph/graph.json"),
                    ),
                )
                check(
                    !packEntryExists(
                        CREATION_TEST_PACK,
                        "files/state_tree/ui_group/ui_tree/tree.scxml",
                    ),
                )
                check(
                    !packEntryExists(
                        CREATION_TEST_PACK,
                        "files/animation_blueprint/ui_graph/graph.json",
                    ),
                )
            }
            .step("close the workspace through the real F8 route") { context ->
                (context.mc().screen as DbeWorkspaceTypedShellScreen).requestClose()
            }
            .awaitScreen(CaptureParentScreen::class.java)
            .step("verify closing the workspace saved all creations") {
                // Closing commits every draft into the container: the group manifest, both tree
                // files, the graph manifest, graph and settings, and the NPC preset and entity.
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/state_tree/ui_group/state_tree_pack.json",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/state_tree/ui_group/ui_tree/tree.state_tree_editor.json",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/state_tree/ui_group/ui_tree/tree.scxml",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/animation_blueprint/ui_graph/manifest.json",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/animation_blueprint/ui_graph/graph.json",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/animation_blueprint/ui_graph/settings.json",
                    ),
                )
                // A saved NPC needs both its preset and its entity file.
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/npc/ui_saved_npc/preset.json",
                    ),
                )
                check(
                    packEntryExists(
                        CREATION_TEST_PACK,
                        "files/npc/ui_saved_npc/entity.nbt",
                    ),
                )
                // All three draft roots must hold no regular files after commit; empty folders
                // still pass, because hasFiles looks only for regular files.
                check(!hasFiles(LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.NPC)))
                check(
                    !hasFiles(LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE)),
                )
                check(
                    !hasFiles(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.ANIMATION_GRAPH),
                    ),
                )
            }
            .step("prepare a second pack and an external state tree reference") {
                // Deletes a leftover second pack from a previous run before creating it.
                cleanupCrossPackTestPack()
                LocalPackAccess.createPack(CROSS_PACK_TEST_PACK).getOrThrow()
                // Appends a comment carrying the graph's asset id to the committed tree file, so
                // the tree refers to another asset in its own pack; the later check expects
                // ui_graph to appear in the second pack.
                LocalPackAccess.mutate(CREATION_TEST_PACK) { session ->
                    val path = session.packRoot.resolve(
                        stateTreePackEntry(CREATION_TEST_PACK, "ui_group/ui_tree/tree.scxml"),
                    )
                    // The leading newline keeps the appended comment off the last line of the
                    // existing tree file.
                    val externalReference = "\n<!-- ${LocalPackAssetIdentity.assetId(
                        CREATION_TEST_PACK,
                        "dbe_npc:animation_graphs/ui_graph",
                    )} -->"
                    // APPEND keeps the existing tree content and adds the reference at the end.
                    Files.writeString(path, externalReference, StandardOpenOption.APPEND)
                }
            }
            .openScreen("Workspace cross-pack workflow") {
                // Both callbacks are set once for this screen: every prompt runs its action at
                // once, and every move conflict renames the moved asset.
                DbeWorkspaceTypedShellScreen(
                    CaptureParentScreen(),
                    fixtureOwner("workspace-cross-pack").also { currentOwner ->
                        owner = currentOwner
                        currentOwner.installPlayerFixture(playerFixture())
                    },
                ).also {
                    // Auto-confirm prompts in this scenario.
                    owner.setConfirmAction { _, _, action -> action() }
                    // Resolve move conflicts by renaming the moved asset.
                    owner.setMoveConflictAction { _, _, resolve ->
                        resolve(LocalAssetMoveConflictChoice.RENAME_MOVED)
                    }
                }
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .waitUntil("cross-pack fixtures loaded") { !owner.isPackLoading }
            .step("copy referenced state tree and move NPC across packs") {
                // The first paste lands as ui_tree; the second collides with it and is renamed to
                // ui_tree_copy by the conflict action.
                owner.copyPackNode("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree")
                owner.pastePackNode("section:$CROSS_PACK_TEST_PACK:state_tree")
                // Pasting twice yields the tree and a renamed copy.
                owner.pastePackNode("section:$CROSS_PACK_TEST_PACK:state_tree")
                // Moves the saved NPC out of the creation pack into the second pack's npc section.
                owner.movePackNode(
                    "node:$CREATION_TEST_PACK/npc/ui_saved_npc",
                    "section:$CROSS_PACK_TEST_PACK:npc",
                )
            }
            .step("close the cross-pack workspace to commit") { context ->
                (context.mc().screen as DbeWorkspaceTypedShellScreen).requestClose()
            }
            .awaitScreen(CaptureParentScreen::class.java)
            .step("verify cross-pack copy, dependency copy, and move results") {
                // Both pasted trees and the referenced graph must be in the second pack after
                // close.
                check(packEntryExists(
                    CROSS_PACK_TEST_PACK,
                    "files/state_tree/ui_group/ui_tree/tree.scxml",
                ))
                check(packEntryExists(
                    CROSS_PACK_TEST_PACK,
                    "files/state_tree/ui_group/ui_tree_copy/tree.scxml",
                ))
                check(packEntryExists(
                    CROSS_PACK_TEST_PACK,
                    "files/animation_blueprint/ui_graph/graph.json",
                ))
                // The moved NPC's entity file must now be in the second pack.
                check(packEntryExists(
                    CROSS_PACK_TEST_PACK,
                    "files/npc/ui_saved_npc/entity.nbt",
                ))
                // Copying leaves the source tree in the creation pack.
                check(packEntryExists(
                    CREATION_TEST_PACK,
                    "files/state_tree/ui_group/ui_tree/tree.scxml",
                ))
                // A move, unlike a copy, must remove the NPC from the source pack.
                check(!packEntryExists(
                    CREATION_TEST_PACK,
                    "files/npc/ui_saved_npc/entity.nbt",
                ))
            }
            .openScreen("Workspace creation cleanup") {
                // Deletes both test packs and ends on a plain screen.
                cleanupCreationTestPack()
                cleanupCrossPackTestPack()
                CaptureParentScreen()
            }
    }

    /**
     * Volume 0.2, pitch 1, looping with no delay, no attenuation, at the origin; relative selects
     * listener-relative playback, which is what separates the world sound from the preview.
     */
    private fun loopingSound(relative: Boolean): SimpleSoundInstance =
        SimpleSoundInstance(
            SoundEvents.ZOMBIE_AMBIENT.location, SoundSource.MASTER, 0.2f, 1f,
            SoundInstance.createUnseededRandom(), true, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, relative)

    /**
     * Reads the live OpenAL gain of a playing instance: finds the manager's SoundEngine by
     * reflection, then its instanceToChannel map, then the channel's source id, and queries
     * AL_GAIN. It throws IllegalStateException when the instance has no channel, and fails after 3
     * seconds without an answer.
     */
    private fun soundGain(sound: SoundInstance): Float {
        val manager = Minecraft.getInstance().soundManager
        // The engine field is found by its type rather than by its name: the first declared field
        // of type SoundEngine.
        val engineField = manager.javaClass.declaredFields
            .first { it.type == SoundEngine::class.java }
            .apply { isAccessible = true }
        val engine = engineField[manager]
        // This field is read by name, so the lookup throws NoSuchFieldException if the engine has
        // no field called instanceToChannel.
        val channelsField = engine.javaClass.getDeclaredField("instanceToChannel")
            .apply { isAccessible = true }
        val channels = channelsField[engine] as Map<*, *>
        // A missing key or a value of another type gives null through as?, which becomes the
        // exception below.
        val handle = channels[sound] as? ChannelAccess.ChannelHandle
            ?: throw IllegalStateException("Test sound has no active audio channel")
        // Completed from the sound worker, so the calling thread can block on the result.
        val result = java.util.concurrent.CompletableFuture<Float>()
        // The sound worker creates OpenAL sources. Marshal the read to that
        // worker instead of querying with the render thread's current context.
        handle.execute { channel ->
            try {
                val sourceField = channel.javaClass.getDeclaredField("source")
                    .apply { isAccessible = true }
                val source = sourceField.getInt(channel)
                // The source id read by reflection is queried for AL_GAIN on the worker that owns
                // the source.
                result.complete(AL10.alGetSourcef(source, AL10.AL_GAIN))
            } catch (throwable: Throwable) {
                // Any reflection or OpenAL failure is passed through the future, so get() rethrows
                // it wrapped in ExecutionException.
                result.completeExceptionally(throwable)
            }
        }
        // Blocks up to 3 seconds; a TimeoutException fails the step if the worker does not run the
        // task in time.
        return result.get(3, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Each owner gets its own folder build/ldlib2-uitest/fixtures/name, resolved against the
     * working directory.
     */
    private fun fixtureOwner(name: String): DbeWorkspaceTypedShellScreen.Owner =
        DbeWorkspaceTypedShellScreen.Owner(
            Path.of("build", "ldlib2-uitest", "fixtures", name),
        )

    /**
     * single throws when no container, or more than one, has the given pack id.
     */
    private fun packFile(packId: String): Path =
        LocalPackAccess.listContainers().single { it.packId == packId }.physicalPath

    /**
     * Accepts paths written as files/state_tree/... and maps them to the real entry: for a
     * non-default pack, files/state_tree/ui_group/tree.scxml becomes
     * files/state_tree/namespaces/NS/ui_group/tree.scxml, where NS comes from
     * LocalPackAssetIdentity.namespace. Other paths are used as given.
     */
    private fun packEntryExists(packId: String, entry: String): Boolean {
        val container = packFile(packId)
        val archiveEntry = if (entry.startsWith("files/state_tree/")) {
            stateTreePackEntry(packId, entry.removePrefix("files/state_tree/"))
        } else entry
        // A folder container is checked on disk; anything else is opened as a ZIP and closed again
        // by use.
        return if (Files.isDirectory(container)) {
            Files.isRegularFile(container.resolve(archiveEntry))
        } else ZipFile(container.toFile()).use { it.getEntry(archiveEntry) != null }
    }

    /**
     * Resolves the same namespaced relative path as stateTreePackEntry, but under the STATE_TREE
     * draft root.
     */
    private fun stateTreeDraftFile(packId: String, relative: String): Path =
        LocalPackLayout.draftRoot(packId, LocalStorageBoard.STATE_TREE)
            .resolve(stateTreeRelative(packId, relative))

    /**
     * Builds the container entry path for a state tree file, including the namespace folder for
     * non-default packs.
     */
    private fun stateTreePackEntry(packId: String, relative: String): String =
        "files/state_tree/${stateTreeRelative(packId, relative)}"

    /**
     * The default pack keeps state trees at the top level; every other pack puts them under
     * namespaces/ with its namespace for dbe_npc.
     */
    private fun stateTreeRelative(packId: String, relative: String): String =
        if (packId == "default") relative
        else "namespaces/${LocalPackAssetIdentity.namespace(packId, "dbe_npc")}/$relative"

    /**
     * Deletes only if a container with the id exists, so running it on a clean setup is a no-op.
     */
    private fun cleanupCreationTestPack() {
        if (LocalPackAccess.listContainers().any { it.packId == CREATION_TEST_PACK }) {
            LocalPackAccess.deletePack(CREATION_TEST_PACK).getOrThrow()
        }
    }

    /**
     * Same guard as the creation pack, for the second pack.
     */
    private fun cleanupCrossPackTestPack() {
        if (LocalPackAccess.listContainers().any { it.packId == CROSS_PACK_TEST_PACK }) {
            LocalPackAccess.deletePack(CROSS_PACK_TEST_PACK).getOrThrow()
        }
    }

    /**
     * Returns false for a missing root, and true once any regular file is found at any depth; use
     * closes the walk stream.
     */
    private fun hasFiles(root: Path): Boolean =
        Files.isDirectory(root) && Files.walk(root).use { paths -> paths.anyMatch(Files::isRegularFile) }

    /**
     * Builds the same NPC payload on each call; its faction list holds only neutral, and its bound
     * and listed state tree is the patrol id that the AI-tab checks look for.
     */
    private fun npcFixture(): S2COpenNpcBasicEditorPayload = S2COpenNpcBasicEditorPayload(
        777,
        "Training Dummy",
        40f,
        120f,
        24f,
        0.25f,
        0.8f,
        1.9f,
        6f,
        20,
        3f,
        2.5,
        "neutral",
        listOf(
            NpcFactionOptionPayload("neutral", "Neutral", "neutral", emptyList()),
        ),
        listOf("dbe_npc:state_trees/demo/patrol"),
        listOf("dbe_npc:state_trees/demo/patrol"),
        listOf(
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/demo/patrol",
                "Patrol",
            ),
        ),
        "[entity]minecraft:pig",
        listOf(
            NpcModelOptionPayload("[entity]minecraft:pig", "Pig"),
            NpcModelOptionPayload("[entity]minecraft:villager", "Villager"),
        ),
    )

    /**
     * Builds the same player snapshot on each call, with the player model as the only model option
     * and one default player state tree.
     */
    private fun playerFixture(): S2CPlayerWorkspaceSnapshotPayload =
        S2CPlayerWorkspaceSnapshotPayload(
            1L,
            true,
            "Fixture player workspace",
            778,
            "[entity]minecraft:player",
            listOf(NpcModelOptionPayload("[entity]minecraft:player", "Player")),
            listOf("dbe_npc:state_trees/player/default"),
            listOf(
                NpcStateTreeOptionPayload(
                    "dbe_npc:state_trees/player/default",
                    "Default Player Tree",
                    "player",
                    "Player Package",
                    "",
                    true,
                ),
            ),
            "spark_anim_player_default",
            "dbe_npc:animation_graphs/player_default",
        )

    /**
     * Depth-first search for the first MODEL node whose asset id is the zombie; each level appends
     * the node id, so a match two levels down returns parentPath/a/b. Returns null when no node
     * matches.
     */
    private fun findModelNodePath(nodes: List<DbeWorkspaceTreeItem>, parentPath: String): String? {
        for (node in nodes) {
            val currentPath = "$parentPath/${node.id()}"
            // Both kind and asset id must match; a non-model node with the same asset id is
            // skipped but its children are still searched.
            if (node.kind() == DbeWorkspaceTreeItemKind.MODEL && node.assetId() == "[entity]dbe:zombie") {
                return currentPath
            }
            // Children are searched before the next sibling, so the first match in depth-first
            // order wins.
            val nested = findModelNodePath(node.children(), currentPath)
            if (nested != null) return nested
        }
        return null
    }

    /**
     * Pack ids for the creation and cross-pack workflows; both packs are deleted before they are
     * created and again in the final cleanup screen.
     */
    private companion object {
        const val CREATION_TEST_PACK = "workspace_creation_test"
        const val CROSS_PACK_TEST_PACK = "workspace_cross_pack_test"
    }
}
