/*
 * Draws a plain entity by running the vanilla EntityRenderer step first and then the shared
 * ModelRenderer step, with the same light and partial tick. The texture reported to vanilla code
 * comes from the animatable's model controller, so both steps use the same texture.
 */
package cn.velvatec.model.renderer.target

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.renderer.layer.ModelRenderLayer
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

/**
 * 实体渲染器实现
 */
open class ModelEntityRenderer<T : Entity> (context: EntityRendererProvider.Context) : EntityRenderer<T>(context),
    ModelRenderer<T, AnimationEntityAnimatable<T>> where T : AnimationEntityAnimatable<T> {
    /**
     * Layers drawn by ModelRenderer.render after the model, in insertion order.
     */
    override val layers = ArrayList<ModelRenderLayer<T, AnimationEntityAnimatable<T>>>()

    override fun render(entity: T, entityYaw: Float, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int) {
        // Base EntityRenderer work runs first, so the model and its layers are drawn after it.
        super<EntityRenderer>.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight)
        super<ModelRenderer>.render(entity, partialTick, poseStack, bufferSource, packedLight)
    }

    /**
     * Delegates to the model controller's texture rather than a fixed resource.
     */
    override fun getTextureLocation(entity: T): ResourceLocation {
        return getModelTextureLocation(entity)
    }
}
