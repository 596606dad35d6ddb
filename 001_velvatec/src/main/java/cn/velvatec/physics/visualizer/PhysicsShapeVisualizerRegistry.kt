/*
 * Supplies the debug drawing for collision shapes. Whatever shape is passed, getVisualizer returns
 * the same visualizer. That visualizer takes the box the shape reports in its own frame and pushes
 * its corners through the camera-relative pose matrix multiplied by the body's transform, so the
 * box appears where the body sits in the world. Each edge is emitted as a two-vertex white line.
 */
package cn.velvatec.physics.visualizer

import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bounding.BoundingBox
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import net.minecraft.client.renderer.RenderType
import org.joml.Matrix4f

/**
 * The debug visualizer for a collision shape: every shape is drawn as the wireframe of its local
 * bounding box.
 */
object PhysicsShapeVisualizerRegistry {
    /**
     * Identity translation and rotation give the box in the shape's local frame. World placement
     * comes only from the transform.
     */
    private val BOUNDING_BOX = PhysicsShapeVisualizer { _, _, transform, shape, _, camPos, poseStack, bufferSource, _ ->
        val box = shape.boundingBox(Vector3f(), Quaternion(), BoundingBox())
        val min = box.getMin(null)
        val max = box.getMax(null)
        // The pose is copied so that translate and mul leave the PoseStack's own matrix unchanged.
        // Subtracting camPos makes coordinates camera-relative, and transform then maps shape
        // space into that frame.
        val matrix = Matrix4f(poseStack.last().pose())
            .translate(-camPos.x.toFloat(), -camPos.y.toFloat(), -camPos.z.toFloat())
            .mul(transform)
        val consumer = bufferSource.getBuffer(RenderType.lines())
        val xs = floatArrayOf(min.x, max.x)
        val ys = floatArrayOf(min.y, max.y)
        val zs = floatArrayOf(min.z, max.z)
        // The twelve edges: four along each axis.
        for (a in 0..1) for (b in 0..1) {
            // Each call fixes two axes at the min or max chosen by a and b, and spans the third
            // axis from min to max.
            line(consumer, matrix, xs[0], ys[a], zs[b], xs[1], ys[a], zs[b])
            line(consumer, matrix, xs[a], ys[0], zs[b], xs[a], ys[1], zs[b])
            line(consumer, matrix, xs[a], ys[b], zs[0], xs[a], ys[b], zs[1])
        }
    }

    /**
     * The shape is ignored and the result is never null, despite the nullable return type.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getVisualizer(shape: CollisionShape): PhysicsShapeVisualizer? = BOUNDING_BOX

    private fun line(
        consumer: com.mojang.blaze3d.vertex.VertexConsumer,
        matrix: Matrix4f,
        x0: Float, y0: Float, z0: Float,
        x1: Float, y1: Float, z1: Float,
    ) {
        val nx = x1 - x0
        val ny = y1 - y0
        val nz = z1 - z0
        // The segment direction, normalized, is written as each vertex's normal. For example,
        // (0,0,0) to (0,3,4) has length 5 and normal (0,0.6,0.8). A zero-length edge of a flat box
        // divides by 1, not 0.
        val length = kotlin.math.sqrt(nx * nx + ny * ny + nz * nz).takeIf { it > 0f } ?: 1f
        consumer.addVertex(matrix, x0, y0, z0).setColor(255, 255, 255, 255).setNormal(nx / length, ny / length, nz / length)
        consumer.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setNormal(nx / length, ny / length, nz / length)
    }
}
