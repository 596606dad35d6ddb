/*
 * Shared drawing path for the model-based renderers: it picks a translucent entity render type
 * from the model controller's texture, renders the animatable, then renders each layer.
 * Implementers supply the layers list and may override the colour, overlay, render type or texture
 * hooks.
 */
package cn.velvatec.model.renderer.target

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.effect.visual.ik.IkSolveVisualizer
import cn.velvatec.model.renderer.core.render
import cn.velvatec.model.renderer.layer.ModelRenderLayer
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation

interface ModelRenderer<T, S : AnimationAnimatable<T>> {
    /**
     * Mutable so owners can register layers; list order is draw order.
     */
    val layers: MutableList<ModelRenderLayer<T, S>>

    fun render(animatable: S, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int) {
        val consumer = bufferSource.getBuffer(getRenderType(animatable))
        // The hooks are called on every render; partialTick is passed on for overrides that
        // interpolate.
        val overlayCoords = getOverlay(animatable, partialTick)
        val matrix3f = poseStack.last().normal()

        // Only the normal matrix is handed to the animatable's render extension, together with the
        // hook colour.
        animatable.render(matrix3f, consumer, packedLight, overlayCoords, getColor(animatable, partialTick), partialTick)

        layers.forEach {
            // Layers get the full pose stack and buffer source and always colour -1, which as
            // packed ARGB is opaque white.
            it.render(animatable, partialTick, poseStack, bufferSource, packedLight, -1)
        }
    }

    /**
     * 获取应用于模型的颜色。
     *
     * @param animatable 需要获取颜色的动画对象
     * @param partialTick 当前的部分游戏刻
     * @return 应用于模型的颜色，ARGB 格式
     */
    fun getColor(animatable: S, partialTick: Float) = IkSolveVisualizer.modelDebugColor(animatable, -1)

    /**
     * By default no overlay tint is applied; the living renderer overrides this.
     */
    fun getOverlay(animatable: S, partialTick: Float) = OverlayTexture.NO_OVERLAY

    fun getRenderType(animatable: S): RenderType {
        return RenderType.entityTranslucent(getModelTextureLocation(animatable))
    }

    fun getModelTextureLocation(animatable: S): ResourceLocation = animatable.modelController.textureLocation
}
