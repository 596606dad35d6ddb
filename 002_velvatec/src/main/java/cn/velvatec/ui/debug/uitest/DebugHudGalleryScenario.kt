/*
 * A dev-only UI regression scenario that checks the debug overlay, the gizmo HUD toggle and the
 * blend-space preview camera, taking a screenshot after most steps. define() registers a teardown
 * first and then queues the steps in order. The steps share local variables through their
 * closures: saved overlay state, the replay snapshot, gizmo ownership, the old camera type and the
 * original graph id. Later steps and the teardown therefore depend on earlier steps having set
 * these values. Input is simulated either by posting NeoForge input events directly or through the
 * scenario's input helper. Three private helpers fetch the player's client graph controller, probe
 * the detached camera distance, and build a fixed FrameDebugData fixture.
 */
package cn.velvatec.ui.debug.uitest

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.debug.EvaluatePhaseData
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.debug.GraphContextSnapshot
import cn.velvatec.animation_graph.debug.NodeStateData
import cn.velvatec.animation_graph.debug.PerformanceData
import cn.velvatec.animation_graph.debug.PreviewStateRegistry
import cn.velvatec.animation_graph.debug.StateMachineSnapshot
import cn.velvatec.animation_graph.debug.TransitionSnapshot
import cn.velvatec.animation_graph.debug.UpdatePhaseData
import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.integration.ClientGraphAnimationController
import cn.velvatec.ui.debug.BlendSpacePreviewScreen
import cn.velvatec.ui.debug.EditorCameraController
import cn.velvatec.ui.render.blitTransparent

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.util.function.Consumer

import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.common.NeoForge

import org.lwjgl.glfw.GLFW

/**
 * UI regression scenario for the spark debug HUD, the gizmo HUD toggle and the
 * blend-space preview camera.
 */
@LDLRegisterClient(
    name = "debug_hud_gallery",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class DebugHudGalleryScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The world is required because later steps read the player, its animation controller and
        // the main camera. The timeout is 120 seconds for the whole scenario.
        options
            .tags("spark", "debug")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // These locals keep their defaults until the step that sets them runs. This lets the
        // teardown tell which restorations are actually needed when an early step fails.
        var wasVisible = false
        var oldSnapshot: FrameDebugData? = null
        var capturedState = false
        var replay: FrameDebugData? = null
        var ownsGizmo = false
        var oldCameraType: CameraType? = null
        var originalGraphId: ResourceLocation? = null
        // Keeps re-supplying the replay snapshot from the GUI render event.
        val supplyReplay = Consumer<RenderGuiEvent.Pre> { replay?.let(DebugBridge::setSeekedSnapshot) }

        // Restores the HUD, gizmo and camera state even when a step fails.
        s.teardown("restore HUD state even after a failed step") { context ->
            if (context.mc().screen is BlendSpacePreviewScreen) {
                // Only a leftover preview screen is closed here; any other open screen is left as
                // it is.
                context.mc().setScreen(null)
            }
            // ownsGizmo is set only after the enable step confirmed the gizmo was off. The
            // teardown therefore never disables a gizmo that was already on before the scenario.
            if (ownsGizmo && DebugGizmoSystem.enabled) DebugGizmoSystem.disable()
            oldCameraType?.let { context.mc().options.setCameraType(it) }
            // This runs unconditionally, even if the hide step already removed the listener.
            // Clearing replay as well makes the listener a no-op if it is somehow still
            // registered.
            NeoForge.EVENT_BUS.unregister(supplyReplay)
            replay = null
            if (capturedState) {
                // Hiding first and then applying the saved flag always ends in the saved state,
                // whatever the current state is. The check below confirms it.
                DebugBridge.setOverlayVisible(false)
                DebugBridge.setOverlayVisible(wasVisible)
                // If there was no snapshot before the scenario, nothing is set back here.
                oldSnapshot?.let(DebugBridge::setSeekedSnapshot)
                check(DebugBridge.overlayVisible == wasVisible)
            }
        }

        // The fixture draws a solid background and then both blitTransparent overloads side by
        // side, 80 px apart, so one screenshot covers both.
        s.openScreen("transparent GUI texture fixture") {
            object : Screen(Component.literal("GUI texture fixture")) {
                override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
                    g.fill(0, 0, width, height, 0xFF203040.toInt())
                    val texture = ResourceLocation.withDefaultNamespace(
                        "textures/block/stone.png"
                    )
                    g.blitTransparent(texture, 40f, 40f, 1f, 1f, 64f, 64f, 0xFFFFFFFF.toInt())
                    g.blitTransparent(texture, 120f, 40f, 0f, 1f, 0f, 1f, 64f, 64f, 0x80FFFFFF.toInt())
                }
            }
        }.frames(3).screenshot("debug_gui_transparent_texture")

        // The prior overlay state is saved before anything changes. capturedState is set only
        // afterwards, so the teardown restores real saved values and never defaults.
        s.step("show replay HUD through the registered render event") { context ->
            wasVisible = DebugBridge.overlayVisible
            oldSnapshot = DebugBridge.currentSnapshot
            capturedState = true
            // Closing the screen lets the HUD draw over the in-world view.
            context.mc().setScreen(null)
            // The overlay starts hidden, so the check after the key presses proves that F3+D is
            // what turned it on.
            DebugBridge.setOverlayVisible(false)
            // Press F3+D through the input event path; the finally block
            // releases both keys again.
            try {
                // The action argument follows GLFW, where 1 is press and 0 is release. The keys go
                // down in the order F3 then D and come up in the reverse order.
                NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_F3, 0, 1, 0))
                NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_D, 0, 1, 0))
                check(DebugBridge.overlayVisible)
            } finally {
                NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_D, 0, 0, 0))
                NeoForge.EVENT_BUS.post(InputEvent.Key(GLFW.GLFW_KEY_F3, 0, 0, 0))
            }
            // Using the current time keeps the snapshot fresh, so the isSnapshotExpired check
            // below is expected to be false.
            replay = snapshot(System.currentTimeMillis())
            // The listener reads the replay variable each time it fires. Replacing replay in a
            // later step therefore changes what gets re-supplied, with no need to re-register.
            NeoForge.EVENT_BUS.addListener(supplyReplay)
            DebugBridge.setSeekedSnapshot(checkNotNull(replay))
            check(DebugBridge.overlayVisible && !DebugBridge.isSnapshotExpired())
        }.frames(3).screenshot("debug_hud_replay")

        s.step("show expired data state") {
            // A timestamp of 0 is far in the past, so this snapshot counts as expired. The
            // registered listener keeps supplying this one from now on.
            replay = snapshot(0L)
            DebugBridge.setSeekedSnapshot(checkNotNull(replay))
            check(DebugBridge.isSnapshotExpired())
        }.frames(3).screenshot("debug_hud_expired")

        s.step("hide HUD") {
            DebugBridge.setOverlayVisible(false)
            // Removing the listener and clearing replay stops the render event from re-seeking a
            // snapshot once the HUD is hidden.
            NeoForge.EVENT_BUS.unregister(supplyReplay)
            replay = null
            check(!DebugBridge.overlayVisible)
        }.frames(3).screenshot("debug_hud_hidden")

        // These values are recorded before the gizmo is enabled and before any preview swaps the
        // graph. The teardown uses oldCameraType, and the sync checks in later steps use
        // originalGraphId.
        s.step("enable gizmo before preview") { context ->
            check(!DebugGizmoSystem.enabled)
            oldCameraType = context.mc().options.cameraType
            val instance = checkNotNull(clientController().graphInstance)
            originalGraphId = instance.definition.id
            ownsGizmo = true
            DebugGizmoSystem.enable()
            // Enabling the gizmo must leave the mouse ungrabbed, and the gizmo's own camera
            // distance must win over the 37 default passed in by the probe.
            check(!context.mc().mouseHandler.isMouseGrabbed)
            assertCameraDistance(DebugGizmoSystem.cameraDistance)
        }

        s.step("HUD left press toggles gizmos once through the registered listener") { context ->
            check(!DebugGizmoSystem.gizmosVisible)
            // The point 54 px from the right edge and 17 px down, in GUI-scaled coordinates, is
            // the toggle spot that all the HUD-press steps reuse.
            context.input().placeCursor(context.mc().window.guiScaledWidth - 54f, 17f)
            // This is button 0 with action 1, a left press. The HUD listener must cancel it and
            // toggle gizmos on, and the following release must not toggle them a second time.
            val press = InputEvent.MouseButton.Pre(0, 1, 0)
            NeoForge.EVENT_BUS.post(press)
            check(press.isCanceled && DebugGizmoSystem.gizmosVisible)
            NeoForge.EVENT_BUS.post(InputEvent.MouseButton.Pre(0, 0, 0))
            check(DebugGizmoSystem.gizmosVisible)
        }.frames(2).screenshot("debug_gizmo_hud_on")

        // A second press and release at the toggle spot turns gizmos back off. A click at (10,
        // 80), away from the toggle, must leave them off.
        s.step("HUD second press hides gizmos and outside clicks preserve visibility") { context ->
            context.input().placeCursor(context.mc().window.guiScaledWidth - 54f, 17f)
            NeoForge.EVENT_BUS.post(InputEvent.MouseButton.Pre(0, 1, 0))
            NeoForge.EVENT_BUS.post(InputEvent.MouseButton.Pre(0, 0, 0))
            check(!DebugGizmoSystem.gizmosVisible)
            context.input().placeCursor(10f, 80f)
            NeoForge.EVENT_BUS.post(InputEvent.MouseButton.Pre(0, 1, 0))
            NeoForge.EVENT_BUS.post(InputEvent.MouseButton.Pre(0, 0, 0))
            check(!DebugGizmoSystem.gizmosVisible)
        }.frames(2).screenshot("debug_gizmo_hud_off")

        s.openScreen("preview camera interface") { context ->
            BlendSpacePreviewScreen("default_run", context.requirePlayer().id)
        }.frames(3)

        s.step("drag preview camera") { context ->
            val preview = context.mc().screen as BlendSpacePreviewScreen
            val yaw = preview.cameraYaw
            // While the preview is open, a press on the gizmo HUD toggle spot must not reach it.
            context.input().placeCursor(context.mc().window.guiScaledWidth - 54f, 17f)
            val hiddenHudPress = InputEvent.MouseButton.Pre(0, 1, 0)
            NeoForge.EVENT_BUS.post(hiddenHudPress)
            check(!hiddenHudPress.isCanceled && !DebugGizmoSystem.gizmosVisible)
            // The failure message reports the session and registry flags separately, so a failure
            // shows which of the two is out of sync.
            check(EditorCameraController.isEditorCameraActive())
            check(DebugBridge.isPreviewGraphActive(context.requirePlayer().id, "default_run")) {
                "Preview inactive: session=" +
                    DebugBridge.isPreviewingBlendSpace(context.requirePlayer().id, "default_run") +
                    ", registry=" + PreviewStateRegistry.isPreviewActive(context.requirePlayer().id)
            }

            val controller = clientController()
            val sync = "ui_preview_sync_probe"
            val previewGraphId = checkNotNull(controller.graphInstance).definition.id
            // A sync for the source graph must not replace the active preview graph.
            controller.handleAnimGraphSync(checkNotNull(originalGraphId), mapOf(sync to 0.25f))
            check(controller.graphInstance?.definition?.id == previewGraphId)
            check(controller.getGraphParameter(sync) == null)
            controller.handleAnimGraphSync(previewGraphId, mapOf(sync to 0.75f))
            check(controller.getGraphParameter(sync) == 0.75f)

            // A left-button drag of 40 px right and 20 px down must change the yaw.
            context.input().mouseDown(160f, 120f, 0)
            context.input().dragTo(200f, 140f, 0)
            context.input().mouseUp(200f, 140f, 0)
            check(preview.cameraYaw != yaw)
        }

        s.step("zoom preview camera") { context ->
            val preview = context.mc().screen as BlendSpacePreviewScreen
            val distance = preview.cameraDistance
            // A scroll of +1.0 must reduce the distance, that is, zoom in.
            context.input().scroll(200f, 140f, 1.0)
            check(preview.cameraDistance < distance)
        }.frames(2).screenshot("debug_preview_camera")

        // The gizmo is still enabled, so the editor camera stays on and the distance must now come
        // from the gizmo.
        s.closeScreen().step("closing preview preserves gizmo camera") { context ->
            check(EditorCameraController.isEditorCameraActive())
            check(!DebugBridge.isPreviewGraphActive(context.requirePlayer().id, "default_run"))
            check(!DebugBridge.isPreviewingBlendSpace(context.requirePlayer().id, "default_run"))
            check(!PreviewStateRegistry.isPreviewActive(context.requirePlayer().id))
            assertCameraDistance(DebugGizmoSystem.cameraDistance)
        }.screenshot("debug_gizmo_after_preview_close")

        s.openScreen("reopen preview while gizmo active") { context ->
            BlendSpacePreviewScreen("default_run", context.requirePlayer().id)
        }.frames(2)

        s.step("disabling gizmo preserves preview camera") { context ->
            DebugGizmoSystem.disable()
            val preview = context.mc().screen as BlendSpacePreviewScreen
            check(EditorCameraController.isEditorCameraActive())
            assertCameraDistance(preview.cameraDistance)
        }.screenshot("debug_preview_after_gizmo_disable")

        s.closeScreen().step("both camera modes closed") { context ->
            check(!EditorCameraController.isEditorCameraActive())
            check(!PreviewStateRegistry.isPreviewActive(context.requirePlayer().id))

            val controller = clientController()
            val sync = "ui_preview_sync_probe"
            // With no preview active, a sync to the original graph now applies. The probe
            // parameter is cleared afterwards so it does not stay on the player's controller.
            controller.handleAnimGraphSync(checkNotNull(originalGraphId), mapOf(sync to 1f))
            check(controller.graphInstance?.definition?.id == originalGraphId)
            check(controller.getGraphParameter(sync) == 1f)
            controller.clearGraphParameter(sync)
            // 37 is the distance the probe passes in, so this checks that no camera mode changes
            // it any more.
            assertCameraDistance(37f)
        }
    }

    /**
     * checkNotNull throws IllegalStateException when there is no player. The casts throw
     * ClassCastException if the player or its controller is not of the expected type.
     */
    private fun clientController(): ClientGraphAnimationController {
        val player = checkNotNull(Minecraft.getInstance().player)
        return (player as AnimationAnimatable<*>).animController.graphAnimationController
            as ClientGraphAnimationController
    }

    /**
     * The event is posted with 37 as its last argument and its distance is read back after the
     * listeners run, so expected is whatever value the active camera mode leaves.
     */
    private fun assertCameraDistance(expected: Float) {
        val event = CalculateDetachedCameraDistanceEvent(
            Minecraft.getInstance().gameRenderer.mainCamera,
            false,
            1f,
            37f,
        )
        NeoForge.EVENT_BUS.post(event)
        check(event.getDistance() == expected) {
            "Expected camera distance $expected, got ${event.getDistance()}"
        }
    }

    /**
     * Only the timestamp varies between calls, and it decides whether the snapshot counts as fresh
     * or expired. The update-phase data reuses the node's id and weight so the lists agree with
     * the single fixture node.
     */
    private fun snapshot(timestamp: Long): FrameDebugData {
        val node = NodeStateData(
            nodeId = "fixture-state",
            nodeType = "SOURCE",
            stateMachineSnapshot = StateMachineSnapshot(
                "idle",
                mapOf("idle" to 0.75f, "walk" to 0.25f),
                listOf(TransitionSnapshot("idle", "walk", 0.25f, "fixture")),
                1f,
            ),
            poseRootPruned = true,
            weight = 0.75f,
        )
        return FrameDebugData(
            1L,
            timestamp,
            "ui-fixture",
            -1,
            GraphContextSnapshot(),
            UpdatePhaseData(
                listOf(node.nodeId),
                mapOf(node.nodeId to node.weight),
                mapOf(node.nodeId to node),
                1_000,
            ),
            EvaluatePhaseData(
                emptyList(),
                emptyMap(),
                null,
                null,
                2_000,
                GraphParallelismMode.FORCE_SERIAL,
            ),
            PerformanceData(1_000, 2_000, 3_000, 1, 1),
        )
    }
}
