/*
 * A dev-only client UI scenario that feeds real gameplay input to check two things: the debug
 * gizmo side camera survives hiding the HUD with F1, and a click on the HUD spot toggles gizmos
 * only while the HUD is shown. Steps run in the order they are queued on the builder: prepare, F6,
 * F1, click, F1, click, with an assertion step after each action. The local variables are shared
 * between the prepare step and the teardown. Input helpers reach private members through
 * reflection and lift the RawInputGate block around each raw event.
 */
package cn.velvatec.ui.debug.uitest

import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.ui.debug.EditorCameraController
import com.lowdragmc.lowdraglib2.gui.ui.utils.RawInputGate
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.CameraType
import net.minecraft.client.MouseHandler

@LDLRegisterClient(
    name = "gizmo_hud_visibility",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class GizmoHudVisibilityScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(30_000)
    }

    override fun define(s: ScenarioBuilder) {
        // These hold the player's settings from before the scenario, and captured stays false
        // until the prepare step has read them. If that step's check fails, teardown then leaves
        // the options alone instead of overwriting them with these defaults.
        var oldHideGui = false
        var oldCamera = CameraType.FIRST_PERSON
        var captured = false
        // MouseHandler.onPress(window, button, action, mods) is private; it is called directly to simulate clicks.
        val mousePress = MouseHandler::class.java.getDeclaredMethod(
            "onPress",
            Long::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        // The field is static, so it is read with a null receiver. Its value is whatever currently
        // holds the raw input block, and it may be null.
        val gateOwner = RawInputGate::class.java.getDeclaredField("owner").apply { isAccessible = true }
        // Lifts the raw input block for the duration of the block so gameplay handlers receive the input.
        fun gameplayInput(block: () -> Unit) {
            // The owner is read once so the same owner is blocked again. The finally block
            // restores the block even when the simulated event throws.
            val owner = gateOwner.get(null); owner?.let(RawInputGate::unblock)
            try { block() } finally { owner?.let(RawInputGate::block) }
        }
        // Queues key down (action 1) and key up (action 0) as two separate steps. The down step
        // requires no open screen so the key reaches gameplay handlers.
        fun defineKey(code: Int) {
            s.step("gameplay key down $code") {
                check(it.mc().screen == null); gameplayInput { it.mc().keyboardHandler.keyPress(it.mc().window.window, code, 0, 1, 0) }
            }.step("gameplay key up $code") {
                gameplayInput { it.mc().keyboardHandler.keyPress(it.mc().window.window, code, 0, 0, 0) }
            }
        }
        fun defineClick() {
            s.step("press HUD location through MouseHandler") {
                // This spot is 54 scaled pixels from the right edge and 17 from the top. The fixed
                // offsets only line up because the prepare step requires GUI scale 4.
                it.input().placeCursor(it.mc().window.guiScaledWidth - 54f, 17f)
                // Button 0 with action 1 is a press; mods are 0.
                gameplayInput { mousePress.invoke(it.mc().mouseHandler, it.mc().window.window, 0, 1, 0) }
            }.step("release HUD location through MouseHandler") {
                gameplayInput { mousePress.invoke(it.mc().mouseHandler, it.mc().window.window, 0, 0, 0) }
            }
        }

        // Turns off the gizmo system if it was left on, then restores the captured HUD and camera
        // options.
        s.teardown("restore gameplay HUD") {
            if (captured) {
                if (DebugGizmoSystem.enabled) DebugGizmoSystem.disable()
                it.mc().options.hideGui = oldHideGui
                it.mc().options.setCameraType(oldCamera)
            }
        }
        s.step("prepare gameplay input") {
            // Gizmos must start disabled so that F6 turns them on rather than off.
            check(it.mc().options.guiScale().get() == 4 && !DebugGizmoSystem.enabled)
            // Closing any screen here lets the key-down check in defineKey pass.
            it.mc().setScreen(null); oldHideGui = it.mc().options.hideGui; oldCamera = it.mc().options.getCameraType(); captured = true
            it.mc().options.hideGui = false
        }
        // GLFW key codes: 295 is F6, 290 is F1.
        defineKey(295)
        s.step("F6 opens side camera") { check(DebugGizmoSystem.enabled && EditorCameraController.isEditorCameraActive()) }
            .screenshot("gizmo_hud_visible")
        defineKey(290)
        s.step("F1 hides HUD while retaining side camera") {
            // After F1, the gizmo system stays enabled but its gizmos are no longer visible.
            check(it.mc().options.hideGui && DebugGizmoSystem.enabled && !DebugGizmoSystem.gizmosVisible)
        }
        defineClick()
        // While the HUD is hidden, a click on its spot must not bring gizmos back or leave the
        // editor camera.
        s.step("hidden HUD location does not toggle gizmos") {
            check(!DebugGizmoSystem.gizmosVisible && EditorCameraController.isEditorCameraActive())
        }.screenshot("gizmo_hud_f1_hidden")
        defineKey(290)
        s.step("HUD restored") { check(!it.mc().options.hideGui) }
        defineClick()
        // Once F1 has restored the HUD, the same click must make gizmos visible again.
        s.step("restored HUD toggles again") { check(DebugGizmoSystem.gizmosVisible) }.screenshot("gizmo_hud_restored")
    }
}
