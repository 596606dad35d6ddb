package cn.velvatec.model.mixin.vanilla.layer;

import cn.velvatec.model.vanilla.NativeHumanoidRenderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clothing layers drawn with a model of their own (the drowned's outer layer, the stray's and bogged's
 * clothing) pose it with its own setupAnim; right after that the layer's parts take the parent's
 * animated transforms, so the clothing stays on the animated body. Armor needs no hook: its layer
 * copies the parent's parts with copyFrom, which carries the transform.
 */
@Mixin(RenderLayer.class)
public abstract class RenderLayerMixin {

    /**
     * The hook runs after the clothing model's own setupAnim and before the model is drawn, so
     * setupAnim cannot overwrite the copied transforms. The descriptor uses Entity, the erased
     * parameter type of EntityModel.setupAnim.
     */
    @Inject(
            method = "coloredCutoutModelCopyLayerRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", shift = At.Shift.AFTER)
    )
    private static void dbe$copyLayer(
            EntityModel<?> parentModel,
            EntityModel<?> model,
            ResourceLocation textureLocation,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            LivingEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            float partialTick,
            int color,
            CallbackInfo ci
    ) {
        // parentModel is the model the layer belongs to; model is the clothing model being drawn.
        NativeHumanoidRenderer.copyLayer(entity, parentModel, model);
    }
}
