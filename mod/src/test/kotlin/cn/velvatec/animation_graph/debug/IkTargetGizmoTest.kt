package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.debug.gizmo.IkTargetGizmo
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IkTargetGizmoTest {
    /** Dragging sideways over several mouse moves keeps the target at the depth it was grabbed at. */
    @Test
    fun draggingAcrossSeveralMovesKeepsTheTargetsDepth() {
        val gizmo = IkTargetGizmo("ik_target", Vec3(0.0, 0.0, 5.0), "ik")
        val camera = Vec3.ZERO
        val forward = Vec3(0.0, 0.0, 1.0)
        // The pick ray hits the front of the marker's pick sphere, a little nearer than its centre.
        gizmo.onDragStart(Vec3(0.0, 0.0, 4.88), camera, forward)
        (1..5).forEach { step ->
            gizmo.onDragUpdate(camera, Vec3(0.02 * step, 0.0, 1.0).normalize(), shiftHeld = false, ctrlHeld = false)
        }
        assertEquals(5.0, gizmo.position.z, 1e-6)
        assertEquals(0.1 * 4.88, gizmo.position.x, 1e-6)
    }
}
