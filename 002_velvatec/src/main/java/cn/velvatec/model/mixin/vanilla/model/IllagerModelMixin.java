/*
 * Hooks IllagerModel.setupAnim so the bridge resets the model's parts at its start. After vanilla
 * has posed them, it applies the illager's animation, unless that is switched off for this call.
 * Callers set the per-model flag through VanillaTransformModel, and each setupAnim reads it once.
 */
package cn.velvatec.model.mixin.vanilla.model;

import cn.velvatec.model.vanilla.NativeHumanoidRenderer;
import cn.velvatec.model.vanilla.VanillaTransformModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.world.entity.monster.AbstractIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the native humanoid bridge in setupAnim of the illager model, as {@link HumanoidModelMixin}
 * does for humanoid models.
 */
@Mixin(IllagerModel.class)
public abstract class IllagerModelMixin implements VanillaTransformModel {

    /**
     * Each model instance has its own flag, and it starts true, so a model transforms until told
     * otherwise.
     */
    @Unique
    private boolean dbe$shouldTransform = true;

    @Override
    public void setShouldTransform(boolean shouldTransform) {
        dbe$shouldTransform = shouldTransform;
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/monster/AbstractIllager;FFFFF)V", at = @At("HEAD"))
    private void dbe$reset(AbstractIllager entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Called at the head, before any of vanilla's own posing in setupAnim.
        NativeHumanoidRenderer.reset((EntityModel<?>) (Object) this);
    }

    // A setShouldTransform(false) leaves this one call with vanilla's pose; the next one transforms again.
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/monster/AbstractIllager;FFFFF)V", at = @At("RETURN"))
    private void dbe$apply(AbstractIllager entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (dbe$shouldTransform) {
            // The partial tick comes from the client timer when setupAnim runs, not from
            // setupAnim's arguments.
            NativeHumanoidRenderer.apply(entity, (EntityModel<?>) (Object) this, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        }
        dbe$shouldTransform = true;
    }
}
