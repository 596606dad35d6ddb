/*
 * Hooks the start and each return of ItemInHandLayer.renderArmWithItem to adjust the parent
 * model's arm around the held-item draw. At the start it calls NativeHumanoidRenderer.applyItem
 * with true and, for native players with a humanoid model, applies the "leftItem" or "rightItem"
 * pose to the arm. It may then render the item through ModelEquipmentRenderer and cancel the
 * vanilla draw. On return it calls applyItem with false and reapplies the "leftArm" or "rightArm"
 * pose.
 */
package cn.velvatec.model.mixin.vanilla.equipment;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.vanilla.player.VanillaPlayerAnimatorBridge;
import cn.velvatec.model.equipment.renderer.ModelEquipmentRenderer;
import cn.velvatec.model.vanilla.NativeHumanoidRenderer;
import cn.velvatec.model.vanilla.VanillaModelBridge;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandLayer.class, priority = 100)
public abstract class ItemInHandLayerMixin<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    /**
     * Gives access to the layer's private renderer so it can be handed to
     * ModelEquipmentRenderer.renderHandItem.
     */
    @Shadow
    @Final
    private ItemInHandRenderer itemInHandRenderer;

    /**
     * Present only so the class compiles against RenderLayer's constructor and can call
     * getParentModel.
     */
    public ItemInHandLayerMixin(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Inject(
            method = "renderArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void render(
            LivingEntity livingEntity,
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo ci
    ) {
        // The final true marks the item phase; the restore hook below repeats this call with false
        // for the same arm and partial tick.
        NativeHumanoidRenderer.applyItem(
                livingEntity,
                this.getParentModel(),
                arm == HumanoidArm.LEFT,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true),
                true
        );
        // The arm pose is only adjusted when the parent model is a HumanoidModel, since only that
        // type exposes leftArm and rightArm. The item bone name follows the arm being rendered.
        if (livingEntity instanceof AnimationEntityAnimatable<?> nativePlayer
                && VanillaModelBridge.isNativePlayer(nativePlayer)
                && this.getParentModel() instanceof HumanoidModel<?> humanoid) {
            VanillaModelBridge.applyNativePose(
                    nativePlayer,
                    arm == HumanoidArm.LEFT ? "leftItem" : "rightItem",
                    arm == HumanoidArm.LEFT ? humanoid.leftArm : humanoid.rightArm,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)
            );
        }
        // The conditions short-circuit, so renderHandItem runs last and only when every earlier
        // check passes. Its boolean result decides cancellation: false leaves the vanilla
        // rendering to continue.
        if (livingEntity instanceof AnimationEntityAnimatable<?> animatable
                && !VanillaModelBridge.isNativeModel(animatable)
                && VanillaModelBridge.shouldSwitchToAnim(animatable)
                && !VanillaPlayerAnimatorBridge.INSTANCE.isAnimActive(livingEntity)
                && ModelEquipmentRenderer.renderHandItem(livingEntity, itemStack, displayContext, arm, itemInHandRenderer, buffer, packedLight)) {
            // Skips the rest of the vanilla renderArmWithItem body for this arm once the item has
            // been drawn by ModelEquipmentRenderer.
            ci.cancel();
        }
    }

    /**
     * Runs at the method's own return points. When the head hook has cancelled, the call exits
     * through the injected return instead, so this step does not run for that call.
     */
    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void dbe$restoreArm(
            LivingEntity entity,
            ItemStack item,
            ItemDisplayContext context,
            HumanoidArm arm,
            PoseStack stack,
            MultiBufferSource buffer,
            int light,
            CallbackInfo ci
    ) {
        NativeHumanoidRenderer.applyItem(
                entity,
                this.getParentModel(),
                arm == HumanoidArm.LEFT,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true),
                false
        );
        if (entity instanceof AnimationEntityAnimatable<?> player
                && VanillaModelBridge.isNativePlayer(player)
                && this.getParentModel() instanceof HumanoidModel<?> humanoid) {
            // Reapplies the plain arm bone pose to the same ModelPart that the head hook set from
            // the item bone.
            VanillaModelBridge.applyNativePose(
                    player,
                    arm == HumanoidArm.LEFT ? "leftArm" : "rightArm",
                    arm == HumanoidArm.LEFT ? humanoid.leftArm : humanoid.rightArm,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)
            );
        }
    }
}
