/*
 * Draws items that are ModelCustomItem by asking the item for a per-stack render instance. It then
 * draws that instance's model with the item's own offset, rotation, scale and colour. All drawing
 * happens between pushPose and popPose, so edits to the top matrix do not reach later renders.
 * Other items, a missing client level or a null render instance make it return before the pose
 * stack is touched.
 */
package cn.velvatec.model.renderer.target

import cn.velvatec.animation.AnimationItemAnimatable
import cn.velvatec.model.ModelCustomItem
import cn.velvatec.model.renderer.core.render
import cn.velvatec.model.renderer.layer.ModelRenderLayer
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.util.Brightness
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import org.joml.Quaternionf

open class ModelItemRenderer : BlockEntityWithoutLevelRenderer(Minecraft.getInstance().blockEntityRenderDispatcher, Minecraft.getInstance().entityModels),
    ModelRenderer<ItemStack, AnimationItemAnimatable> {
    /**
     * Declared for ModelRenderer, but renderByItem never reads it, so layers added here are not
     * drawn for items.
     */
    override val layers = ArrayList<ModelRenderLayer<ItemStack, AnimationItemAnimatable>>()

    override fun renderByItem(stack: ItemStack, displayContext: ItemDisplayContext, poseStack: PoseStack, buffer: MultiBufferSource, packedLight: Int, packedOverlay: Int) {
        val item = stack.item
        if (item !is ModelCustomItem) return
        val level = Minecraft.getInstance().level ?: return
        // Partial tick comes from the client timer, since renderByItem receives none.
        val partialTicks = Minecraft.getInstance().timer.getGameTimeDeltaPartialTick(false)

        val itemAnimatable = item.getRenderInstance(stack, level, displayContext) ?: return

        poseStack.pushPose()

        // In the GUI the model is turned by PI radians (180 degrees) about Y.
        if (displayContext === ItemDisplayContext.GUI) {
            poseStack.mulPose(Quaternionf().rotateY(Math.PI.toFloat()))
        }

        val default = itemAnimatable.modelController.model
        // With no model on the controller nothing is drawn, but the pose is still popped below.
        if (default != null) {
            val origin = default.origin
            val pose = default.pose

            // 应用用户自定义的额外变换
            val matrix4f = poseStack.last().pose()
                .translate(item.getRenderOffset(stack, level, displayContext))
                .rotateZYX(item.getRenderRotation(stack, level, displayContext))
                .scale(item.getRenderScale(stack, level, displayContext))

            val matrix3f = poseStack.last().normal()

            val consumer = buffer.getBuffer(
                RenderType.entityTranslucent(default.textureLocation)
            )

            // Light is fixed at full brightness whatever packedLight is; the overlay is passed
            // through and the colour comes from the item.
            origin.render(pose, matrix4f, matrix3f, consumer, Brightness.FULL_BRIGHT.pack(), packedOverlay, item.getColor(stack, level, displayContext).rgb, partialTicks, true)
        }

        poseStack.popPose()
    }
}
