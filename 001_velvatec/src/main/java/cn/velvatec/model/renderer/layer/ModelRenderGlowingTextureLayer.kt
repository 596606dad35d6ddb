/*
 * A model render layer that redraws the animatable's model with its controller texture. It uses
 * RenderType.eyes, the render type vanilla uses for glowing eyes that ignore world lighting.
 */
package cn.velvatec.model.renderer.layer

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.effect.visual.ik.IkSolveVisualizer
import cn.velvatec.model.renderer.core.render

import com.mojang.blaze3d.vertex.PoseStack

import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation

open class ModelRenderGlowingTextureLayer<T, S : AnimationAnimatable<T>>
    : ModelRenderLayer<T, S>() {

    override fun getTextureLocation(sth: S): ResourceLocation {
        return sth.modelController.textureLocation
    }

    override fun getRenderType(sth: S): RenderType {
        return RenderType.eyes(getTextureLocation(sth))
    }

    override fun render(
        sth: S, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource,
        packedLight: Int, packedOverlay: Int
    ) {
        val buffer = bufferSource.getBuffer(getRenderType(sth))
        poseStack.pushPose()
        // The incoming packedOverlay is ignored. NO_OVERLAY keeps the hurt and white flash tints
        // off this layer.
        val overlay = OverlayTexture.NO_OVERLAY
        val normal = poseStack.last().normal()
        // Vertex colour comes from IkSolveVisualizer.modelDebugColor, called with opaque white
        // 0xFFFFFFFF as its second argument.
        sth.render(
            normal, buffer, packedLight, overlay,
            IkSolveVisualizer.modelDebugColor(sth, 0xFFFFFFFF.toInt()), partialTick
        )
        poseStack.popPose()
    }
}
