/*
 * Extends ModelOriginCube with the routine that writes its polygons into a vertex consumer.
 * renderVertices rotates the matrix about the cube's pivot. For each textured polygon it
 * transforms the normal and corrects it through fixFlatCubeNormal. Each vertex is then emitted
 * either camera-relative or, during a shadow pass, through the shadow transform recorded in
 * ModelShadowRenderContext.
 */
package cn.velvatec.model.renderer.geometry

import cn.velvatec.model.origin.ModelOriginCube
import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext

import com.mojang.blaze3d.vertex.VertexConsumer

import net.minecraft.client.Minecraft

import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * 默认渲染入口：MC 实际渲染路径。阴影通道中由 [ModelShadowRenderContext] 重写顶点坐标，
 * GUI 模式（gui）或非阴影通道走默认流程。
 */
fun ModelOriginCube.renderVertices(
    matrix: Matrix4f,
    normalMatrix: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    gui: Boolean = false
) {
    // Moving to the pivot, rotating and moving back turns the cube about its pivot instead of the
    // origin. The caller's matrix is changed in place and keeps this rotation afterwards.
    matrix.translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
    matrix.rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
    matrix.translate(-pivot.x.toFloat(), -pivot.y.toFloat(), -pivot.z.toFloat())

    // GUI 渲染时不需要相机偏移
    val camera = if (gui) null else Minecraft.getInstance().gameRenderer.getMainCamera().position
    val pos = Vector3f()
    val shadowPos = Vector3f()
    val newData = Vector3f()

    for (polygon in polygonSet) {
        // Polygons whose four UV bounds are all zero are skipped.
        if (polygon.u1 == 0.0f && polygon.u2 == 0.0f && polygon.v1 == 0.0f && polygon.v2 == 0.0f) continue
        normalMatrix.transform(polygon.getNormal(), newData)
        fixFlatCubeNormal(newData)
        polygon.vertexes.forEach { vertexes ->
            matrix.transformPosition(vertexes.x, vertexes.y, vertexes.z, pos)
            // 阴影通道：使用阴影模型视图变换后的坐标，不再减去相机位置；否则用原 pos。
            val shadowTransform = !gui && ModelShadowRenderContext.transformShadowPosition(pos, shadowPos)
            // GUI rendering never takes the shadow path. Shadow positions are already in shadow
            // view space, so the camera is not subtracted from them. In GUI mode camera is null,
            // so nothing is subtracted.
            val finalPos = if (shadowTransform) shadowPos else pos
            val cam = if (shadowTransform) null else camera
            buffer.addVertex(
                finalPos.x - (cam?.x?.toFloat() ?: 0f),
                finalPos.y - (cam?.y?.toFloat() ?: 0f),
                finalPos.z - (cam?.z?.toFloat() ?: 0f),
                color, vertexes.u, vertexes.v,
                packedOverlay, packedLight,
                newData.x, newData.y, newData.z
            )
        }
    }
}

/**
 * This applies when the cube has zero extent on an axis: a negative normal on either of the other
 * axes becomes +Y. For example, size.y == 0 turns (-1,0,0) into (0,1,0), and the later checks then
 * find nothing negative.
 */
private fun ModelOriginCube.fixFlatCubeNormal(normal: Vector3f) {
    if (normal.x < 0.0f && (this.size.y == 0.0 || this.size.z == 0.0)) {
        normal.set(0.0f, 1.0f, 0.0f)
    }
    if (normal.y < 0.0f && (this.size.x == 0.0 || this.size.z == 0.0)) {
        normal.set(0.0f, 1.0f, 0.0f)
    }
    if (normal.z < 0.0f && (this.size.x == 0.0 || this.size.y == 0.0)) {
        normal.set(0.0f, 1.0f, 0.0f)
    }
}
