/*
 * Renders block entities that are also animatables through the shared ModelRenderer path, adapting
 * the vanilla BlockEntityRenderer call. Before the model and its layers are drawn, the light is
 * resampled from the block above.
 */
package cn.velvatec.model.renderer.target

import cn.velvatec.animation.AnimationBlockEntityAnimatable
import cn.velvatec.model.renderer.layer.ModelRenderLayer
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
import net.minecraft.world.level.block.entity.BlockEntity

/**
 * 方块实体渲染器的包装实现
 *
 * @property context 渲染化提供者上下文
 */
open class ModelBlockEntityRenderer<B> (val context: BlockEntityRendererProvider.Context) : BlockEntityRenderer<B>,
    ModelRenderer<B, AnimationBlockEntityAnimatable<B>> where B : BlockEntity, B : AnimationBlockEntityAnimatable<B> {
    /**
     * Extra passes drawn after the model, in list order; empty until something adds layers.
     */
    override val layers = ArrayList<ModelRenderLayer<B, AnimationBlockEntityAnimatable<B>>>()

    override fun render(blockEntity: B, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int, packedOverlay: Int) {
        // Keeps the dispatcher's light when the block entity has no level.
        var light = packedLight
        blockEntity.level?.let { world ->
            val abovePos = blockEntity.blockPos.above()
            // Reads the packed light of the position one block up (a block at y=64 reads y=65),
            // replacing the incoming value whenever a level exists.
            light = LevelRenderer.getLightColor(world, abovePos)
        }
        // packedOverlay is not passed on; ModelRenderer.getOverlay supplies the overlay instead.
        super<ModelRenderer>.render(blockEntity, partialTick, poseStack, bufferSource, light)
    }
}
