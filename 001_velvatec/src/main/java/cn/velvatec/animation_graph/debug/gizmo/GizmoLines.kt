package cn.velvatec.animation_graph.debug.gizmo

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.world.phys.Vec3

/** Draws one line segment of the debug gizmos, given in camera-relative coordinates, in an ARGB colour. */
internal fun drawGizmoLine(poseStack: PoseStack, buffer: VertexConsumer, from: Vec3, to: Vec3, argb: Int) {
    val pose = poseStack.last()
    val d = to.subtract(from)
    // A zero-length segment divides by 1 instead, so its normal is zero rather than NaN.
    val length = d.length().takeIf { it > 1.0e-6 } ?: 1.0
    // Both vertices take the segment's unit direction as their normal.
    val nx = (d.x / length).toFloat()
    val ny = (d.y / length).toFloat()
    val nz = (d.z / length).toFloat()
    buffer.addVertex(pose, from.x.toFloat(), from.y.toFloat(), from.z.toFloat()).setColor(argb).setNormal(pose, nx, ny, nz)
    buffer.addVertex(pose, to.x.toFloat(), to.y.toFloat(), to.z.toFloat()).setColor(argb).setNormal(pose, nx, ny, nz)
}

/** Distance along the ray (unit direction) to a sphere, or null when the ray misses it. */
internal fun raySphereDistance(rayOrigin: Vec3, rayDirection: Vec3, center: Vec3, radius: Double): Double? {
    val toCenter = center.subtract(rayOrigin)
    // rayDirection must be unit length, or along and the returned distance are scaled wrongly.
    val along = toCenter.dot(rayDirection)
    val closestSqr = toCenter.lengthSqr() - along * along
    val radiusSqr = radius * radius
    // closestSqr is the squared distance from the centre to the ray's line. A tangent ray counts
    // as a hit.
    if (closestSqr > radiusSqr) return null
    val half = Math.sqrt(radiusSqr - closestSqr)
    val near = along - half
    val far = along + half
    return when {
        // Inside the sphere, near is negative and far is returned. A sphere wholly behind the
        // origin gives null.
        near >= 0.0 -> near
        far >= 0.0 -> far
        else -> null
    }
}
