/*
 * Overrides camera angles and detached-camera distance from one of two sources. An open
 * IEditorCameraScreen that reports itself active takes priority; otherwise DebugGizmoSystem's
 * camera applies while gizmos are enabled. With neither source, events are left untouched.
 */
package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.gizmo.DebugGizmoSystem
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.ViewportEvent

object EditorCameraController {

    fun isEditorCameraActive(): Boolean {
        val screen = Minecraft.getInstance().screen
        // True in exactly the two cases where the event handlers below apply overrides, so callers
        // can tell when the camera is being driven.
        return (screen is IEditorCameraScreen && screen.isEditorCameraActive()) || DebugGizmoSystem.enabled
    }

    @SubscribeEvent
    fun onComputeCameraAngles(event: ViewportEvent.ComputeCameraAngles) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen

        if (screen is IEditorCameraScreen && screen.isEditorCameraActive()) {
            event.yaw = screen.cameraYaw
            event.pitch = screen.cameraPitch
        } else if (DebugGizmoSystem.enabled) {
            event.yaw = DebugGizmoSystem.cameraYaw
            event.pitch = DebugGizmoSystem.cameraPitch
        }
    }

    @SubscribeEvent
    fun onCalculateCameraDistance(event: CalculateDetachedCameraDistanceEvent) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen

        if (screen is IEditorCameraScreen && screen.isEditorCameraActive()) {
            event.distance = screen.cameraDistance
        } else if (DebugGizmoSystem.enabled) {
            event.distance = DebugGizmoSystem.cameraDistance
        }
    }
}
