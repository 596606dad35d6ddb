/*
 * Builds a fake state tree document and drives the typed state tree editor shell through a
 * scripted UI scenario. The scenario checks the toolbar, canvas, inspector and outline, selects a
 * state, drags a new connection, and opens the overwrite and unsaved dialogs, taking screenshots
 * along the way. It then opens a third shell with a warning and checks that the canvas is still
 * shown. Every shell comes from `shellScreen`, which turns `documentFixture` into JSON and passes
 * the same JSON to both the editor owner and the shell.
 */
package cn.velvatec.ui.blueprint.state_tree.uitest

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
    name = "state_tree_shell_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class StateTreeShellGalleryScenario : UIScenario {

    private companion object {
        /**
         * The fixture document, the editor owner and the shell all use this tree id, so they all
         * describe the same tree.
         */
        const val TREE_ID = "dbe_npc:state_trees/gallery/root"
        /**
         * Only the third shell gets this warning, and that is the shell where the scenario waits
         * for `#state-tree-warning`.
         */
        const val MISSING_MGMC_WARNING =
            "MGMC blueprint editor unavailable; canvas host remains an explicit owner seam."
    }

    override fun configure(options: ScenarioOptions) {
        // The timeout of 120_000 ms gives the whole scenario two minutes.
        options.tags("spark", "state-tree", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // The first drag step writes this value and the second reads it. The check only holds
        // because the steps run in the order they are declared.
        var transitionCountBeforeDrag = 0
        // The first shell has no warnings. The outline ids checked below come from the fixture's
        // node ids `idle` and `combat` and its transition id `idle_to_combat`.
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
                val screen = context.mc().screen as StateTreeEditorShellScreen
                // `editorOwner()` may return null, so `checkNotNull` fails the step at once. The
                // cast gives access to the fixture-only position and drag queries.
                val owner = checkNotNull(screen.editorOwner()) as StateTreeEditorScreen
                val canvas = context.el("#state-tree-canvas-element").`as`(StateTreeCanvasUiElement::class.java)
                // The port and node-centre helpers take the canvas bounds, so the bounds are read
                // first to turn node positions into screen coordinates.
                val bounds = canvas.boundsForFixture()
                transitionCountBeforeDrag = owner.transitionCountForFixture()
                // The drag starts at the output port of `idle` and aims at the centre of
                // `gallery_1`.
                val (startX, startY) = owner.outputPortForFixture("idle", bounds)
                val (endX, endY) = owner.nodeCenterForFixture("gallery_1", bounds)
                // Press on the idle output port and stop halfway to gallery_1 so the drag stays pending.
                context.input().mouseDown(startX.toFloat(), startY.toFloat(), 0)
                // The drag stops at the midpoint of the two points. For example, a start of (100,
                // 200) and an end of (300, 260) gives (200, 230).
                context.input().dragTo((startX + endX) / 2f, (startY + endY) / 2f, 0)
                // The drag should still be pending after only moving partway, before any button
                // release.
                check(owner.transitionDragActiveForFixture())
            }
            .frames(2)
            .screenshot("state_tree_connection_drag")
            .step("finish StateTree canvas drag") { context ->
                val screen = context.mc().screen as StateTreeEditorShellScreen
                val owner = checkNotNull(screen.editorOwner()) as StateTreeEditorScreen
                val canvas = context.el("#state-tree-canvas-element").`as`(StateTreeCanvasUiElement::class.java)
                // The earlier step's locals are gone, so the target centre is worked out again
                // from the current canvas bounds.
                val (endX, endY) = owner.nodeCenterForFixture("gallery_1", canvas.boundsForFixture())
                context.input().mouseUp(endX.toFloat(), endY.toFloat(), 0)
                // Releasing over `gallery_1` must end the drag and add exactly one transition to
                // the count saved before the drag.
                check(!owner.transitionDragActiveForFixture())
                check(owner.transitionCountForFixture() == transitionCountBeforeDrag + 1)
            }
            .step("open StateTree overwrite dialog") { context ->
                val screen = context.mc().screen as StateTreeEditorShellScreen
                val owner = checkNotNull(screen.editorOwner())
                // Both callbacks do nothing, so the dialog stays open for the screenshot. The step
                // fails if `showOverwriteConfirmation` returns false.
                check(screen.showOverwriteConfirmation(owner, confirm = {}, cancel = {}))
            }
            .frames(3)
            .screenshot("state_tree_overwrite_dialog")
            .openScreen("StateTree typed shell unsaved dialog") { shellScreen(emptyList()) }
            .awaitScreen(StateTreeEditorShellScreen::class.java)
            .awaitModularUI()
            .click("#state-tree-add-state")
            .step("open StateTree unsaved dialog") { context ->
                val back = context.el("#state-tree-back").bounds()
                // The back button is pressed with a raw down and up at its centre, after the
                // add-state click made an edit.
                context.input().mouseDown(back.centerX(), back.centerY(), 0)
                context.input().mouseUp(back.centerX(), back.centerY(), 0)
            }
            .frames(3)
            .screenshot("state_tree_unsaved_dialog")
            .openScreen("StateTree typed shell missing MGMC") {
                // Only this shell gets the warning list. The others pass an empty list.
                shellScreen(warnings = listOf(MISSING_MGMC_WARNING))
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
     * The owner and the shell are built from one encoded fixture and get the same SCXML text and
     * warnings.
     */
    private fun shellScreen(warnings: List<String>): StateTreeEditorShellScreen {
        val document = documentFixture()
        val json = StateTreeAuthoringCodec.encode(document)
        // The owner's starting document is decoded from the JSON, so it has gone through one
        // encode and decode round trip.
        val owner = StateTreeEditorScreen(
            treeId = TREE_ID,
            initialDocument = StateTreeAuthoringCodec.decode(json, TREE_ID),
            initialScxml = "<scxml initial=\"idle\"><state id=\"idle\"/></scxml>",
            initialWarnings = warnings,
            parent = CaptureParentScreen(),
        )
        // The shell gets the raw JSON string, not the decoded document.
        return StateTreeEditorShellScreen(
            treeId = TREE_ID,
            documentJson = json,
            scxmlXml = "<scxml initial=\"idle\"><state id=\"idle\"/></scxml>",
            warnings = warnings,
            parent = CaptureParentScreen(),
            owner = owner,
        )
    }

    /**
     * The gallery positions use `index % 4` for the column and `index / 4` for the row. So
     * `gallery_1` sits at (300, 240), `gallery_3` at (660, 240), `gallery_4` at (120, 360) and
     * `gallery_8` at (120, 480).
     */
    private fun documentFixture(): StateTreeAuthoringDocument {
        val coreNodes = mutableListOf(
            StateTreeEditorNode(id = "idle", title = "Idle", x = 120.0, y = 100.0),
            StateTreeEditorNode(id = "combat", title = "Combat", x = 360.0, y = 100.0),
        )
        // Eight extra nodes laid out on a 4-column grid below the core states.
        val galleryNodes = (1..8).map { index ->
            StateTreeEditorNode(
                id = "gallery_$index",
                title = "Gallery $index",
                x = 120.0 + (index % 4) * 180.0,
                y = 240.0 + (index / 4) * 120.0,
            )
        }
        // The document starts in `idle` and has one transition. Its id `idle_to_combat` is the one
        // the outline selector checks.
        return StateTreeAuthoringDocument(
            documentId = "gallery_state_tree",
            treeId = TREE_ID,
            displayName = "Gallery State Tree",
            initialStateId = "idle",
            nodes = (coreNodes + galleryNodes).toMutableList(),
            transitions = mutableListOf(
                StateTreeEditorTransition(
                    id = "idle_to_combat",
                    sourceId = "idle",
                    targetId = "combat",
                    trigger = StateTreeTransitionTrigger(event = "gallery:engage"),
                ),
            ),
        )
    }
}
