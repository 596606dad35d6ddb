package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import org.lwjgl.glfw.GLFW

@OnlyIn(Dist.CLIENT)
object DebugOverlayKeyHandler {

    private var f3Pressed = false

    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        // F3 state tracking: detect F3 press/release to enable F3+key combos
        if (event.key == GLFW.GLFW_KEY_F3) {
            // Tracked before the screen check so a release while a screen is open still clears the
            // flag; a repeat action keeps it set.
            f3Pressed = event.action != GLFW.GLFW_RELEASE
        }

        val mc = Minecraft.getInstance()
        // Shortcuts are ignored while any screen is open so typing is not intercepted.
        if (mc.screen != null) return

        // F3+D toggles debug overlay
        if (f3Pressed && event.key == GLFW.GLFW_KEY_D && event.action == GLFW.GLFW_PRESS) {
            DebugBridge.toggleOverlay()
        }

        // F4 toggles IK trajectory prediction
        if (event.key == GLFW.GLFW_KEY_F4 && event.action == GLFW.GLFW_PRESS) {
            DebugBridge.togglePredictIkTrajectory()
        }

        // F6 toggles debug gizmo
        if (event.key == GLFW.GLFW_KEY_F6 && event.action == GLFW.GLFW_PRESS) {
            DebugGizmoSystem.toggle()
        }
    }
}
