package cn.velvatec.model.mixin.vanilla.model;

import cn.velvatec.model.vanilla.NativeHumanoidRenderer;
import cn.velvatec.model.vanilla.VanillaTransformModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the native humanoid bridge in setupAnim of humanoid models (PlayerModel and the humanoid mob
 * models extend it): the bridge's parts are reset before vanilla poses them and take the entity's
 * animation after. PlayerModel copies its overlay parts after this with copyFrom, which carries the
 * transform ({@code ModelPartTransformMixin}).
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin implements VanillaTransformModel {

    @Unique
    private boolean dbe$shouldTransform = true;

    @Override
    public void setShouldTransform(boolean shouldTransform) {
        // This affects only the next setupAnim of this model instance.
        dbe$shouldTransform = shouldTransform;
    }

    /**
     * The descriptor names the LivingEntity overload so the hook lands on HumanoidModel's own
     * setupAnim.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void dbe$reset(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The reset runs at HEAD, so it applies whether or not the apply step below runs.
        NativeHumanoidRenderer.reset((EntityModel<?>) (Object) this);
    }

    // A setShouldTransform(false) leaves this one call with vanilla's pose; the next one transforms again.
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void dbe$apply(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (dbe$shouldTransform) {
            // setupAnim receives no partial tick, so it is read from the client timer.
            NativeHumanoidRenderer.apply(entity, (EntityModel<?>) (Object) this, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        }
        // The flag is set back here rather than by the caller, so a caller cannot leave the model
        // untransformed beyond one call.
        dbe$shouldTransform = true;
    }
}
