/*
 * Abstract base for an extra pass drawn over an animatable's model. A subclass supplies the
 * texture, the render type for it and the draw call itself.
 */
package cn.velvatec.model.renderer.layer

import cn.velvatec.animation.AnimationAnimatable

import com.mojang.blaze3d.vertex.PoseStack

import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.resources.ResourceLocation

abstract class ModelRenderLayer<T, A : AnimationAnimatable<T>> {
    abstract fun getTextureLocation(sth: A): ResourceLocation?

    abstract fun getRenderType(sth: A): RenderType

    abstract fun render(
        sth: A, partialTick: Float, poseStack: PoseStack,
        bufferSource: MultiBufferSource, packedLight: Int, packedOverlay: Int
    )
}
