/*
 * Drives one long scripted UI scenario against the typed workspace shell screen, built as an
 * ldlib2 ScenarioBuilder chain whose steps, waits, checks and screenshots run strictly in the
 * order they are declared. A single shared Owner variable is reassigned each time a new shell
 * screen is opened, so every later step acts on the owner of the most recently built screen. NPC
 * and player snapshot payloads are injected straight into the owner instead of arriving over the
 * network. Sound checks read live OpenAL gains by reflecting into the client sound engine. Asset
 * checks compare draft directories on disk with entries inside pack ZIP containers, and two named
 * test packs are created before and deleted after those checks.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.pack.LocalPackAccess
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
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.ChannelAccess
import net.minecraft.client.sounds.SoundEngine
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import org.lwjgl.openal.AL10
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.math.abs

/**
 * UI test gallery for the typed workspace shell, its panes, sound isolation and asset workflows.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "workspace_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Registered in the ldlib2 ui_scenario registry for development only. The two lazily built sounds
 * are reused across steps because soundGain finds a channel by looking up the exact instance that
 * was passed to play.
 */
class DbeWorkspaceShellGalleryScenario : UIScenario {
    /**
     * Non-relative looping sound; the isolation steps expect this kind of sound to be muted while
     * a workspace screen is open and audible again after it closes.
     */
    private val worldSound by lazy { loopingSound(relative = false) }
    /**
     * Relative looping sound; the isolation steps expect this kind to stay audible inside the
     * workspace while non-relative sounds are muted or blocked.
     */
    private val previewSound by lazy { loopingSound(relative = true) }

    /**
     * A loaded world is required because the scenario plays sounds, reads the main camera and
     * places NPCs; 120_000 ms gives the whole chain two minutes.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "workspace", "gallery").requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    /**
     * Lambdas capture owner and the context-click coordinates by reference and read them when
     * their step runs, not when the chain is built, so a later reassignment is seen by every step
     * after it.
     */
    override fun define(s: ScenarioBuilder) {
        // First assigned inside the first openScreen lambda; a step that reads it before any
        // screen factory has run would throw UninitializedPropertyAccessException.
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        // Written by the context-menu step and read by the check that follows it, so the check can
        // compare the menu origin with the real press point; 0 until that step runs.
        var contextClickX = 0f
        var contextClickY = 0f
        // The factory runs when the scenario reaches this point, not while define builds the
        // chain.
        s.openScreen("Typed Workspace initial") {
            val parent = CaptureParentScreen()
            // Both fixtures go into the owner before the screen is constructed, so the first
            // layout already has NPC and player data rather than an empty pane.
            fixtureOwner("workspace-populated").also { created ->
                owner = created
                created.installNpcFixture(npcFixture())
                created.installPlayerFixture(playerFixture())
            }.let { created -> DbeWorkspaceTypedShellScreen(parent, created) }
        }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .waitUntil("workspace catalog loaded") { !owner.isPackLoading }
            .step("start a catalog refresh then publish an operation result") {
                // The refresh starts loading in the background and the status is posted while it
                // is still running; the check after the wait confirms that the refresh finishing
                // later does not overwrite this newer status.
                owner.refreshPacks()
                owner.showStatus(Component.literal("UI test operation result"))
            }
            .waitUntil("background catalog refresh completed") { !owner.isPackLoading }
            .check("catalog refresh preserves newer operation status") {
                // Exact string comparison, so any prefix or decoration added to the status would
                // fail this check.
                owner.view.status.text.string == "UI test operation result"
            }
            .awaitElement("#dbe-workspace-refresh").awaitElement("#dbe-menu-workspace-typed")
            .checkExists("#dbe-menu-pack-path").checkExists("#dbe-menu-placement")
            .checkExists("#dbe-menu-placement-viewport")
            .checkExists("#dbe-workspace-pack-empty").checkExists("#dbe-workspace-pack-scroller")
            .check("typed Workspace stays inside viewport") { ui ->
                val window = ui.mc().window
                // Both the navigation view and the page view must lie entirely inside the
                // GUI-scaled window; all stops at the first element that falls outside.
                listOf("#dbe-workspace-navigation-view", "#dbe-workspace-page-view").all {
                    val bounds = ui.el(it).bounds()
                    bounds.x() >= 0 && bounds.y() >= 0 &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
                }
            }
            .frames(3).screenshot("workspace_typed_initial")
            .click("#dbe-workspace-pack-4-disclosure").frames(1)
            .click("#dbe-workspace-pack-5-disclosure").frames(1)
            .click("#dbe-workspace-pack-6-disclosure").frames(1)
            .step("select the model through the tree single-click callback") {
                // Called directly on the owner rather than through a mouse click, so it exercises
                // the tree's single-click selection callback without depending on row layout.
                owner.selectPackNode("node:default/resources/dbe/entity/default")
            }
            .step("copying a model only fills the shared workspace clipboard") {
                // Copy must only fill the clipboard; the check right after confirms that the
                // clipboard is non-empty, and nothing is pasted here.
                owner.copyPackNode("node:default/resources/dbe/entity/default")
                check(owner.hasWorkspaceClipboardForTest())
            }
            .awaitElement("#dbe-player-workspace-typed")
            .check("single-clicking a model selects it in the player editor") {
                // Selecting the model node has to switch the active pane to PLAYER and select the
                // model whose id this check expects, [entity]dbe:default.
                owner.activePane == DbeWorkspacePane.PLAYER &&
                    owner.selectedPlayerModelForTest() == "[entity]dbe:default"
            }
            .click("#dbe-workspace-tab-npc").awaitElement("#dbe-npc-workspace-typed")
            .step("restore deterministic NPC fixture") {
                // Reinstalled after the tab switch so the appearance screenshot and later NPC
                // checks start from the fixture values, whatever the earlier steps changed.
                owner.installNpcFixture(npcFixture())
            }.frames(1)
            .awaitElement("#dbe-npc-model-preview")
            .checkExists("#dbe-npc-action-create").checkExists("#dbe-npc-action-generate")
            .checkExists("#dbe-npc-action-copy").checkExists("#dbe-npc-action-delete")
            .checkExists("#dbe-npc-action-save_basic")
            .frames(3).screenshot("workspace_typed_npc_appearance")
            .step("generate NPC and release at the original button position") { ui ->
                val button = ui.el("#dbe-npc-action-generate").bounds()
                // Press and release use the coordinates captured before the press, so the release
                // lands where the button was even if generating changes the layout in between.
                ui.input().mouseDown(button.centerX(), button.centerY(), 0)
                ui.input().mouseUp(button.centerX(), button.centerY(), 0)
            }
            .awaitElement("#dbe-menu-placement-viewport").frames(3)
            .check("Generate opens a usable placement viewport") { ui ->
                val viewport = ui.el("#dbe-menu-placement-viewport").bounds()
                // Generate must move to the MENU pane, leave a template selected in the placement
                // client, and give the viewport more than 100 units in each direction.
                owner.activePane == DbeWorkspacePane.MENU &&
                    RtsNpcPlacementClient.hasSelectedTemplate() &&
                    viewport.width() > 100 && viewport.height() > 100
            }
            .screenshot("workspace_typed_generate_placement")
            .click("#dbe-workspace-tab-npc").awaitElement("#dbe-npc-workspace-typed")
            .click("#dbe-npc-tab-attributes")
            .awaitElement("#dbe-npc-basic-name").checkExists("#dbe-npc-basic-health")
            .checkExists("#dbe-npc-basic-collision_width")
            .frames(3).screenshot("workspace_typed_npc_attributes")
            .click("#dbe-npc-tab-ai").awaitElement("#dbe-npc-basic-vision_range")
            .checkExists("#dbe-npc-faction-current")
            .checkExists("#dbe-npc-state-tree-current")
            .frames(3).screenshot("workspace_typed_npc_ai")
            .check("NPC state tree starts bound") { ui ->
                ui.el("#dbe-npc-state-tree-current").text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .click("#dbe-npc-state-tree-switch")
            .check("clearing the binding displays the empty draft") { ui ->
                !ui.el("#dbe-npc-state-tree-current").text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .step("refresh the same NPC while its cleared binding is unsaved") {
                // Reinstalling the same snapshot while the cleared binding is still an unsaved
                // draft; the next check expects the draft display to survive both the snapshot and
                // a tab round-trip.
                owner.installNpcFixture(npcFixture())
            }
            .click("#dbe-npc-tab-attributes")
            .click("#dbe-npc-tab-ai")
            .check("snapshot and tab refresh preserve the displayed empty binding") { ui ->
                !ui.el("#dbe-npc-state-tree-current").text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .step("leave the NPC with an unsaved empty binding") { ui ->
                val player = ui.el("#dbe-workspace-tab-player").bounds()
                // Raw press on the player tab while the NPC draft is dirty; the scenario then
                // waits for a confirm button, so leaving must prompt instead of switching right
                // away.
                ui.input().mouseDown(player.centerX(), player.centerY(), 0)
                ui.input().mouseUp(player.centerX(), player.centerY(), 0)
            }
            .awaitElement(".__confirm-button__")
            .step("confirm discarding the empty binding draft") { ui ->
                val confirm = ui.el(".__confirm-button__").bounds()
                // Confirming discards the draft; after returning to the NPC tab the original
                // patrol binding is expected to show again.
                ui.input().mouseDown(confirm.centerX(), confirm.centerY(), 0)
                ui.input().mouseUp(confirm.centerX(), confirm.centerY(), 0)
            }
            .awaitElement("#dbe-player-workspace-typed")
            .click("#dbe-workspace-tab-npc").awaitElement("#dbe-npc-state-tree-current")
            .check("discarding the draft restores the original displayed binding") { ui ->
                ui.el("#dbe-npc-state-tree-current").text()
                    .contains("dbe_npc:state_trees/demo/patrol")
            }
            .click("#dbe-npc-tab-equipment").awaitElement("#dbe-npc-equipment-open")
            .frames(3).screenshot("workspace_typed_npc_equipment")
            .click("#dbe-npc-tab-advanced")
            .awaitElement("#dbe-npc-source-current")
            .checkExists("#dbe-npc-template-current")
            .checkExists("#dbe-npc-local-file-current")
            .checkExists("#dbe-npc-faction-library-current")
            .checkExists("#dbe-npc-faction-manager")
            .frames(3).screenshot("workspace_typed_npc_advanced")
            .step("open faction manager") { ui ->
                val manager = ui.el("#dbe-npc-faction-manager").bounds()
                // Opens the faction manager overlay, whose create, rename, delete, relation and
                // close controls are then checked to exist.
                ui.input().mouseDown(manager.centerX(), manager.centerY(), 0)
                ui.input().mouseUp(manager.centerX(), manager.centerY(), 0)
            }
            .awaitElement("#dbe-npc-faction-manager-overlay")
            .checkExists("#dbe-npc-faction-manager-create")
            .checkExists("#dbe-npc-faction-manager-rename")
            .checkExists("#dbe-npc-faction-manager-delete")
            .checkExists("#dbe-npc-faction-manager-relation")
            .checkExists("#dbe-npc-faction-manager-close")
            .frames(3).screenshot("workspace_typed_npc_faction_manager")
            .step("close faction manager") { ui ->
                val close = ui.el("#dbe-npc-faction-manager-close").bounds()
                // Closes the overlay through its own close button before moving on to the player
                // tab.
                ui.input().mouseDown(close.centerX(), close.centerY(), 0)
                ui.input().mouseUp(close.centerX(), close.centerY(), 0)
            }
            .click("#dbe-workspace-tab-player").awaitElement("#dbe-player-workspace-typed")
            .awaitElement("#dbe-player-binding-model")
            .checkExists("#dbe-player-selection")
            .frames(3).screenshot("workspace_typed_player_model")
            .step("restore deterministic player fixture") {
                // Restores a known player snapshot so the mounted-row and binding checks below do
                // not depend on earlier selection changes.
                owner.installPlayerFixture(playerFixture())
            }
            .frames(1)
            .click("#dbe-player-binding-state_tree")
            .awaitElement("#dbe-player-name-draft")
            .checkExists("#dbe-player-mounted-0")
            .step("verify mounted row is visible") { ui ->
                val row = ui.el("#dbe-player-mounted-0").bounds()
                // The first mounted row must have a positive size and lie fully inside the mounted
                // scroller's bounds; require throws IllegalArgumentException with both rectangles
                // in the message.
                val viewport = ui.el("#dbe-player-mounted-scroller").bounds()
                require(
                    row.width() > 0 && row.height() > 0 &&
                        row.x() >= viewport.x() && row.y() >= viewport.y() &&
                        row.x() + row.width() <= viewport.x() + viewport.width() &&
                        row.y() + row.height() <= viewport.y() + viewport.height()
                ) {
                    "Mounted row $row is outside viewport $viewport"
                }
            }
            .click("#dbe-player-mounted-0")
            .checkExists("#dbe-player-action-create_tree")
            .checkExists("#dbe-player-action-open_tree")
            .checkExists("#dbe-player-action-rename_tree")
            .checkExists("#dbe-player-action-copy_tree")
            .checkExists("#dbe-player-action-delete_tree")
            .frames(3).screenshot("workspace_typed_player_state_tree")
            .step("open mounted row context menu from pointer") { ui ->
                val row = ui.el("#dbe-player-mounted-0").bounds()
                // Presses near the row's left edge: x = left + min(width / 2, 24). A 200-wide row
                // at x 10 gives 34; a 30-wide row gives 10 + 15 = 25. Button 1 is the right mouse
                // button.
                contextClickX = row.x() + minOf(row.width() / 2f, 24f)
                contextClickY = row.centerY()
                ui.input().mouseDown(contextClickX, contextClickY, 1)
                ui.input().mouseUp(contextClickX, contextClickY, 1)
            }
            .awaitElement("#dbe-workspace-context-menu")
            .frames(2)
            .check("context menu starts at the pointer and expands down-right") { ui ->
                val menu = ui.el("#dbe-workspace-context-menu").bounds()
                // The menu's top-left corner must sit within 1.5 units of the press point on both
                // axes, which shows it opens down and to the right of the pointer.
                abs(menu.x() - contextClickX) <= 1.5f &&
                    abs(menu.y() - contextClickY) <= 1.5f &&
                    menu.width() > 0f && menu.height() > 0f
            }
            .step("dismiss mounted row context menu outside") { ui ->
                val player = ui.el("#dbe-player-binding-animation_graph").bounds()
                // The first left press, on the animation graph binding, only dismisses the open
                // context menu; the separate click queued after the wait is what actually selects
                // that binding.
                ui.input().mouseDown(player.centerX(), player.centerY(), 0)
                ui.input().mouseUp(player.centerX(), player.centerY(), 0)
            }
            .frames(1)
            .click("#dbe-player-binding-animation_graph")
            .awaitElement("#dbe-player-selection")
            .checkExists("#dbe-player-mounted-0")
            .click("#dbe-player-mounted-0")
            .checkExists("#dbe-player-action-create_graph")
            .checkExists("#dbe-player-action-open_graph")
            .checkExists("#dbe-player-action-rename_graph")
            .checkExists("#dbe-player-action-copy_graph")
            .checkExists("#dbe-player-action-delete_graph")
            .frames(3).screenshot("workspace_typed_player_animation_graph")
            .openScreen("Typed Workspace deterministic empty") {
                // No fixtures are installed, so the pack tree shows its empty placeholder for the
                // empty-state screenshot.
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("workspace-empty"))
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .awaitElement("#dbe-workspace-pack-empty").frames(3)
            .screenshot("workspace_typed_empty")
            .openScreen("Cancel pending animation entry on context change") {
                val parent = CaptureParentScreen()
                // Reassigns owner so the following step talks to this screen's owner, not the one
                // from the populated screen.
                fixtureOwner("animation-cancel").also { owner = it }.let { DbeWorkspaceTypedShellScreen(parent, it) }
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI().frames(2)
            .step("late snapshot does not override another context") { ui ->
                val animation = ui.el("#dbe-workspace-tab-animation_editor").bounds()
                // Clicking the animation editor tab with no cached player snapshot leaves the
                // entry pending until a snapshot arrives.
                ui.input().mouseDown(animation.centerX(), animation.centerY(), 0)
                ui.input().mouseUp(animation.centerX(), animation.centerY(), 0)
                // A context change is requested before the snapshot arrives; the empty callback
                // means nothing else runs when it goes ahead.
                owner.requestActiveContextChange {}
                // The late snapshot must not carry on into the animation editor, which the
                // screen-type check below confirms.
                owner.acceptPendingPlayerFixture(playerFixture())
                check(Minecraft.getInstance().screen is DbeWorkspaceTypedShellScreen)
            }
            .openScreen("Animation editor without a cached player snapshot") {
                val parent = CaptureParentScreen()
                // Fresh owner with no player snapshot, so a click on the animation tab must wait
                // for one.
                fixtureOwner("animation-entry").also { owner = it }.let { DbeWorkspaceTypedShellScreen(parent, it) }
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI().frames(2)
            .step("single animation-editor click resumes after player snapshot") { ui ->
                val animation = ui.el("#dbe-workspace-tab-animation_editor").bounds()
                ui.input().mouseDown(animation.centerX(), animation.centerY(), 0)
                ui.input().mouseUp(animation.centerX(), animation.centerY(), 0)
                // While waiting for the snapshot, the click alone must not have switched the
                // active pane to PLAYER.
                check(owner.activePane != DbeWorkspacePane.PLAYER)
                // Delivering the snapshot resumes the pending entry, and the chain then waits for
                // the animation editor screen to appear.
                owner.acceptPendingPlayerFixture(playerFixture())
            }
            .awaitScreen(AnimationEditorShellScreen::class.java).awaitModularUI()
            .checkExists("#animation-editor-title")
            .step("return from animation editor through its back button") { ui ->
                val back = ui.el("#animation-editor-back").bounds()
                // Returns through the editor's own back button; ten frames later the placement
                // camera pitch is checked.
                ui.input().mouseDown(back.centerX(), back.centerY(), 0)
                ui.input().mouseUp(back.centerX(), back.centerY(), 0)
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).frames(10)
            .step("returning from animation restores placement camera") {
                // The camera pitch must be within 1 degree of the 70 degrees that the failure
                // message treats as the restored placement camera.
                val camera = Minecraft.getInstance().gameRenderer.mainCamera
                check(abs(camera.xRot - 70f) < 1f) {
                    "Placement camera was not restored: ${camera.xRot}"
                }
            }
            .openScreen("World sound before entering workspace") { CaptureParentScreen() }
            .step("play a real looping world sound") {
                // Started on a plain parent screen so the sound is playing before any workspace
                // exists; 40 frames give the engine time to assign a channel.
                Minecraft.getInstance().soundManager.play(worldSound)
            }
            .frames(40)
            .step("world sound is audible before workspace") {
                // soundGain throws if the sound has no channel yet, so this also proves the sound
                // is really playing.
                check(soundGain(worldSound) > 0f)
            }
            .openScreen("Workspace sound isolation") {
                // Opening the shell over the running world sound is what should mute that sound's
                // channel.
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("sound-isolation"))
            }
            .awaitModularUI().frames(10)
            .step("existing world channel is muted and new world sound is blocked") {
                // An exact 0f gain means the existing channel was muted in place, not merely
                // turned down.
                check(soundGain(worldSound) == 0f)
                val sounds = Minecraft.getInstance().soundManager
                // A new non-relative sound started inside the workspace must not become active at
                // all.
                val blocked = loopingSound(relative = false)
                sounds.play(blocked)
                check(!sounds.isActive(blocked))
                // The relative preview sound is started here; after 20 frames its gain must be
                // above zero.
                sounds.play(previewSound)
            }
            .frames(20)
            .step("editor preview channel remains audible") {
                check(soundGain(previewSound) > 0f)
            }
            .step("open an editor child while world sound is muted") { ui ->
                GameplayTagSelectionScreen.open(requireNotNull(ui.mc().screen), "Sound test", emptySet()) {}
            }
            .frames(10)
            .step("child screen retains world sound isolation") {
                // Opening a child screen on top of the workspace must not end the isolation; the
                // world channel gain must still read 0f.
                check(soundGain(worldSound) == 0f) { "Opening an editor child restored world sound" }
            }
            .step("return from sound test child") { ui -> ui.mc().screen!!.onClose() }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .openScreen("Leaving workspace restores sound") { CaptureParentScreen() }
            .frames(10)
            .step("world channel volume restored without changing settings") {
                // After leaving for a plain screen the world channel gain must be positive again;
                // both looping sounds are then stopped so they do not keep playing into later
                // steps.
                check(soundGain(worldSound) > 0f)
                Minecraft.getInstance().soundManager.run {
                    stop(worldSound)
                    stop(previewSound)
                }
            }
            .openScreen("Workspace asset creation workflow") {
                // Removes any leftover pack first so createPack starts clean; getOrThrow turns a
                // failed result into an exception that stops the scenario.
                cleanupCreationTestPack()
                LocalPackAccess.createPack(CREATION_TEST_PACK).getOrThrow()
                val parent = CaptureParentScreen()
                // Reassigns owner and installs a player snapshot before building the screen, so
                // the creation commands have player context.
                fixtureOwner("workspace-create").also { owner = it }.also { it.installPlayerFixture(playerFixture()) }.let { DbeWorkspaceTypedShellScreen(parent, it) }
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .waitUntil("creation test pack loaded") { !owner.isPackLoading }
            .step("expand the creation test pack") { owner.selectPackNode("pack:$CREATION_TEST_PACK") }
            .step("create a new NPC draft through the workspace command") {
                // Section node ids take the form section:<pack>:<board>; this action opens a new
                // NPC draft, observed through isNpcDraftForTest.
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:npc", "create_npc")
            }
            .waitUntil("new NPC draft opened") { owner.isNpcDraftForTest }
            .click("#dbe-npc-tab-attributes")
            .step("edit and save the new NPC through the real workspace flow") { ui ->
                ui.el("#dbe-npc-basic-name").`as`(TextField::class.java).setText("UI Saved NPC")
            }
            .click("#dbe-npc-action-save_basic")
            .waitUntil("NPC save acknowledgement is followed by the saved snapshot") {
                // Both flags must clear: the save is acknowledged and the follow-up snapshot has
                // turned the draft into a saved NPC.
                !owner.isNpcSavePendingForTest && !owner.isNpcDraftForTest
            }
            .step("new NPC remains a workspace draft before close") {
                // Saving writes only to the workspace draft root, in a folder named after the NPC
                // ("UI Saved NPC" becomes UI_Saved_NPC as this check expects), while the ZIP must
                // not contain the entity yet.
                check(
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.NPC)
                            .resolve("UI_Saved_NPC/entity.nbt"),
                    ),
                )
                ZipFile(creationTestPackFile().toFile()).use { zip ->
                    check(zip.getEntry("files/npc/UI_Saved_NPC/entity.nbt") == null)
                }
            }
            .step("expand the state tree section") {
                owner.selectPackNode("section:$CREATION_TEST_PACK:state_tree")
            }
            .step("create a state tree group through the workspace command") {
                // Replaces the name prompt with an immediate submit of ui_group, so the command
                // runs without user input.
                owner.setInputAction { _, _, _, submit -> submit("ui_group") }
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:state_tree", "create_state_tree_group")
            }
            .waitUntil("state tree group draft loaded") {
                // Waits until loading is idle and the group's state_tree_pack.json exists under
                // the state tree draft root.
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE)
                            .resolve("ui_group/state_tree_pack.json"),
                    )
            }
            .step("create a state tree inside the new group") {
                // The next prompt answers ui_tree, and the action is run on the group node so the
                // tree is created inside ui_group.
                owner.setInputAction { _, _, _, submit -> submit("ui_tree") }
                owner.runPackNodeContextAction(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group",
                    "create_tree",
                )
            }
            .waitUntil("state tree draft loaded") {
                // The tree counts as created once tree.scxml is present under ui_group/ui_tree in
                // the draft root.
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE)
                            .resolve("ui_group/ui_tree/tree.scxml"),
                    )
            }
            .step("copy the state tree to the workspace clipboard") {
                // Selects the tree before copying, as the tree UI would; copy_tree only fills the
                // workspace clipboard.
                owner.selectPackNode("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree")
                owner.runPackNodeContextAction(
                    "node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree",
                    "copy_tree",
                )
            }
            .step("copy alone does not create a state tree") {
                // Copying must leave the original in place and must create neither a ui_tree_copy
                // node nor its draft file.
                check(owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree"))
                check(!owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy"))
                check(
                    !Files.exists(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE)
                            .resolve("ui_group/ui_tree_copy/tree.scxml"),
                    ),
                )
            }
            .step("paste the state tree explicitly into the current pack") {
                // Any name conflict is resolved with RENAME_MOVED, so pasting into the pack that
                // already holds ui_tree yields ui_tree_copy.
                owner.setMoveConflictAction { _, _, resolve -> resolve(LocalAssetMoveConflictChoice.RENAME_MOVED) }
                owner.pastePackNode("section:$CREATION_TEST_PACK:state_tree")
            }
            .step("copy appears in the workspace projection and remains outside the ZIP") {
                // The pasted copy must show in the workspace tree while the pack ZIP still has no
                // entry for it.
                check(owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy"))
                ZipFile(creationTestPackFile().toFile()).use { zip ->
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree_copy/tree.scxml") == null)
                }
            }
            .step("copy remains in the source pack and can be undone") {
                check(owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree"))
                // Undo returns true when a mutation was reverted; it must remove only the pasted
                // copy and leave the original tree.
                check(owner.undoLastWorkspaceAssetMutation())
                check(!owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree_copy"))
                check(owner.isPackNodePresentForTest("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree"))
            }
            .step("create an animation graph through the workspace command") {
                // The prompt answers ui_graph, and the graph is created in the animation_blueprint
                // section of the test pack.
                owner.setInputAction { _, _, _, submit -> submit("ui_graph") }
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:animation_blueprint", "create_animation_graph")
            }
            .waitUntil("animation graph draft loaded") { !owner.isPackLoading }
            .step("create a state tree that will be undone") {
                // This state tree exists only to be undone; the wait expects its draft at
                // ui_undo/main/tree.scxml.
                owner.setInputAction { _, _, _, submit -> submit("ui_undo") }
                owner.runPackNodeContextAction("section:$CREATION_TEST_PACK:state_tree", "create_state_tree")
            }
            .waitUntil("undo test draft loaded") {
                !owner.isPackLoading &&
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE)
                            .resolve("ui_undo/main/tree.scxml"),
                    )
            }
            .step("undo the last creation and verify its draft is removed") {
                // Undoing the most recent creation must report success and delete that draft file
                // straight away.
                check(owner.undoLastWorkspaceAssetMutation())
                val undoDraft = LocalPackLayout.draftRoot(
                    CREATION_TEST_PACK,
                    LocalStorageBoard.STATE_TREE,
                ).resolve("ui_undo/main/tree.scxml")
                check(!Files.exists(undoDraft))
            }
            .waitUntil("undo result loaded") { !owner.isPackLoading }
            .step("verify creations remain drafts before save") {
                // The group tree and the animation graph must still exist as drafts while their
                // ZIP entries are absent, so nothing is committed before the workspace closes.
                check(
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(
                            CREATION_TEST_PACK,
                            LocalStorageBoard.STATE_TREE,
                        ).resolve("ui_group/ui_tree/tree.scxml"),
                    ),
                )
                check(
                    Files.isRegularFile(
                        LocalPackLayout.draftRoot(
                            CREATION_TEST_PACK,
                            LocalStorageBoard.ANIMATION_GRAPH,
                        ).resolve("ui_graph/graph.json"),
                    ),
                )
                ZipFile(creationTestPackFile().toFile()).use { zip ->
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree/tree.scxml") == null)
                    check(zip.getEntry("files/animation_blueprint/ui_graph/graph.json") == null)
                }
            }
            .step("close the workspace through the real F8 route") { ui ->
                (ui.mc().screen as DbeWorkspaceTypedShellScreen).requestClose()
            }
            .awaitScreen(CaptureParentScreen::class.java)
            .step("verify closing the workspace saved all creations") {
                // After closing, every file of the group, tree, graph and saved NPC must be
                // present in the pack ZIP.
                ZipFile(creationTestPackFile().toFile()).use { zip ->
                    check(zip.getEntry("files/state_tree/ui_group/state_tree_pack.json") != null)
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree/tree.state_tree_editor.json") != null)
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree/tree.scxml") != null)
                    check(zip.getEntry("files/animation_blueprint/ui_graph/manifest.json") != null)
                    check(zip.getEntry("files/animation_blueprint/ui_graph/graph.json") != null)
                    check(zip.getEntry("files/animation_blueprint/ui_graph/settings.json") != null)
                    check(zip.getEntry("files/npc/UI_Saved_NPC/preset.json") != null)
                    check(zip.getEntry("files/npc/UI_Saved_NPC/entity.nbt") != null)
                }
                // hasFiles is false for a missing root, so a deleted draft root passes as well as
                // an empty one; all three draft roots must be clear after the commit.
                check(!hasFiles(LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.NPC)))
                check(
                    !hasFiles(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.STATE_TREE),
                    ),
                )
                check(
                    !hasFiles(
                        LocalPackLayout.draftRoot(CREATION_TEST_PACK, LocalStorageBoard.ANIMATION_GRAPH),
                    ),
                )
            }
            .step("prepare a second pack and an external state tree reference") {
                // Builds the second pack from scratch, the same way as the creation pack.
                cleanupCrossPackTestPack()
                LocalPackAccess.createPack(CROSS_PACK_TEST_PACK).getOrThrow()
                // Appends an XML comment naming the animation graph id to the committed tree file,
                // giving the tree a reference that the cross-pack copy is expected to carry along.
                LocalPackAccess.mutate(CREATION_TEST_PACK) { session ->
                    Files.writeString(
                        session.packRoot.resolve("files/state_tree/ui_group/ui_tree/tree.scxml"),
                        "\n<!-- dbe_npc:animation_graphs/ui_graph -->",
                        StandardOpenOption.APPEND,
                    )
                }
            }
            .openScreen("Workspace cross-pack workflow") {
                val parent = CaptureParentScreen()
                // Reassigns owner, installs a player snapshot, then sets the handlers right after
                // the screen exists so confirmations and conflicts need no clicks.
                fixtureOwner("workspace-cross-pack").also { owner = it }
                    .also { it.installPlayerFixture(playerFixture()) }
                    .let { DbeWorkspaceTypedShellScreen(parent, it) }
                    .also {
                        // Every confirmation runs its action at once.
                        owner.setConfirmAction { _, _, action -> action() }
                        owner.setMoveConflictAction { _, _, resolve ->
                            resolve(LocalAssetMoveConflictChoice.RENAME_MOVED)
                        }
                    }
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .waitUntil("cross-pack fixtures loaded") { !owner.isPackLoading }
            .step("copy referenced state tree and move NPC across packs") {
                // The first paste creates ui_tree in the second pack; the second paste conflicts
                // and is renamed to ui_tree_copy. Moving the NPC should remove it from the source
                // pack.
                owner.copyPackNode("node:$CREATION_TEST_PACK/state_tree/ui_group/ui_tree")
                owner.pastePackNode("section:$CROSS_PACK_TEST_PACK:state_tree")
                owner.pastePackNode("section:$CROSS_PACK_TEST_PACK:state_tree")
                owner.movePackNode(
                    "node:$CREATION_TEST_PACK/npc/UI_Saved_NPC",
                    "section:$CROSS_PACK_TEST_PACK:npc",
                )
            }
            .step("close the cross-pack workspace to commit") { ui ->
                (ui.mc().screen as DbeWorkspaceTypedShellScreen).requestClose()
            }
            .awaitScreen(CaptureParentScreen::class.java)
            .step("verify cross-pack copy, dependency copy, and move results") {
                // The target must hold both tree copies, the referenced ui_graph brought along as
                // a dependency, and the moved NPC.
                ZipFile(packFile(CROSS_PACK_TEST_PACK).toFile()).use { zip ->
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree/tree.scxml") != null)
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree_copy/tree.scxml") != null)
                    check(zip.getEntry("files/animation_blueprint/ui_graph/graph.json") != null)
                    check(zip.getEntry("files/npc/UI_Saved_NPC/entity.nbt") != null)
                }
                // The source keeps its tree, since copying does not remove it, but loses the NPC,
                // because it was moved.
                ZipFile(packFile(CREATION_TEST_PACK).toFile()).use { zip ->
                    check(zip.getEntry("files/state_tree/ui_group/ui_tree/tree.scxml") != null)
                    check(zip.getEntry("files/npc/UI_Saved_NPC/entity.nbt") == null)
                }
            }
            .openScreen("Workspace creation cleanup") {
                // Deletes both test packs and ends on a plain parent screen.
                cleanupCreationTestPack()
                cleanupCrossPackTestPack()
                CaptureParentScreen()
            }
    }

    /**
     * Builds a looping sound on the MASTER source with volume 0.2, pitch 1, no delay and no
     * attenuation at the origin; relative chooses which isolation rule applies.
     */
    private fun loopingSound(relative: Boolean): SimpleSoundInstance =
        SimpleSoundInstance(
            SoundEvents.ZOMBIE_AMBIENT.location, SoundSource.MASTER,
            0.2f, 1f, SoundInstance.createUnseededRandom(), true, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, relative,
        )

    /** Reads the current OpenAL gain of the channel playing [sound], reached through the sound engine by reflection. */
    private fun soundGain(sound: SoundInstance): Float {
        // The sound engine is taken from the first declared field of type SoundEngine, so it does
        // not depend on that field's name.
        val soundManager = Minecraft.getInstance().soundManager
        val engine = soundManager.javaClass.declaredFields
            .first { it.type == SoundEngine::class.java }
            .also { it.isAccessible = true }
            .get(soundManager)
        // Maps each playing sound instance to its channel handle; a sound that is not playing has
        // no entry.
        val channels = engine.javaClass.getDeclaredField("instanceToChannel")
            .also { it.isAccessible = true }
            .get(engine) as Map<*, *>
        // No channel means the sound never started or was stopped, and error throws
        // IllegalStateException.
        val handle = channels[sound] as? ChannelAccess.ChannelHandle
            ?: error("Test sound has no active audio channel")
        // The gain must be read on the channel's own executor, so the future carries the result or
        // exception back to this thread.
        val future = CompletableFuture<Float>()
        handle.execute { channel ->
            runCatching {
                val source = channel.javaClass.getDeclaredField("source")
                    .also { it.isAccessible = true }.getInt(channel)
                // Reads AL_GAIN from the OpenAL source id held in the channel's source field.
                AL10.alGetSourcef(source, AL10.AL_GAIN)
            }.onSuccess(future::complete).onFailure(future::completeExceptionally)
        }
        // Waits at most 3 seconds; a timeout throws TimeoutException, and a failure inside the
        // callback comes back as ExecutionException.
        return future.get(3, TimeUnit.SECONDS)
    }

    /**
     * Each fixture name gets its own directory under build/ldlib2-uitest/fixtures, resolved
     * against the working directory.
     */
    private fun fixtureOwner(name: String) =
        DbeWorkspaceTypedShellScreen.Owner(Path.of("build", "ldlib2-uitest", "fixtures", name))

    private fun creationTestPackFile(): Path = packFile(CREATION_TEST_PACK)

    /**
     * single throws when no container, or more than one, has the given pack id.
     */
    private fun packFile(packId: String): Path =
        LocalPackAccess.listContainers().single { it.packId == packId }.container

    /**
     * Deletes only when the pack is listed, so cleanup is a no-op on a fresh run; a failed delete
     * throws.
     */
    private fun cleanupCreationTestPack() {
        if (LocalPackAccess.listContainers().any { it.packId == CREATION_TEST_PACK }) {
            LocalPackAccess.deletePack(CREATION_TEST_PACK).getOrThrow()
        }
    }

    /**
     * Same guard as the creation pack cleanup, applied to the cross-pack test pack.
     */
    private fun cleanupCrossPackTestPack() {
        if (LocalPackAccess.listContainers().any { it.packId == CROSS_PACK_TEST_PACK }) {
            LocalPackAccess.deletePack(CROSS_PACK_TEST_PACK).getOrThrow()
        }
    }

    /**
     * The walk stream is closed by use; the search stops at the first regular file found.
     */
    private fun hasFiles(root: Path): Boolean =
        Files.isDirectory(root) &&
            Files.walk(root).use { paths -> paths.anyMatch(Files::isRegularFile) }

    /**
     * Positional payload arguments; the patrol tree id appears in two lists and as the only state
     * tree option, and the pig model is both the current model and the first of two options.
     */
    private fun npcFixture() = S2COpenNpcBasicEditorPayload(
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
            NpcStateTreeOptionPayload("dbe_npc:state_trees/demo/patrol", "Patrol"),
        ),
        "[entity]minecraft:pig",
        listOf(
            NpcModelOptionPayload("[entity]minecraft:pig", "Pig"),
            NpcModelOptionPayload("[entity]minecraft:villager", "Villager"),
        ),
    )

    /**
     * Player snapshot with a single player model option and a single SCXML state tree option,
     * whose id matches the bound tree.
     */
    private fun playerFixture() = S2CPlayerWorkspaceSnapshotPayload(
        1L,
        true,
        "Fixture player workspace",
        778,
        "[entity]minecraft:player",
        listOf(NpcModelOptionPayload("[entity]minecraft:player", "Player")),
        listOf("dbe_npc:state_trees/player/default"),
        listOf(
            NpcStateTreeOptionPayload(
                "dbe_npc:state_trees/player/default", "Default Player Tree", "player",
                "Player Package", isScxmlTree = true,
            ),
        ),
        "spark_anim_player_default",
        "dbe_npc:animation_graphs/player_default",
    )

    /**
     * Pack ids shared by the creation, cross-pack and cleanup steps, so every step resolves the
     * same containers.
     */
    private companion object {
        const val CREATION_TEST_PACK = "workspace_creation_test"
        const val CROSS_PACK_TEST_PACK = "workspace_cross_pack_test"
    }
}
