/*
 * Drives a development-only scripted walkthrough of three Spark authoring screens: the state
 * machine editor, the blend space editor and the blend space preview. It opens each one, sends it
 * synthetic mouse and key input, checks the editor's fixture-facing state after each gesture and
 * takes screenshots along the way. Two JSON fixtures built by the private helpers seed the
 * editors. The lateinit editor references and the captured sample position and yaw are shared
 * across step lambdas. Steps therefore depend on the builder running them in declared order, after
 * the openScreen blocks that assign those references.
 */
package cn.velvatec.tools.blueprint.client

import cn.velvatec.ui.blueprint.AnimationBlendSpaceEditorScreen
import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen
import cn.velvatec.ui.blueprint.SparkAnimationStateMachineEditorShellScreen
import cn.velvatec.ui.blueprint.SparkAuthoringCanvasElement
import cn.velvatec.ui.blueprint.SparkBlendSpaceEditorShellScreen
import cn.velvatec.ui.debug.BlendSpacePreviewScreen

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    name = "spark_authoring_gallery",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
class SparkAuthoringGalleryScenario : UIScenario {

    /**
     * A world is required because the preview step reads the player's id through requirePlayer.
     * The 120 000 ms timeout is set here for the scenario.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "state-machine", "blend-space", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Assigned only inside the openScreen lambdas, so a step that reads these before its
        // screen block has run throws UninitializedPropertyAccessException.
        lateinit var stateMachineEditor: AnimationStateMachineEditorScreen
        lateinit var blendSpaceEditor: AnimationBlendSpaceEditorScreen
        // Recorded when the sample drag starts and compared when it ends. The initial (0, 0)
        // matches the fixture's only sample.
        var sampleBefore = 0f to 0f
        var previewYaw = 0f
        s.openScreen("Spark state machine editor") {
            // Both trailing callbacks discard their arguments, so editor actions that invoke them
            // change nothing outside the screen.
            stateMachineEditor = AnimationStateMachineEditorScreen(
                CaptureParentScreen(),
                "spark_graphs/gallery.json",
                "gallery_state_machine",
                stateMachineFixture(),
                "dbe_npc:animation_graphs/gallery",
                { _, _ -> },
                { _: JsonObject -> }
            )
            // The screen actually shown is the typed shell, which is why the await targets the
            // shell class; the editor reference is kept for the fixture queries.
            stateMachineEditor.createTypedShell()
        }.awaitScreen(SparkAnimationStateMachineEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#spark-sm-canvas")
            .frames(3)
            .screenshot("state_machine_editor_initial")
            .step("select a real state node") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                // Fixture coordinates are mapped through the canvas's current authoring bounds, so
                // the click lands on the node wherever the canvas is laid out.
                val bounds = canvas.authoringBounds()
                val (x, y) = stateMachineEditor.stateCenterForFixture("run", bounds)
                // A press and release at the same point with button 0 forms one click.
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
                check(stateMachineEditor.selectedStateForFixture() == "run")
            }
            .frames(2)
            .screenshot("state_machine_node_selected")
            .step("begin a real transition drag") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val bounds = canvas.authoringBounds()
                val (startX, startY) = stateMachineEditor.outputPortForFixture("idle", bounds)
                val (targetX, targetY) = stateMachineEditor.stateCenterForFixture("run", bounds)
                context.input().mouseDown(startX, startY, 0)
                // The drag stops halfway toward run so the drag is still active for the
                // screenshot. For example, a port at (100, 50) and a run centre at (300, 50) give
                // a pointer at (200, 50).
                context.input().dragTo((startX + targetX) * 0.5f, (startY + targetY) * 0.5f, 0)
                check(stateMachineEditor.transitionDragActiveForFixture())
            }
            .frames(2)
            .screenshot("state_machine_transition_drag")
            .step("finish the transition drag") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val bounds = canvas.authoringBounds()
                val (targetX, targetY) = stateMachineEditor.stateCenterForFixture("run", bounds)
                // Releasing over run completes the drag begun in the previous step. The fixture
                // starts with no transitions, so exactly one is expected afterwards.
                context.input().mouseUp(targetX, targetY, 0)
                check(!stateMachineEditor.transitionDragActiveForFixture())
                check(stateMachineEditor.transitionCountForFixture() == 1)
            }
            .step("open the unsaved dialog") { context ->
                val back = context.el("#spark-sm-back").bounds()
                // No check follows this click; the dialog it should raise is only recorded by the
                // next screenshot.
                context.input().mouseDown(back.centerX(), back.centerY(), 0)
                context.input().mouseUp(back.centerX(), back.centerY(), 0)
            }
            .frames(3)
            .screenshot("state_machine_unsaved_dialog")
            .openScreen("Spark blend space editor") {
                // The save callback invokes its third argument immediately and returns true.
                blendSpaceEditor = AnimationBlendSpaceEditorScreen(
                    CaptureParentScreen(),
                    "spark_graphs/gallery.json",
                    blendSpaceFixture(),
                    0,
                    { _, _, success, _ ->
                        success()
                        true
                    }
                )
                blendSpaceEditor.createTypedShell()
            }
            .awaitScreen(SparkBlendSpaceEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#spark-bs-canvas")
            .checkExists("#spark-bs-list-pane")
            .checkExists("#spark-bs-inspector-pane")
            .frames(3)
            .screenshot("blend_space_editor_initial")
            .step("begin a real sample drag") { context ->
                sampleBefore = blendSpaceEditor.samplePositionForFixture(0)
                val canvas = context.el("#spark-bs-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val bounds = canvas.authoringBounds()
                val (x, y) = blendSpaceEditor.samplePointForFixture(0, bounds)
                context.input().mouseDown(x, y, 0)
                // The pointer moves 48 units right and 24 up from the sample's screen point.
                context.input().dragTo(x + 48f, y - 24f, 0)
                check(blendSpaceEditor.sampleDragActiveForFixture())
            }
            .frames(2)
            .screenshot("blend_space_dragging_sample")
            .step("finish the sample drag") { context ->
                val canvas = context.el("#spark-bs-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val bounds = canvas.authoringBounds()
                // The release point is recomputed from the sample's updated position rather than
                // reusing the drag target.
                val (x, y) = blendSpaceEditor.samplePointForFixture(0, bounds)
                context.input().mouseUp(x, y, 0)
                check(!blendSpaceEditor.sampleDragActiveForFixture())
                // Pair equality compares both coordinates, so a move along either axis satisfies
                // this check.
                check(blendSpaceEditor.samplePositionForFixture(0) != sampleBefore)
            }
            .step("collapse the list pane") { context ->
                val listToggle = context.el("#spark-bs-close-list").bounds()
                // Collapse toggles are clicked at their centres; each result is checked only by
                // the following screenshot.
                context.input().mouseDown(listToggle.centerX(), listToggle.centerY(), 0)
                context.input().mouseUp(listToggle.centerX(), listToggle.centerY(), 0)
            }
            .frames(2)
            .screenshot("blend_space_list_collapsed")
            .step("collapse the inspector pane") { context ->
                val inspectorToggle = context.el("#spark-bs-close-inspector").bounds()
                context.input().mouseDown(inspectorToggle.centerX(), inspectorToggle.centerY(), 0)
                context.input().mouseUp(inspectorToggle.centerX(), inspectorToggle.centerY(), 0)
            }
            .frames(2)
            .screenshot("blend_space_inspector_collapsed")
            .openScreen("Blend space preview") { context ->
                BlendSpacePreviewScreen("gallery", context.requirePlayer().id)
            }
            .awaitScreen(BlendSpacePreviewScreen::class.java)
            .frames(2)
            .step("orbit the real preview") { context ->
                val preview = context.mc().screen as BlendSpacePreviewScreen
                previewYaw = preview.cameraYaw
                // The drag starts at the centre of the GUI-scaled window.
                val x = context.mc().window.guiScaledWidth * 0.5f
                val y = context.mc().window.guiScaledHeight * 0.5f
                context.input().mouseDown(x, y, 0)
                context.input().dragTo(x + 60f, y + 12f, 0)
                context.input().mouseUp(x + 60f, y + 12f, 0)
                // Only a change in yaw is required, not any particular direction or amount.
                check(preview.cameraYaw != previewYaw)
            }
            .frames(2)
            .screenshot("blend_space_preview_orbit")
            .step("close the real preview") { context ->
                val preview = context.mc().screen as BlendSpacePreviewScreen
                // keyPressed reports whether Escape was handled; the check fails if the screen
                // ignores it.
                check(preview.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0))
            }
            .frames(3)
            .check("preview closed") { context -> context.mc().screen !is BlendSpacePreviewScreen }
            .screenshot("blend_space_preview_close")
    }

    /**
     * Has two states with idle as entry and an empty transitions array, so the transition created
     * by the drag steps is the only one.
     */
    private fun stateMachineFixture() = JsonObject().apply {
        addProperty("id", "gallery_machine")
        addProperty("entry_state_id", "idle")
        add("states", JsonArray().apply {
            // Idle and run are placed 300 units apart on the same row, which leaves room for the
            // half-way drag point between them.
            add(AnimationStateMachineAuthoring.newState("idle", "Idle", 120, 120))
            add(AnimationStateMachineAuthoring.newState("run", "Run", 420, 120))
        })
        add("transitions", JsonArray())
    }

    /**
     * Holds one 2D blend space with a single sample at the origin, which is index 0 in the drag
     * steps.
     */
    private fun blendSpaceFixture() = JsonObject().apply {
        add("blend_spaces", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("id", "gallery")
                addProperty("type", "2d")
                add("axis_x", axis("Horizontal"))
                add("axis_y", axis("Forward"))
                // Both smoothing times are zero.
                addProperty("input_smooth_time", 0f)
                addProperty("weight_smooth_time", 0f)
                add("samples", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("sample_index", 0)
                        addProperty("x", 0f)
                        addProperty("y", 0f)
                        addProperty("animation", "idle")
                    })
                })
            })
        })
    }

    /**
     * Each axis spans -1 to 1 with four grid divisions. If the divisions split the range evenly,
     * each cell is 0.5 wide.
     */
    private fun axis(name: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("min", -1f)
        addProperty("max", 1f)
        addProperty("grid_divisions", 4)
        addProperty("wrap_input", false)
    }
}
