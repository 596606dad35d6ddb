/*
 * Drives the state tree editor screen with scripted mouse and keyboard input against a small
 * in-memory document, and checks selection, sidebar layout, node fields and the dirty flag after
 * each step. The document is built when the screen opens and is kept so that later steps can read
 * the node objects the editor changes. The steps run in a fixed order, and each relies on the
 * state the one before it left. The title edit needs "other" selected, the delete needs it
 * selected again, and undo and redo act on that deletion.
 */
package cn.velvatec.ui.blueprint.state_tree.uitest

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

/**
 * Registration is limited to the development environment by the DEV_ONLY setting.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "state_tree_legacy_ui",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class StateTreeLegacyUiScenario : UIScenario {
    /**
     * The scenario is tagged, marked as needing a world, and given a timeout of 120,000 ms, which
     * is two minutes.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "state-tree")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // This is lateinit because it is assigned inside the openScreen lambda and then read by
        // every later step; reading it before the screen opens would throw.
        lateinit var document: StateTreeAuthoringDocument
        s.openScreen("legacy state tree with parent and child") {
            // The composite parent at (40,40) with size 320x200 covers x 40..360 and y 40..240, so
            // the child at (80,100) lies inside it, while "other" at x=400 lies outside it and
            // must stay put when the parent is dragged.
            document = StateTreeAuthoringDocument(
                initialStateId = "parent",
                nodes = mutableListOf(
                    StateTreeEditorNode("parent", "Parent", StateTreeNodeKind.COMPOSITE, x = 40.0, y = 40.0, width = 320.0, height = 200.0, initialChildId = "child"),
                    StateTreeEditorNode("child", "Child", parentId = "parent", x = 80.0, y = 100.0),
                    StateTreeEditorNode("other", "Other", x = 400.0, y = 100.0),
                ),
                treeId = "dbe_npc:state_trees/gallery/legacy_ui",
                displayName = "Legacy UI",
                documentId = "legacy_ui_fixture",
            )
            // The checks below read `document` directly, so they expect the screen to edit this
            // same instance passed as initialDocument.
            StateTreeEditorScreen(
                treeId = document.treeId,
                initialDocument = document,
                initialScxml = "",
                initialWarnings = emptyList(),
            )
        }.awaitScreen(StateTreeEditorScreen::class.java).frames(3)

            .step("select parent through its rendered header") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                // A screen that has just opened with no edits must start clean; later dirty checks
                // depend on this baseline.
                check(!screen.isDirty())
                // A mouse down and up at the same point with button 0 acts as one click on the
                // node header.
                val (x, y) = screen.legacyNodeHeaderForFixture("parent")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                check(screen.outlineItems().single { it.id == "parent" }.selected)
                // Selecting a node must not change the hierarchy.
                check(document.node("child")?.parentId == "parent")
            }.frames(2).screenshot("state_tree_legacy_parent_selected")

            .step("resize legacy sidebar with mouse drag") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                val startX = screen.legacySidebarRightForFixture()
                // The target is 40% further right than the current edge, so an edge at 200 gives a
                // target of 280; the check below allows up to 2 pixels of difference.
                val targetX = startX * 1.4f
                context.input().mouseDown(startX, 35f, 0)
                context.input().dragTo(targetX, 35f, 0)
                context.input().mouseUp(targetX, 35f, 0)
                check(kotlin.math.abs(screen.legacySidebarRightForFixture() - targetX) < 2f)
                // Resizing the sidebar must not mark the document as modified
                check(!screen.isDirty())
            }.frames(2).screenshot("state_tree_legacy_sidebar_resized")

            .step("drag parent frame and preserve child offset") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                val parent = document.node("parent") ?: error("Required value was null.")
                val child = document.node("child") ?: error("Required value was null.")
                // Positions are recorded before the drag; with the fixture values the child offset
                // is (40,60).
                val oldParentX = parent.x
                val oldParentY = parent.y
                val offsetX = child.x - oldParentX
                val offsetY = child.y - oldParentY
                val (x, y) = screen.legacyNodeHeaderForFixture("parent")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().dragTo((x + 40).toFloat(), (y + 20).toFloat(), 0)
                context.input().mouseUp((x + 40).toFloat(), (y + 20).toFloat(), 0)
                // `parent` was fetched before the drag, so this passes only if the editor moved
                // that node object in place, on both axes.
                check(parent.x != oldParentX && parent.y != oldParentY)
                // The child must move by the same amount as the parent, so the offset stays
                // (40,60) under exact double equality.
                check(child.x - parent.x == offsetX && child.y - parent.y == offsetY)
                check(child.parentId == "parent")
                check(document.node("other")?.x == 400.0)
            }.frames(2).screenshot("state_tree_legacy_parent_drag")

            .step("select ordinary state through canvas") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                // Selecting "other" here is what the next step's inspector edit relies on.
                val (x, y) = screen.legacyNodeHeaderForFixture("other")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                check(screen.outlineItems().single { it.id == "other" }.selected)
            }.frames(2)

            .step("edit inspector title through keyboard and flush by selecting parent") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                check(document.node("other")?.title == "Other")
                // This locator takes no id, so the title field clicked is the one for the current
                // selection, "other".
                val (x, y) = screen.legacyNodeTitleCenterForFixture()
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                // 269 is the End key: move the caret behind the existing title
                context.input().keyDown(269, 0)
                context.input().keyUp(269, 0)
                // Appending after the caret turns "Other" into "OtherX".
                context.input().charTyped('X', 0)
                // Clicking another node moves the selection, and the title check only comes after
                // this click.
                val (parentX, parentY) = screen.legacyNodeHeaderForFixture("parent")
                context.input().mouseDown(parentX.toFloat(), parentY.toFloat(), 0)
                context.input().mouseUp(parentX.toFloat(), parentY.toFloat(), 0)
                check(document.node("other")?.title == "OtherX")
                // The pending text must go to "other", not to the node that was just selected.
                check(document.node("parent")?.title == "Parent")
                check(screen.isDirty())
            }.frames(2).screenshot("state_tree_legacy_field_writeback")

            .step("reselect edited state") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                // "other" is selected again so that the sidebar delete acts on it.
                val (x, y) = screen.legacyNodeHeaderForFixture("other")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
            }.frames(2)

            .step("delete selected state through sidebar") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                val (x, y) = screen.legacyButtonCenterForFixture("delete")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                check(screen.outlineItems().none { it.id == "other" })
                check(screen.isDirty())
            }.frames(2)

            .step("undo deletion through legacy top bar") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                val (x, y) = screen.legacyButtonCenterForFixture("undo")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                // Undo must bring back the edited title "OtherX", and the child must keep depth 1
                // under parent.
                check(screen.outlineItems().any { it.id == "other" })
                check(screen.outlineItems().single { it.id == "other" }.label == "OtherX")
                check(screen.outlineItems().any { it.id == "child" && it.depth == 1 })
            }.frames(2).screenshot("state_tree_legacy_toolbar_undo")

            .step("redo deletion through legacy top bar") { context ->
                val screen = context.mc().screen as StateTreeEditorScreen
                val (x, y) = screen.legacyButtonCenterForFixture("redo")
                context.input().mouseDown(x.toFloat(), y.toFloat(), 0)
                context.input().mouseUp(x.toFloat(), y.toFloat(), 0)
                // Redo removes "other" again while parent and its child keep their hierarchy.
                check(screen.outlineItems().none { it.id == "other" })
                check(screen.outlineItems().any { it.id == "parent" })
                check(screen.outlineItems().any { it.id == "child" && it.depth == 1 })
            }.frames(2).screenshot("state_tree_legacy_toolbar_redo")
    }
}
