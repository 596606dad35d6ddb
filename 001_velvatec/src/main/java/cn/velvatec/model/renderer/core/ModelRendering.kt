/*
 * Draws the bones of a posed model into a vertex consumer, one cube at a time. The animatable
 * entry point prepares the frame cache and the world matrix, then renders every bone of the model
 * origin. Each bone starts from a fresh copy of the world matrix. Two scratch matrices are reused
 * across all bones and cubes so nothing is allocated per cube.
 */
package cn.velvatec.model.renderer.core

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.model.pose.ModelPose
import cn.velvatec.model.renderer.geometry.renderVertices
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.Entity
import org.joml.Matrix3f
import org.joml.Matrix4f

fun ModelOriginBone.render(
    modelPose: ModelPose,
    modelMatrix: Matrix4f,
    normalMatrix: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTick: Float,
    gui: Boolean = false,
) {
    // Each call makes its own scratch matrix, while whole-model rendering passes one shared matrix
    // instead.
    renderWithScratch(modelPose, modelMatrix, normalMatrix, buffer, packedLight, packedOverlay, color, partialTick, gui, Matrix4f())
}

/**
 * cubeMatrix 作为临时矩阵复用，每个方块渲染前都会重置为骨骼矩阵
 */
private fun ModelOriginBone.renderWithScratch(
    modelPose: ModelPose,
    modelMatrix: Matrix4f,
    normalMatrix: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTick: Float,
    gui: Boolean,
    cubeMatrix: Matrix4f,
) {
    applyTransformWithParents(modelPose, modelMatrix, partialTick)
    cubes.forEach { cube ->
        cubeMatrix.set(modelMatrix)
        cube.renderVertices(cubeMatrix, normalMatrix, buffer, packedLight, packedOverlay, color, gui)
    }
}

fun ModelOrigin.render(
    modelPose: ModelPose,
    modelMatrix: Matrix4f,
    normalMatrix: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTick: Float,
    gui: Boolean = false,
) {
    val boneMatrix = Matrix4f()
    val cubeMatrix = Matrix4f()
    bones.values.forEach { bone ->
        boneMatrix.set(modelMatrix)
        bone.renderWithScratch(modelPose, boneMatrix, normalMatrix, buffer, packedLight, packedOverlay, color, partialTick, gui, cubeMatrix)
    }
}

fun ModelOrigin.render(
    modelPose: ModelPose,
    modelMatrix: Matrix4f,
    normalMatrix: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTick: Float,
) {
    // Behaves like the gui overload with gui fixed to false.
    render(modelPose, modelMatrix, normalMatrix, buffer, packedLight, packedOverlay, color, partialTick, false)
}

/**
 * 渲染实体的入口函数
 */
fun AnimationAnimatable<*>.render(
    normal: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTick: Float,
) {
    val controller = modelController
    // The partial tick is exposed on the controller only during this call, and the finally block
    // clears it even if rendering throws.
    controller.tempPartialTick = partialTick
    val model = controller.model
    val worldMatrix = getWorldPositionMatrix(partialTick)
    // Shadow data is recorded only when a model exists. The entity stays null for animatables that
    // are not entity-based.
    if (model != null && cn.velvatec.model.renderer.shadow.ModelShadowRenderContext.isShadowPass()) {
        val entity: Entity? = (this as? cn.velvatec.animation.AnimationEntityAnimatable)?.animatable
        val camera = Minecraft.getInstance().gameRenderer.mainCamera.position
        cn.velvatec.model.renderer.shadow.ModelShadowRenderContext.recordModelRender(
            entity,
            partialTick,
            worldMatrix,
            camera,
        )
    }
    try {
        model?.ensureRenderFrameCache(partialTick)
        model?.origin?.render(model.pose, worldMatrix, normal, buffer, packedLight, packedOverlay, color, partialTick)
    } finally {
        controller.tempPartialTick = null
    }
}
