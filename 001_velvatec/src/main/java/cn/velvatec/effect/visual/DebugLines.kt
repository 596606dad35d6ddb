package cn.velvatec.effect.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.world.phys.Vec3

/** World-space line helpers shared by the debug renderers; colours are ARGB. */
internal object DebugLines {
    fun line(poseStack: PoseStack, buffer: VertexConsumer, from: Vec3, to: Vec3, color: Int) {
        val pose = poseStack.last()
        val d = to.subtract(from)
        val n = if (d.lengthSqr() > 1e-12) d.normalize() else Vec3(0.0, 1.0, 0.0)
        val a = color ushr 24 and 0xFF
        val r = color shr 16 and 0xFF
        val g = color shr 8 and 0xFF
        val b = color and 0xFF
        buffer.addVertex(pose, from.x.toFloat(), from.y.toFloat(), from.z.toFloat()).setColor(r, g, b, a)
            .setNormal(n.x.toFloat(), n.y.toFloat(), n.z.toFloat())
        buffer.addVertex(pose, to.x.toFloat(), to.y.toFloat(), to.z.toFloat()).setColor(r, g, b, a)
            .setNormal(n.x.toFloat(), n.y.toFloat(), n.z.toFloat())
    }

    fun cross(poseStack: PoseStack, buffer: VertexConsumer, at: Vec3, size: Double, color: Int) {
        line(poseStack, buffer, at.add(-size, 0.0, 0.0), at.add(size, 0.0, 0.0), color)
        line(poseStack, buffer, at.add(0.0, -size, 0.0), at.add(0.0, size, 0.0), color)
        line(poseStack, buffer, at.add(0.0, 0.0, -size), at.add(0.0, 0.0, size), color)
    }
}
