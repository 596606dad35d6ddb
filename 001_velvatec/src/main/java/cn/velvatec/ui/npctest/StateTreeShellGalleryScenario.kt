/*
 * Registers a development-only client UI scenario that drives the state tree editor shell through
 * three freshly built screens and takes screenshots along the way. The first screen is built over
 * a ten-node fixture document. The scenario checks that the toolbar, outline, canvas and inspector
 * elements exist, then selects the combat state. It then drags from idle's output port to
 * gallery_1's centre in two steps and checks that exactly one transition was added. Last on that
 * screen, it opens the overwrite confirmation. The second screen adds a state and presses back to
 * show the unsaved-changes dialog, and the third is built with one warning so the warning element
 * appears.
 */
package cn.velvatec.ui.npctest

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeTransitionTrigger
import cn.velvatec.ui.blueprint.state_tree.StateTreeCanvasUiElement
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorShellScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "state_tree_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class StateTreeShellGalleryScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // Tags group the scenario for filtering; it needs a loaded world and fails after 120,000
        // ms, which is two minutes.
        options.tags("spark", "state-tree", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Shared by the two drag steps: the first step records the transition count and the second
        // compares against it, so the steps must run in this order.
        var transitionCountBefore = 0

        // Each openScreen call builds a new shell through shellScreen, so edits made in earlier
        // stages do not carry into later ones.
        s.openScreen("StateTree typed shell initial") { shellScreen(emptyList()) }
            .awaitScreen(StateTreeEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#state-tree-open-canvas")
            .checkExists("#state-tree-undo")
            .checkExists("#state-tree-redo")
            .checkExists("#state-tree-save")
            .checkExists("#state-tree-add-state")
            .checkExists("#state-tree-add-conduit")
            .checkExists("#state-tree-delete")
            .checkExists("#state-tree-canvas-seam")
            .checkExists("#state-tree-canvas-element")
            .checkExists("#state-tree-inspector-content")
            .checkExists("#state-tree-sidebar-scroller")
            .checkExists("#state-tree-outline-state-idle")
            .checkExists("#state-tree-outline-state-combat")
            .checkExists("#state-tree-outline-transition-idle_to_combat")
            .frames(3)
            .screenshot("state_tree_shell_initial")
            .screenshot("state_tree_initial_large_graph")
            .click("#state-tree-outline-state-combat")
            .frames(2)
            .screenshot("state_tree_shell_selected")
            .screenshot("state_tree_node_selected")
            .step("begin StateTree canvas drag") { context ->
                val owner = checkNotNull((context.mc().screen as StateTreeEditorShellScreen).editorOwner()) as StateTreeEditorScreen
                // The canvas bounds are passed to the owner's fixture helpers, which return the
                // x,y pairs used for mouse input.
                val canvas = context.el("#state-tree-canvas-element").`as`(StateTreeCanvasUiElement::class.java)
                val canvasBounds = canvas.boundsForFixture()
                transitionCountBefore = owner.transitionCountForFixture()
                val (startX, startY) = owner.outputPortForFixture("idle", canvasBounds)
                val (targetX, targetY) = owner.nodeCenterForFixture("gallery_1", canvasBounds)
                context.input().mouseDown(startX, startY, 0)
                // The mouse is moved only to the midpoint and the button stays down, so the
                // connection drag is still in progress for the next screenshot; for example, a
                // start of (100, 50) and a target of (300, 250) give (200, 150).
                context.input().dragTo((startX + targetX) / 2f, (startY + targetY) / 2f, 0)
                // check throws IllegalStateException when the editor is not in transition-drag
                // mode, which fails this step.
                check(owner.transitionDragActiveForFixture())
            }
            .frames(2)
            .screenshot("state_tree_connection_drag")
            .step("finish StateTree canvas drag") { context ->
                val owner = checkNotNull((context.mc().screen as StateTreeEditorShellScreen).editorOwner()) as StateTreeEditorScreen
                val canvas = context.el("#state-tree-canvas-element").`as`(StateTreeCanvasUiElement::class.java)
                // The target is recomputed here because the coordinates from the previous step
                // were locals of that lambda.
                val (targetX, targetY) = owner.nodeCenterForFixture("gallery_1", canvas.boundsForFixture())
                // Releasing over gallery_1 ends the drag, and the checks below require that drag
                // mode is off and that the count is exactly one more than recorded.
                context.input().mouseUp(targetX, targetY, 0)
                check(!owner.transitionDragActiveForFixture())
                check(owner.transitionCountForFixture() == transitionCountBefore + 1)
            }
            .step("open StateTree overwrite dialog") { context ->
                val screen = context.mc().screen as StateTreeEditorShellScreen
                val owner = checkNotNull(screen.editorOwner())
                // The confirm and cancel callbacks do nothing; only the returned flag saying
                // whether the dialog opened is checked.
                val opened = screen.showOverwriteConfirmation(owner, confirm = {}, cancel = {})
                check(opened)
            }
            .frames(3)
            .screenshot("state_tree_overwrite_dialog")
            .openScreen("StateTree typed shell unsaved dialog") { shellScreen(emptyList()) }
            .awaitScreen(StateTreeEditorShellScreen::class.java)
            .awaitModularUI()
            .click("#state-tree-add-state")
            .step("open StateTree unsaved dialog") { context ->
                val back = context.el("#state-tree-back").bounds()
                // A raw press and release at the back button's centre, made after adding a state,
                // leaves the shell with unsaved changes, so the dialog appears instead of the
                // screen closing.
                context.input().mouseDown(back.centerX(), back.centerY(), 0)
                context.input().mouseUp(back.centerX(), back.centerY(), 0)
            }
            .frames(3)
            .screenshot("state_tree_unsaved_dialog")
            .openScreen("StateTree typed shell missing MGMC") {
                // The text matches MISSING_MGMC_WARNING, and passing a non-empty list is what
                // makes #state-tree-warning appear.
                shellScreen(
                    listOf("MGMC blueprint editor unavailable; canvas host remains an explicit owner seam.")
                )
            }
            .awaitScreen(StateTreeEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#state-tree-warning")
            .checkExists("#state-tree-canvas-element")
            .frames(3)
            .screenshot("state_tree_shell_missing_mgmc")
            .screenshot("state_tree_missing_mgmc")
    }

    /**
     * The owner receives the document after an encode/decode round trip, while the shell receives
     * the encoded form. Both share the tree id, SCXML and warnings but each gets its own
     * CaptureParentScreen.
     */
    private fun shellScreen(warnings: List<String>): StateTreeEditorShellScreen {
        val document = StateTreeAuthoringCodec.encode(documentFixture())
        // Minimal SCXML with a single idle state, matching the fixture's initial state.
        val scxml = "<scxml initial=\"idle\"><state id=\"idle\"/></scxml>"
        val owner = StateTreeEditorScreen(
            TREE_ID,
            StateTreeAuthoringCodec.decode(document, TREE_ID),
            scxml,
            warnings,
            CaptureParentScreen(),
        )
        return StateTreeEditorShellScreen(TREE_ID, document, scxml, warnings, CaptureParentScreen(), owner = owner)
    }

    /**
     * Holds ten nodes and one transition. Gallery nodes sit in columns index%4 that are 180 apart
     * and rows index/4 that are 120 apart. For example, gallery_1 is at (300, 240), gallery_4 at
     * (120, 360) and gallery_8 at (120, 480).
     */
    private fun documentFixture(): StateTreeAuthoringDocument = StateTreeAuthoringDocument(
        documentId = "gallery_state_tree",
        treeId = TREE_ID,
        displayName = "Gallery State Tree",
        initialStateId = "idle",
        nodes = (mutableListOf(
            StateTreeEditorNode("idle", "Idle", x = 120.0, y = 100.0),
            StateTreeEditorNode("combat", "Combat", x = 360.0, y = 100.0),
        ) + (1..8).map { index ->
            StateTreeEditorNode(
                "gallery_$index",
                "Gallery $index",
                x = 120.0 + ((index % 4) * 180.0),
                y = 240.0 + ((index / 4) * 120.0),
            )
        }).toMutableList(),
        transitions = mutableListOf(
            StateTreeEditorTransition(
                id = "idle_to_combat",
                sourceId = "idle",
                targetId = "combat",
                trigger = StateTreeTransitionTrigger(event = "gallery:engage"),
            )
        ),
    )

    private companion object {
        // Used as the tree id by both screens and when decoding the document.
        const val TREE_ID = "dbe_npc:state_trees/gallery/root"
        const val MISSING_MGMC_WARNING = "MGMC blueprint editor unavailable; canvas host remains an explicit owner seam."
    }
}
