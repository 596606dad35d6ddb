/*
 * Runs a development-only UI regression that imports a state-tree pack into a private copy and
 * loads it through the workspace catalog. It then edits and saves the lock-on tree in the editor,
 * binds it to the player, and checks that gameplay R presses lock and unlock a spawned pig. define
 * builds one ordered chain of steps. The local helpers add press/release step pairs that share
 * clickX/clickY, written by the press step and read by the release step. Early steps fill source,
 * original, sourceScxml and targetPig for later steps, so the chain must run in order. Atomic
 * flags carry results from server-thread tasks back to client-side waits.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorShellScreen
import cn.velvatec.ui.workspace.DbeWorkspacePane
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registered as a client UI scenario that exists only in the development environment.
 */
@LDLRegisterClient(
    name = "state_tree_pack_regression",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class StateTreePackRegressionScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // A world is needed because later steps use the server, the player and a spawned entity;
        // the 180 s limit covers the whole chain, including the 30 s pack-load wait.
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    // The catalog rows are only built by a private method, so they are read reflectively.
    @Suppress("UNCHECKED_CAST")
    private fun DbeWorkspaceTypedShellScreen.Owner.rows(): List<DbeWorkspaceTreeRow> =
        javaClass.getDeclaredMethod("buildPackTree").apply { isAccessible = true }
            .invoke(this) as List<DbeWorkspaceTreeRow>

    /**
     * Steps are only queued here and run later in order; the lambdas capture the local vars below
     * and share them across steps.
     */
    override fun define(s: ScenarioBuilder) {
        val reportedPack = "aaa_tree_regression"
        val locomotivePath = "spirit_of_fight/lock_on"
        val locomotiveId = ResourceLocation.parse("dbe_npc:state_trees/$locomotivePath")
        // This is the pack-scoped graph id; editor, storage and binding checks all compare against
        // this string rather than the bare dbe_npc id.
        val locomotiveGraphId = LocalPackAssetIdentity.graphId(reportedPack, locomotiveId).toString()
        // A blank or unset variable selects archive mode, which reads DBE_STATE_TREE_TEST_ARCHIVE
        // instead.
        val sourcePack = System.getenv("DBE_STATE_TREE_TEST_PACK")?.takeIf(String::isNotBlank)
        val workspace = DbeWorkspaceTypedShellScreen.Owner()
        // Set by the preparation step and compared in the final step to prove the source was not
        // modified.
        var source: Path? = null
        var original = ByteArray(0)
        var sourceScxml = ""
        var targetPig: Pig? = null
        // These are atomic because they are written inside singleplayerServer.execute tasks and
        // read by client-side wait predicates.
        val initialized = AtomicBoolean(false)
        val locked = AtomicBoolean(false)
        val unlocked = AtomicBoolean(false)
        // Written by each press step and reused by the matching release step, so mouseUp lands at
        // the same point as mouseDown.
        var clickX = 0F
        var clickY = 0F

        // Presses and releases button 0 at the element's centre, after checking that it is
        // visible, active and has non-zero size.
        fun ScenarioBuilder.leftPressMouse(selector: String): ScenarioBuilder =
            step("press $selector") { context ->
                val element = context.el(selector)
                check(element.element().isVisible && element.element().isActive)
                val bounds = element.bounds()
                check(bounds.width() > 0 && bounds.height() > 0)
                clickX = bounds.centerX()
                clickY = bounds.centerY()
                context.input().mouseDown(clickX, clickY, 0)
            }.step("release $selector") { context ->
                context.input().mouseUp(clickX, clickY, 0)
            }

        // With doubleClick, two full press/release pairs are queued; each pair has its own pressed
        // flag.
        fun ScenarioBuilder.leftPressRow(id: String, disclosure: Boolean = false, doubleClick: Boolean = false): ScenarioBuilder {
            repeat(if (doubleClick) 2 else 1) { click ->
                var pressed = false
                step("press row $id ($click)") { context ->
                    val index = workspace.rows().indexOfFirst { it.id == id }
                    check(index >= 0) { "Missing row $id" }
                    // If a disclosure row is already expanded, the press is skipped; pressed stays
                    // false, so the release step does nothing, and a second press would collapse
                    // the row.
                    if (disclosure && workspace.rows()[index].expanded) return@step
                    val selector = "#dbe-workspace-pack-$index-${if (disclosure) "disclosure" else "content"}"
                    val element = context.el(selector)
                    check(element.element().isVisible && element.element().isActive)
                    val bounds = element.bounds()
                    val scroller = context.el("#dbe-workspace-pack-scroller").bounds()
                    // The row's centre must lie inside the scroller viewport; a row scrolled out
                    // of view fails here instead of being scrolled to.
                    check(
                        bounds.width() > 0 && bounds.height() > 0 &&
                            bounds.centerY() > scroller.y() &&
                            bounds.centerY() < scroller.y() + scroller.height()
                    )
                    clickX = bounds.centerX()
                    clickY = bounds.centerY()
                    context.input().mouseDown(clickX, clickY, 0)
                    pressed = true
                }.step("release row $id ($click)") { context ->
                    if (pressed) context.input().mouseUp(clickX, clickY, 0)
                }
            }
            return this
        }

        // Posts raw key events straight onto the NeoForge bus with no modifiers, so the gameplay
        // key handlers see an R press without a real keyboard.
        fun ScenarioBuilder.gameplayRPress(): ScenarioBuilder =
            step("dispatch gameplay R press through the client input event bus") {
                // Any open screen would take the key instead of gameplay, so the caller must close
                // screens first.
                check(Minecraft.getInstance().screen == null)
                NeoForge.EVENT_BUS.post(
                    InputEvent.Key(GLFW.GLFW_KEY_R, GLFW.glfwGetKeyScancode(GLFW.GLFW_KEY_R), GLFW.GLFW_PRESS, 0)
                )
            }.step("dispatch gameplay R release") {
                NeoForge.EVENT_BUS.post(
                    InputEvent.Key(GLFW.GLFW_KEY_R, GLFW.glfwGetKeyScancode(GLFW.GLFW_KEY_R), GLFW.GLFW_RELEASE, 0)
                )
            }

        // Clicks 8 px inside the canvas's top-left corner, a spot treated as empty, so the tree
        // itself is selected and the inspector shows its name field.
        fun ScenarioBuilder.openTreeSettings(): ScenarioBuilder =
            step("press empty canvas to select tree settings") { context ->
                val canvas = context.el("#state-tree-canvas-element").bounds()
                clickX = canvas.x() + 8
                clickY = canvas.y() + 8
                context.input().mouseDown(clickX, clickY, 0)
            }.step("release empty canvas") { context -> context.input().mouseUp(clickX, clickY, 0) }
                .awaitElement("#state-tree-inspector-field-tree_name")

        s.step("prepare a private copy of the reported pack") {
            // Removes a leftover copy from an earlier run so the import starts fresh.
            if (LocalPackAccess.discover(reportedPack) != null) LocalPackAccess.deletePack(reportedPack).getOrThrow()
            Files.createDirectories(LocalPackRoots.root())
            Files.list(LocalPackRoots.root()).use { paths ->
                paths
                    .filter { it.fileName.toString().startsWith(".$reportedPack-extract-") }
                    .toList()
                    .forEach { stale -> Files.walk(stale).sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
            }
            if (sourcePack != null) {
                check(LocalPackAccess.isLoaded(sourcePack)) { "Source pack is not loaded: $sourcePack" }
                // Records the source SCXML before copying; a missing tree fails the scenario at
                // this point.
                sourceScxml = checkNotNull(
                    StateTreeStorageService.withPack(sourcePack) {
                        StateTreeStorageService.readScxml(
                            LocalPackAssetIdentity.graphId(
                                sourcePack,
                                ResourceLocation.parse("dbe_npc:state_trees/$locomotivePath")
                            )
                        )
                    }
                ) { "Source tree is missing: $sourcePack/$locomotivePath" }
                LocalPackAccess.copyPack(sourcePack, reportedPack).getOrThrow()
                LocalPackAccess.pack(reportedPack).getOrThrow()
                // The copy is packed and then unloaded, so the catalog later shows it as an
                // unloaded pack that must be loaded through the UI.
                LocalPackAccess.unloadPack(reportedPack).getOrThrow()
            } else {
                // requireNotNull makes archive mode fail at once if the variable is unset; the
                // bytes are kept for the final comparison.
                source = Path.of(requireNotNull(System.getenv("DBE_STATE_TREE_TEST_ARCHIVE")))
                original = Files.readAllBytes(requireNotNull(source))
                Files.write(LocalPackRoots.root().resolve("$reportedPack.zip"), original)
            }
        }.server("grant editing permission") { context ->
            context.player().server.playerList.op(context.player().gameProfile)
        }.openScreen("open workspace") { DbeWorkspaceTypedShellScreen(null, workspace) }.awaitModularUI()
            .waitUntil("catalog ready") { !workspace.isPackLoading }

        // This only selects the pack row; it does not load the pack.
        s.leftPressRow("pack:$reportedPack")

        s.leftPressMouse("#dbe-workspace-tab-player")
            .waitUntil("player pane works with an unloaded selected pack") { workspace.activePane == DbeWorkspacePane.PLAYER }
            .leftPressMouse("#dbe-workspace-tab-npc")
            .waitUntil("NPC pane works with an unloaded selected pack") { workspace.activePane == DbeWorkspacePane.NPC }
            .screenshot("unloaded_pack_independent_panes")
            .leftPressMouse("#dbe-workspace-pack-load")
            .timeoutMs(30_000)
            .waitUntil("mixed namespace pack loads") {
                // Loading is done only when the catalog has stopped loading and storage reports
                // the pack as loaded.
                !workspace.isPackLoading && LocalPackAccess.isLoaded(reportedPack)
            }
            .step("both orphaned state blueprints and scoped conditions survived import") {
                // Each of these blueprint paths must exist under the scoped graph id after the
                // import.
                listOf(
                    "states/entry",
                    "states/lock",
                    "transitions/entry_target_lock_lost",
                    "transitions/lock_to_entry"
                ).forEach { path ->
                    check(StateTreeStorageService.readGenerated("$locomotiveGraphId/blueprints/$path") != null) {
                        "Missing $path"
                    }
                }
            }

        // Expands the pack, the state_tree section and the folder in turn, then double-clicks the
        // tree to open the editor.
        s.leftPressRow("pack:$reportedPack", disclosure = true)
            .leftPressRow("section:$reportedPack:state_tree", disclosure = true)
            .leftPressRow("node:$reportedPack/state_tree/spirit_of_fight", disclosure = true)
            .leftPressRow("node:$reportedPack/state_tree/$locomotivePath", doubleClick = true)
            .awaitScreen(StateTreeEditorShellScreen::class.java).awaitModularUI()
            .step("editor retains the full source identity") { context ->
                val screen = context.mc().screen as StateTreeEditorShellScreen
                val editor = checkNotNull(screen.editorOwner())
                // The editor must keep the pack-scoped id, and its title must show the display
                // name without a "pack_" prefix.
                check(editor.treeId == locomotiveGraphId)
                check(editor.displayName().isNotBlank())
                check(context.el("#state-tree-title").text().contains(editor.displayName()))
                check(!context.el("#state-tree-title").text().contains("pack_"))
            }
            .screenshot("scoped_tree_double_click")
            .openTreeSettings()
            .typeInto("#state-tree-inspector-field-tree_name", "Lock regression saved")
            .leftPressMouse("#state-tree-back")
            .awaitElement(".__confirm-button__")
            .screenshot("scoped_tree_save_exit")
            .leftPressMouse(".__confirm-button__")
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .waitUntil("return catalog ready") { !workspace.isPackLoading }
            .server("saved document and blueprints retain identity") {
                // After the save through the confirm dialog, the document reopens under the scoped
                // id with the new name, and the bare dbe_npc id must not be listed as a separate
                // tree.
                StateTreeStorageService.withPack(reportedPack) {
                    val opened = StateTreeAuthoringService.open(locomotiveGraphId)
                    check(opened.treeId.toString() == locomotiveGraphId)
                    check(opened.document.displayName == "Lock regression saved")
                    check(StateTreeStorageService.listTreeIds().none { it == "dbe_npc:state_trees/$locomotivePath" })
                }
            }
            .leftPressRow("node:$reportedPack/state_tree/$locomotivePath")
            .waitUntil("tree binding action is available after returning from the editor") { context ->
                context.el("#dbe-workspace-binding-add").element().isActive
            }
            .leftPressMouse("#dbe-workspace-binding-add")
            .awaitElement("#dbe-player-mounted-0")
            .leftPressMouse("#dbe-player-mounted-0")
            .leftPressMouse("#dbe-player-mounted-0")
            .awaitScreen(StateTreeEditorShellScreen::class.java).awaitModularUI()
            .step("mounted tree double click opens the same document") { context ->
                val screen = context.mc().screen as StateTreeEditorShellScreen
                // Two quick presses on the mounted entry act as a double click and must open the
                // same scoped document.
                check(screen.editorOwner()?.treeId == locomotiveGraphId)
            }
            .leftPressMouse("#state-tree-back")
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitModularUI()
            .leftPressRow("node:$reportedPack/state_tree/$locomotivePath", doubleClick = true)
            .awaitScreen(StateTreeEditorShellScreen::class.java).awaitModularUI()
            .openTreeSettings()
            .checkValue("#state-tree-inspector-field-tree_name", "Lock regression saved")
            .screenshot("scoped_tree_reopened")
            .typeInto("#state-tree-inspector-field-tree_name", "Lock regression saved again")
            .leftPressMouse("#state-tree-save")
            .leftPressMouse("#state-tree-back")
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .server("manual save and immediate exit persisted without another prompt") {
                // Pressing back straight after a manual save must persist the name without another
                // confirm dialog.
                check(
                    StateTreeStorageService.withPack(reportedPack) {
                        StateTreeAuthoringService.open(locomotiveGraphId).document.displayName
                    } == "Lock regression saved again"
                )
            }
            .server("bind the actual lock tree and create one nearby target") { context ->
                val probePlayer = context.player()
                // The pig is placed 1 block along +x, with no AI or gravity, so it stays still as
                // the only nearby lock target; addFreshEntity must succeed.
                targetPig = Pig(EntityType.PIG, probePlayer.serverLevel()).apply {
                    setPos(probePlayer.x + 1.0, probePlayer.y, probePlayer.z)
                    setNoAi(true)
                    isNoGravity = true
                    check(probePlayer.serverLevel().addFreshEntity(this))
                }
                // The binding added in the UI must be exactly this one graph, and restarting the
                // runtime must start at least one tree.
                check(PlayerStateTreeBindingService.savedStateTrees(probePlayer) == listOf(locomotiveGraphId))
                check(PlayerStateTreeBindingService.restartRuntime(probePlayer) > 0)
            }
            .closeScreen()
            .gameplayRPress()
            .waitUntil("the supplied graph initializes its counter to zero on the first R") { context ->
                context.mc().singleplayerServer!!.execute {
                    val player = context.mc().singleplayerServer!!.playerList.players.single()
                    val instance = StateTreeManagerRegistry.get(player.uuid)
                        ?.getInstance(ResourceLocation.parse(locomotiveGraphId))
                    // After the first R, the counter variable is 0, the entry state is active and
                    // no lock is held.
                    initialized.set(
                        (instance?.getVariable("lock_count") as? Number)?.toInt() == 0 &&
                            instance?.activeStates()?.contains("entry") == true &&
                            !PlayerTargetLockControl.hasActiveLock(player)
                    )
                }
                initialized.get()
            }
            .gameplayRPress()
            .waitUntil("R executed lock blueprint and selected the target") { context ->
                context.mc().singleplayerServer!!.execute {
                    val player = context.mc().singleplayerServer!!.playerList.players.single()
                    // After the second R, the locked target must be the spawned pig, matched by
                    // UUID.
                    locked.set(PlayerTargetLockControl.getLockedTarget(player)?.uuid == targetPig?.uuid)
                }
                locked.get()
            }
            .screenshot("actual_lock_on")
            .gameplayRPress()
            .waitUntil("second R executed unlock blueprint") { context ->
                context.mc().singleplayerServer!!.execute {
                    val player = context.mc().singleplayerServer!!.playerList.players.single()
                    // After the third R, no lock may remain.
                    unlocked.set(!PlayerTargetLockControl.hasActiveLock(player))
                }
                unlocked.get()
            }
            .server("clear probe binding and target") { context ->
                PlayerStateTreeBindingService.saveStateTrees(context.player(), emptyList())
                targetPig?.discard()
            }
            .waitUntil("unlock observed") { unlocked.get() }
            .screenshot("actual_lock_off")
            .step("source pack is unchanged") {
                // Checks the source for changes: in pack mode by its SCXML text, in archive mode
                // by its bytes.
                if (sourcePack != null) {
                    check(
                        StateTreeStorageService.withPack(sourcePack) {
                            StateTreeStorageService.readScxml(
                                LocalPackAssetIdentity.graphId(
                                    sourcePack,
                                    ResourceLocation.parse("dbe_npc:state_trees/$locomotivePath")
                                )
                            )
                        } == sourceScxml
                    )
                } else {
                    check(Files.readAllBytes(requireNotNull(source)) contentEquals original)
                }
            }

        s.teardown("remove only the private pack copy") { context ->
            context.mc().setScreen(null)
            // Only the private copy is deleted; the source pack or archive is left in place.
            if (LocalPackAccess.discover(reportedPack) != null) LocalPackAccess.deletePack(reportedPack).getOrThrow()
        }
    }
}
