/*
 * Drives a state machine editor, a blend space editor and a blend space preview through real mouse
 * and key input, checking editor state after each gesture and taking screenshots along the way.
 * `configure` sets the scenario options, `define` chains the steps, and the private builders
 * supply the JSON each editor opens with. Local variables in `define` are captured by the step
 * lambdas and carry values from one step to a later one. The steps must run in the order written,
 * because each one reads an editor assigned in an earlier `openScreen` block or a value recorded
 * by the step before it.
 */
package cn.velvatec.ui.blueprint.uitest

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.ui.blueprint.AnimationBlendSpaceEditorScreen
import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen
import cn.velvatec.ui.blueprint.SparkAnimationStateMachineEditorShellScreen
import cn.velvatec.ui.blueprint.SparkAuthoringCanvasElement
import cn.velvatec.ui.blueprint.SparkBlendSpaceEditorShellScreen
import cn.velvatec.ui.debug.BlendSpacePreviewScreen
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

/**
 * Registers the scenario on the client under the `ldlib2:ui_scenario` registry, in the `spark`
 * group, only for the development environment.
 */
@LDLRegisterClient(
    name = "spark_authoring_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SparkAuthoringGalleryScenario : UIScenario {
    /**
     * A world is required because the preview step later calls `requirePlayer()` for an id, and
     * the 120_000 ms timeout gives the whole chain two minutes.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "state-machine", "blend-space", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // These are `lateinit` because they are assigned only inside the `openScreen` lambdas, and
        // reading one before its lambda has run throws `UninitializedPropertyAccessException`.
        lateinit var stateMachineEditor: AnimationStateMachineEditorScreen
        lateinit var blendSpaceEditor: AnimationBlendSpaceEditorScreen
        // This is overwritten at the start of the sample drag and then compared with `!=`, which
        // uses `equals`, so the `0.0f to 0.0f` default only matters if that step is skipped.
        var sampleBefore: Any? = 0.0f to 0.0f
        var previewYaw = 0.0f
        var canvasWidthBefore = 0.0f

        s.openScreen("Spark state machine editor") {
            // Opens on `stateMachineFixture()` with no transitions, and both trailing callbacks do
            // nothing.
            stateMachineEditor = AnimationStateMachineEditorScreen(
                CaptureParentScreen(),
                "spark_graphs/gallery.json",
                "gallery_state_machine",
                stateMachineFixture(),
                "dbe_npc:animation_graphs/gallery",
                { _, _ -> },
                {}
            )
            // The chained `awaitScreen` waits for `SparkAnimationStateMachineEditorShellScreen`,
            // so this call must lead to that screen being shown.
            stateMachineEditor.createTypedShell()
        }.awaitScreen(SparkAnimationStateMachineEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#spark-sm-canvas")
            .frames(3)
            .screenshot("state_machine_editor_initial")
            .step("select a real state node") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                // The point comes from the canvas bounds read at step time, so it follows the
                // current layout, and a click is a press and release at the same spot with button
                // 0.
                val state = stateMachineEditor.stateCenterForFixture("run", canvas.authoringBounds())
                val x = state.first.toFloat()
                val y = state.second.toFloat()
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
                // `check` throws `IllegalStateException` and fails the step if the click did not
                // select `run`.
                check(stateMachineEditor.selectedStateForFixture() == "run")
            }
            .frames(2)
            .screenshot("state_machine_node_selected")
            .step("begin a real transition drag") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val bounds = canvas.authoringBounds()
                // The drag starts at the `idle` output port and aims at the `run` centre, both
                // mapped through the same bounds.
                val from = stateMachineEditor.outputPortForFixture("idle", bounds)
                val to = stateMachineEditor.stateCenterForFixture("run", bounds)
                val startX = from.first.toFloat()
                val startY = from.second.toFloat()
                val targetX = to.first.toFloat()
                val targetY = to.second.toFloat()

                context.input().mouseDown(startX, startY, 0)
                // The drag stops at the midpoint, for example a start of (100, 50) and a target of
                // (300, 50) give (200, 50). The button is left down, so the next screenshot
                // captures a live drag.
                context.input().dragTo((startX + targetX) / 2.0f, (startY + targetY) / 2.0f, 0)
                check(stateMachineEditor.transitionDragActiveForFixture())
            }
            .frames(2)
            .screenshot("state_machine_transition_drag")
            .step("finish the transition drag") { context ->
                val canvas = context.el("#spark-sm-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                // The target is looked up again because each step lambda has its own locals, and
                // releasing over `run` is what completes the link.
                val to = stateMachineEditor.stateCenterForFixture("run", canvas.authoringBounds())
                val targetX = to.first.toFloat()
                val targetY = to.second.toFloat()
                context.input().mouseUp(targetX, targetY, 0)
                check(!stateMachineEditor.transitionDragActiveForFixture())
                // The fixture starts with an empty `transitions` array, so a count of exactly 1
                // means this drag created one transition.
                check(stateMachineEditor.transitionCountForFixture() == 1)
            }
            .step("open the unsaved dialog") { context ->
                val back = context.el("#spark-sm-back").bounds()
                // After the new transition this clicks the centre of the back control, and the
                // step checks nothing, leaving the dialog to the screenshot.
                context.input().mouseDown(back.centerX(), back.centerY(), 0)
                context.input().mouseUp(back.centerX(), back.centerY(), 0)
            }
            .frames(3)
            .screenshot("state_machine_unsaved_dialog")
            .openScreen("Spark blend space editor") {
                // The save callback calls `success()` and returns true, so any save request
                // reports success.
                blendSpaceEditor = AnimationBlendSpaceEditorScreen(
                    CaptureParentScreen(),
                    "spark_graphs/gallery.json",
                    blendSpaceFixture(),
                    0
                ) { _, _, success, _ ->
                    success()
                    true
                }
                blendSpaceEditor.createTypedShell()
            }
            .awaitScreen(SparkBlendSpaceEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#spark-bs-canvas")
            .checkExists("#spark-bs-list-view")
            .checkExists("#spark-bs-inspector-view")
            .frames(3)
            .screenshot("blend_space_editor_initial")
            .step("begin a real sample drag") { context ->
                sampleBefore = blendSpaceEditor.samplePositionForFixture(0)
                val canvas = context.el("#spark-bs-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                val sample = blendSpaceEditor.samplePointForFixture(0, canvas.authoringBounds())
                val x = sample.first.toFloat()
                val y = sample.second.toFloat()
                context.input().mouseDown(x, y, 0)
                // Drags 48 pixels right and 24 pixels up from the sample point, keeping the button
                // held.
                context.input().dragTo(x + 48.0f, y - 24.0f, 0)
                check(blendSpaceEditor.sampleDragActiveForFixture())
            }
            .frames(2)
            .screenshot("blend_space_dragging_sample")
            .step("finish the sample drag") { context ->
                val canvas = context.el("#spark-bs-canvas").`as`(SparkAuthoringCanvasElement::class.java)
                // This is recomputed after the drag, so the release lands wherever sample 0 is now
                // drawn.
                val sample = blendSpaceEditor.samplePointForFixture(0, canvas.authoringBounds())
                val x = sample.first.toFloat()
                val y = sample.second.toFloat()
                context.input().mouseUp(x, y, 0)
                check(!blendSpaceEditor.sampleDragActiveForFixture())
                check(blendSpaceEditor.samplePositionForFixture(0) != sampleBefore)
            }
            .step("collapse the list pane") { context ->
                canvasWidthBefore = context.el("#spark-bs-canvas")
                    .`as`(SparkAuthoringCanvasElement::class.java).sizeWidth
                val list = context.el("#spark-bs-list-view").`as`(View::class.java)
                // `checkNotNull` fails the step if the list view has no container, and the click
                // goes to the centre of its collapse button.
                val close = checkNotNull(list.viewContainer).collapseButton
                val x = close.positionX + close.sizeWidth / 2.0f
                val y = close.positionY + close.sizeHeight / 2.0f
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
            }
            .frames(2)
            .step("list collapse expands the canvas") { context ->
                check(
                    context.el("#spark-bs-canvas")
                        .`as`(SparkAuthoringCanvasElement::class.java).sizeWidth > canvasWidthBefore
                )
            }
            .screenshot("blend_space_list_collapsed")
            .step("collapse the inspector pane") { context ->
                canvasWidthBefore = context.el("#spark-bs-canvas")
                    .`as`(SparkAuthoringCanvasElement::class.java).sizeWidth
                // `canvasWidthBefore` is taken again here, so this comparison is against the width
                // after the list pane was already collapsed.
                val inspector = context.el("#spark-bs-inspector-view").`as`(View::class.java)
                val close = checkNotNull(inspector.viewContainer).collapseButton
                val x = close.positionX + close.sizeWidth / 2.0f
                val y = close.positionY + close.sizeHeight / 2.0f
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
            }
            .frames(2)
            .step("inspector collapse expands the canvas") { context ->
                check(
                    context.el("#spark-bs-canvas")
                        .`as`(SparkAuthoringCanvasElement::class.java).sizeWidth > canvasWidthBefore
                )
            }
            .screenshot("blend_space_inspector_collapsed")
            .openScreen("Blend space preview") { context ->
                BlendSpacePreviewScreen("gallery", context.requirePlayer().id)
            }
            .awaitScreen(BlendSpacePreviewScreen::class.java)
            .frames(2)
            .step("orbit the real preview") { context ->
                val preview = context.mc().screen as BlendSpacePreviewScreen
                previewYaw = preview.cameraYaw
                // Starts the orbit at the centre of the GUI-scaled window, which keeps the point
                // independent of the actual pixel size.
                val x = context.mc().window.guiScaledWidth / 2.0f
                val y = context.mc().window.guiScaledHeight / 2.0f
                context.input().mouseDown(x, y, 0)
                // Drags 60 pixels right and 12 down, then releases; any change in `cameraYaw`
                // counts as a successful orbit.
                context.input().dragTo(x + 60.0f, y + 12.0f, 0)
                context.input().mouseUp(x + 60.0f, y + 12.0f, 0)
                check(preview.cameraYaw != previewYaw)
            }
            .frames(2)
            .screenshot("blend_space_preview_orbit")
            .step("close the real preview") { context ->
                val preview = context.mc().screen as BlendSpacePreviewScreen
                // 256 is the Escape key code
                check(preview.keyPressed(256, 0, 0))
            }
            .frames(3)
            .check("preview closed") { context ->
                context.mc().screen !is BlendSpacePreviewScreen
            }
            .screenshot("blend_space_preview_close")
    }

    /**
     * Builds a graph with states `idle` and `run`, entry set to `idle`, and an empty transitions
     * array, matching the ids the editor steps look up.
     */
    private fun stateMachineFixture(): JsonObject {
        val graph = JsonObject()
        graph.addProperty("id", "gallery_machine")
        graph.addProperty("entry_state_id", "idle")
        graph.add("states", JsonArray().apply {
            // `idle` supplies the output port that the transition drag starts from.
            add(AnimationStateMachineAuthoring.newState("idle", "Idle", 120, 120))
            // `run` is the node the scenario selects and the target the transition drag releases
            // on.
            add(AnimationStateMachineAuthoring.newState("run", "Run", 420, 120))
        })
        graph.add("transitions", JsonArray())
        return graph
    }

    /**
     * Builds one 2D blend space with id `gallery`, the same id the preview screen is opened with.
     */
    private fun blendSpaceFixture(): JsonObject {
        return JsonObject().apply {
            add("blend_spaces", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("id", "gallery")
                    addProperty("type", "2d")
                    add("axis_x", axis("Horizontal"))
                    add("axis_y", axis("Forward"))
                    // Both smoothing times are zero.
                    addProperty("input_smooth_time", 0.0f)
                    addProperty("weight_smooth_time", 0.0f)
                    add("samples", JsonArray().apply {
                        // Only one sample exists, at index 0 and position (0, 0), and it is the
                        // one the sample drag reads and moves.
                        add(JsonObject().apply {
                            addProperty("sample_index", 0)
                            addProperty("x", 0.0f)
                            addProperty("y", 0.0f)
                            addProperty("animation", "idle")
                        })
                    })
                })
            })
        }
    }

    /**
     * Every axis built here spans -1.0 to 1.0 with 4 grid divisions and no input wrapping, and
     * only the name differs between X and Y.
     */
    private fun axis(name: String): JsonObject = JsonObject().apply {
        addProperty("name", name)
        addProperty("min", -1.0f)
        addProperty("max", 1.0f)
        addProperty("grid_divisions", 4)
        addProperty("wrap_input", false)
    }
}
