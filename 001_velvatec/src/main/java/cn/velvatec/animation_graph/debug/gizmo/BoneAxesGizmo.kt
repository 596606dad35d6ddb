package cn.velvatec.animation_graph.debug.gizmo

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Shows the local axes of the selected bone [boneName] at its world position: X red, Y green,
 * Z blue, turned by the bone's world [rotation]. It is display only and cannot be dragged.
 */
@OnlyIn(Dist.CLIENT)
class BoneAxesGizmo(
    override val id: String,
    override var position: Vec3,
    val boneName: String,
) : Gizmo {
    companion object {
        private const val AXIS_LENGTH = 0.25
        private const val PICK_RADIUS = 0.08
    }

    /**
     * World rotation of the bone. Identity draws the world axes.
     */
    var rotation: Quaternionf = Quaternionf()

    override var visible: Boolean = true
    override var hovered: Boolean = false
    override var dragging: Boolean = false
    override var onValueChanged: ((Vec3) -> Unit)? = null

    override fun render(
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        cameraPos: Vec3,
        partialTick: Float,
        occluded: Boolean,
    ) {
        if (!visible) return
        val buffer = bufferSource.getBuffer(RenderType.lines())
        // Vertices are sent relative to the camera, as drawGizmoLine expects.
        val origin = position.subtract(cameraPos)
        // Occluded axes are drawn at alpha 0x60 out of 0xFF, about 38% opacity.
        val alpha = if (occluded) 0x60 else 0xFF
        // The ARGB colour puts alpha in the top byte.
        drawAxis(poseStack, buffer, origin, Vector3f(1f, 0f, 0f), (alpha shl 24) or 0xEF4444)
        drawAxis(poseStack, buffer, origin, Vector3f(0f, 1f, 0f), (alpha shl 24) or 0x22C55E)
        drawAxis(poseStack, buffer, origin, Vector3f(0f, 0f, 1f), (alpha shl 24) or 0x3B82F6)
    }

    private fun drawAxis(
        poseStack: PoseStack,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        origin: Vec3,
        axis: Vector3f,
        argb: Int,
    ) {
        // transform turns the vector in place. Each axis is a new vector, so none is turned twice.
        rotation.transform(axis)
        val end = origin.add(axis.x * AXIS_LENGTH, axis.y * AXIS_LENGTH, axis.z * AXIS_LENGTH)
        drawGizmoLine(poseStack, buffer, origin, end, argb)
    }

    /**
     * Picking tests a sphere of PICK_RADIUS around the bone position, not the axis lines. A hidden
     * gizmo is never hit.
     */
    override fun raycast(rayOrigin: Vec3, rayDirection: Vec3): Double? =
        if (visible) raySphereDistance(rayOrigin, rayDirection, position, PICK_RADIUS) else null

    /**
     * The drag callbacks are empty: position never changes here and onValueChanged is never called
     * by this class.
     */
    override fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3) {
    }

    override fun onDragUpdate(rayOrigin: Vec3, rayDirection: Vec3, shiftHeld: Boolean, ctrlHeld: Boolean) {
    }

    override fun onDragEnd(cancelled: Boolean) {
    }
}
