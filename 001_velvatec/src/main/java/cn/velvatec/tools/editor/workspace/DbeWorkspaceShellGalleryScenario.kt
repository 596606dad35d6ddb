/*
 * Registers a development-only LDLib2 UI scenario that drives the typed workspace shell through
 * each screen and captures screenshots of each state. It opens the shell with an owner preloaded
 * from NPC and player payload fixtures. It then walks the NPC tabs and the faction manager,
 * followed by the player model, state-tree and animation-graph bindings, checking selectors and
 * geometry along the way. Later steps reuse the captured owner to reinstall fixtures just before
 * screenshots, and a right-click step records pointer coordinates that a later check reads. A
 * second shell with an empty owner ends the run.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import kotlin.math.abs

/**
 * LDLib2 真实渲染场景：聚合工作区顶级导航与双编辑器典型状态。
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "workspace_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * The annotation registers this class in ldlib2:ui_scenario as workspace_shell_gallery in group
 * spark, limited to the DEV_ONLY environment.
 */
class DbeWorkspaceShellGalleryScenario : UIScenario {
    /**
     * Tags the scenario, requires a loaded world, and caps the run at 120_000 ms (two minutes),
     * which must cover every wait and screenshot below.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "workspace", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    /**
     * This only assembles the step chain. The lambdas run later, in order, so values passed
     * between steps live in the locals declared here.
     */
    override fun define(s: ScenarioBuilder) {
        // Assigned inside the first openScreen factory and read by the fixture-replay steps;
        // reading it before that factory runs throws UninitializedPropertyAccessException.
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        // Written by the right-click step and compared with the menu position in the next check;
        // both stay 0 until that step runs.
        var contextClickX = 0f
        var contextClickY = 0f
        s.openScreen("Typed Workspace initial") {
            DbeWorkspaceTypedShellScreen(
                CaptureParentScreen(),
                fixtureOwner("workspace-populated").also {
                    // Keep the owner so later steps can replay fixtures onto this same instance.
                    owner = it
                    // also runs before the constructor receives the owner, so both fixtures are
                    // installed before the shell can read it.
                    it.installNpcFixture(npcFixture())
                    it.installPlayerFixture(playerFixture())
                }
            )
        }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#dbe-workspace-refresh")
            .awaitElement("#dbe-menu-workspace-typed")
            .checkExists("#dbe-menu-pack-path")
            .checkExists("#dbe-menu-placement")
            .checkExists("#dbe-menu-placement-viewport")
            .checkExists("#dbe-workspace-pack-empty")
            .checkExists("#dbe-workspace-pack-scroller")
            .check("typed Workspace stays inside viewport") { context ->
                val window = context.mc().window
                // Each view must fit inside the GUI-scaled window, and all stops at the first view
                // that fails. Example: in a 480-wide window, a view at x 10 with width 480 ends at
                // 490 and fails.
                listOf("#dbe-workspace-navigation-view", "#dbe-workspace-page-view").all { selector ->
                    val bounds = context.el(selector).bounds()
                    bounds.x() >= 0f &&
                        bounds.y() >= 0f &&
                        bounds.x() + bounds.width() <= window.guiScaledWidth &&
                        bounds.y() + bounds.height() <= window.guiScaledHeight
                }
            }
            .frames(3)
            .screenshot("workspace_typed_initial")
            .click("#dbe-workspace-tab-npc")
            .awaitElement("#dbe-npc-workspace-typed")
            // 重放 NPC fixture，使截图状态保持确定。
            .step("restore deterministic NPC fixture") { owner.installNpcFixture(npcFixture()) }
            .frames(1)
            .awaitElement("#dbe-npc-model-preview")
            .checkExists("#dbe-npc-action-create")
            .checkExists("#dbe-npc-action-generate")
            .checkExists("#dbe-npc-action-copy")
            .checkExists("#dbe-npc-action-delete")
            .checkExists("#dbe-npc-action-save_basic")
            .frames(3)
            .screenshot("workspace_typed_npc_appearance")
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
            .step("open faction manager") { context ->
                val bounds = context.el("#dbe-npc-faction-manager").bounds()
                // Presses and releases button 0 (left) at the element's centre; the overlay is
                // awaited next.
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
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .click("#dbe-workspace-tab-player")
            .awaitElement("#dbe-player-workspace-typed")
            .awaitElement("#dbe-player-binding-model")
            .checkExists("#dbe-player-selection")
            .frames(3)
            .screenshot("workspace_typed_player_model")
            // 重放 player fixture，使截图状态保持确定。
            .step("restore deterministic player fixture") { owner.installPlayerFixture(playerFixture()) }
            .frames(1)
            .click("#dbe-player-binding-state_tree")
            .awaitElement("#dbe-player-name-draft")
            .checkExists("#dbe-player-mounted-0")
            // 确认已挂载行完整位于滚动视口内，再对其点击。
            .step("verify mounted row is visible") { context ->
                val row = context.el("#dbe-player-mounted-0").bounds()
                // The row needs a positive size and all four edges inside the scroller's bounds.
                // Otherwise require throws with both rectangles in its message, and the step fails
                // before the row is clicked.
                val viewport = context.el("#dbe-player-mounted-scroller").bounds()
                require(
                    row.width() > 0f &&
                        row.height() > 0f &&
                        row.x() >= viewport.x() &&
                        row.y() >= viewport.y() &&
                        row.x() + row.width() <= viewport.x() + viewport.width() &&
                        row.y() + row.height() <= viewport.y() + viewport.height()
                ) { "Mounted row $row is outside viewport $viewport" }
            }
            .click("#dbe-player-mounted-0")
            .checkExists("#dbe-player-action-create_tree")
            .checkExists("#dbe-player-action-open_tree")
            .checkExists("#dbe-player-action-rename_tree")
            .checkExists("#dbe-player-action-copy_tree")
            .checkExists("#dbe-player-action-delete_tree")
            .frames(3)
            .screenshot("workspace_typed_player_state_tree")
            .step("open mounted row context menu from pointer") { context ->
                val row = context.el("#dbe-player-mounted-0").bounds()
                // Aims near the row's left side, at half the width capped at 24. A 200-wide row at
                // x 50 gives 74, while a 30-wide row at x 50 gives 65.
                contextClickX = row.x() + kotlin.math.min(row.width() / 2f, 24f)
                contextClickY = row.centerY()
                // Button 1 is the right mouse button in GLFW numbering; the context menu is
                // awaited next.
                context.input().mouseDown(contextClickX, contextClickY, 1)
                context.input().mouseUp(contextClickX, contextClickY, 1)
            }
            .awaitElement("#dbe-workspace-context-menu")
            .frames(2)
            .check("context menu starts at the pointer and expands down-right") { context ->
                val menu = context.el("#dbe-workspace-context-menu").bounds()
                // Allows 1.5 units of drift on each axis. With a click at (74, 120), a menu at
                // (75.2, 119) passes, but one at (76, 120) fails because 2 > 1.5.
                abs(menu.x() - contextClickX) <= 1.5f &&
                    abs(menu.y() - contextClickY) <= 1.5f &&
                    menu.width() > 0f &&
                    menu.height() > 0f
            }
            .step("dismiss mounted row context menu outside") { context ->
                val target = context.el("#dbe-player-binding-animation_graph").bounds()
                // This press lands outside the menu to dismiss it. After one frame, the chained
                // click on the same selector switches the binding to the animation graph.
                context.input().mouseDown(target.centerX(), target.centerY(), 0)
                context.input().mouseUp(target.centerX(), target.centerY(), 0)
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
            .frames(3)
            .screenshot("workspace_typed_player_animation_graph")
            .openScreen("Typed Workspace deterministic empty") {
                // Uses its own fixture directory and installs no payloads; the chain then expects
                // the empty-pack element.
                DbeWorkspaceTypedShellScreen(CaptureParentScreen(), fixtureOwner("workspace-empty"))
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#dbe-workspace-pack-empty")
            .frames(3)
            .screenshot("workspace_typed_empty")
    }

    /**
     * Builds the relative path build/ldlib2-uitest/fixtures/<name>, which resolves against the
     * working directory; each name gets its own directory, so the populated and empty runs never
     * share one.
     */
    private fun fixtureOwner(name: String): DbeWorkspaceTypedShellScreen.Owner =
        DbeWorkspaceTypedShellScreen.Owner(Path.of("build", "ldlib2-uitest", "fixtures", name))

    /**
     * Builds a new payload on each call, so every replay reinstalls equal values. The current
     * faction, state tree and model each match an entry in their option lists, and pig is selected
     * out of two models.
     */
    private fun npcFixture(): S2COpenNpcBasicEditorPayload =
        S2COpenNpcBasicEditorPayload(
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
            listOf(NpcFactionOptionPayload("neutral", "Neutral", "neutral", emptyList())),
            listOf("dbe_npc:state_trees/demo/patrol"),
            listOf("dbe_npc:state_trees/demo/patrol"),
            listOf(NpcStateTreeOptionPayload("dbe_npc:state_trees/demo/patrol", "Patrol")),
            "[entity]minecraft:pig",
            listOf(
                NpcModelOptionPayload("[entity]minecraft:pig", "Pig"),
                NpcModelOptionPayload("[entity]minecraft:villager", "Villager")
            )
        )

    /**
     * Also rebuilt per call: one player model option, and one state tree placed in package player,
     * plus graph identifiers.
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
                )
            ),
            "spark_anim_player_default",
            "dbe_npc:animation_graphs/player_default"
        )
}
