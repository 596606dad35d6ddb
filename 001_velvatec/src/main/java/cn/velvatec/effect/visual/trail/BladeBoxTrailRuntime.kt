package cn.velvatec.effect.visual.trail

import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.texture.OverlayTexture
import org.joml.Vector3f

/**
 * Corner order 0,1 sit at the start edge (v = 0) and 2,3 at the end edge (v = 1), matching the
 * start/end colour split below.
 */
private val QUAD_UVS = listOf(
    0.0f to 0.0f,
    1.0f to 0.0f,
    1.0f to 1.0f,
    0.0f to 1.0f
)

/**
 * Squared-length floor for the face normal; anything at or below it is treated as a collapsed
 * quad.
 */
private const val DIRECTION_EPSILON = 1.0e-8f

fun renderBoxTrailMesh(mesh: BoxTrailMesh, camPos: Vector3f, buffer: VertexConsumer, partialTicks: Float) {
    // Camera-relative positions: a corner at (10, 5, 3) with the camera at (8, 5, 0) is emitted at
    // (2, 0, 3). This transform never rejects a vertex.
    renderBoxTrailMeshTransformed(mesh, buffer, partialTicks) { src, dest ->
        dest.set(src).sub(camPos)
        true
    }
}

fun renderBoxTrailMeshInShadow(mesh: BoxTrailMesh, buffer: VertexConsumer, partialTicks: Float) {
    // The shadow transform may return false for a corner, which drops the whole quad.
    renderBoxTrailMeshTransformed(mesh, buffer, partialTicks, ModelShadowRenderContext::transformShadowPosition)
}

private fun renderBoxTrailMeshTransformed(
    mesh: BoxTrailMesh,
    buffer: VertexConsumer,
    partialTicks: Float,
    transform: (Vector3f, Vector3f) -> Boolean
) {
    for (quad in boxTrailSurfaceQuads(mesh.renderPoints())) {
        val vertices = quad.vertices
        val edgeA = Vector3f(vertices[1]).sub(vertices[0])
        val edgeB = Vector3f(vertices[3]).sub(vertices[0])
        val normal = edgeA.cross(edgeB)
        // Degenerate or NaN-producing quads are skipped before normalize, which would otherwise
        // divide by zero or spread NaN into the normal.
        if (!normal.lengthSquared().isFinite() || normal.lengthSquared() <= DIRECTION_EPSILON) continue
        normal.normalize()
        val startColor = quad.startPoint.getColor(partialTicks)
        val endColor = quad.endPoint.getColor(partialTicks)
        // A corner is kept only when the transform reports success.
        val renderedVertices = vertices.mapNotNull { vertex ->
            val transformed = Vector3f()
            transformed.takeIf { transform(vertex, transformed) }
        }
        // Skip the quad if any of its corners could not be transformed
        if (renderedVertices.size != vertices.size) continue
        renderedVertices.forEachIndexed { index, vertex ->
            val color = if (index < 2) startColor else endColor
            val uv = QUAD_UVS[index]
            buffer.addVertex(vertex.x, vertex.y, vertex.z)
                .setColor(color.red, color.green, color.blue, color.alpha)
                .setUv(uv.first, uv.second)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal.x, normal.y, normal.z)
        }
    }
}
