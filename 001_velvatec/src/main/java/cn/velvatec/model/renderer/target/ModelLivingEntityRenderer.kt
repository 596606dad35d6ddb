/*
 * Draws living entities by letting LivingEntityRenderer do its normal pass with a model that draws
 * nothing, then drawing the animatable's own model and layers through ModelRenderer. The entity
 * serves as both the target and the animatable. The hurt and death overlay computed by the vanilla
 * renderer is reused for the model.
 */
package cn.velvatec.model.renderer.target

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.renderer.layer.ModelRenderLayer
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.model.EntityModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/**
 * 生物渲染器实现
 */
open class ModelLivingEntityRenderer<T> (context: EntityRendererProvider.Context, shadowRadius: Float) :
    LivingEntityRenderer<T, EntityModel<T>>(context, EmptyModel(), shadowRadius),
    ModelRenderer<T, T> where T : LivingEntity, T : AnimationEntityAnimatable<T> {
    /**
     * Layers drawn by ModelRenderer.render after the model, in insertion order.
     */
    override val layers = ArrayList<ModelRenderLayer<T, T>>()

    override fun render(animatable: T, yaw: Float, partialTick: Float, poseStack: PoseStack,
                        bufferSource: MultiBufferSource, packedLight: Int) {
        // Vanilla pass; with EmptyModel, its model draw does nothing.
        super<LivingEntityRenderer>.render(animatable, yaw, partialTick, poseStack, bufferSource, packedLight)
        // Then the real model is drawn with the same light and partial tick.
        super<ModelRenderer>.render(animatable, partialTick, poseStack, bufferSource, packedLight)
    }

    override fun getTextureLocation(entity: T): ResourceLocation {
        return getModelTextureLocation(entity)
    }

    override fun getOverlay(animatable: T, partialTick: Float): Int {
        // Combines the white flash progress with the vanilla hurt and death check into packed
        // overlay coordinates, replacing the NO_OVERLAY default.
        return getOverlayCoords(animatable, getWhiteOverlayProgress(animatable, partialTick))
    }

    /**
     * Placeholder whose animation setup and buffer rendering do nothing, so the superclass can run
     * without drawing vanilla geometry.
     */
    class EmptyModel<T : Entity> : EntityModel<T>() {
        override fun setupAnim(entity: T, limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float,
                               netHeadYaw: Float, headPitch: Float) {}

        override fun renderToBuffer(
            poseStack: PoseStack, buffer: VertexConsumer, packedLight: Int, packedOverlay: Int, color: Int
        ) {}
    }
}
