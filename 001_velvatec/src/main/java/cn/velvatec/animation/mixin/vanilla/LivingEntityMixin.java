/*
 * Lets an entity's animation graph take over two parts of vanilla LivingEntity body rotation: the
 * head-turn step and the maximum head yaw relative to the body. Each hook first requires the
 * entity to be AnimationEntityAnimatable with a non-null graph controller; otherwise vanilla runs
 * unchanged. When the graph asks for it, tickHeadTurn is cancelled so vanilla's body-yaw update is
 * skipped. When the graph supplies an offset, the head-versus-body limit is replaced by that
 * offset.
 */
package cn.velvatec.animation.mixin.vanilla;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.animation_graph.integration.GraphAnimationController;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity {

    // ========== Shadow字段 ==========

    @Shadow public float yBodyRot;

    // ========== 构造函数 ==========

    public LivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    // ========== Shadow方法 ==========

    @Shadow protected abstract float tickHeadTurn(float yRot, float animStep);

    // ========== 实体引用 ==========
    private final LivingEntity entity = (LivingEntity)(Object)this;

    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void dbe$skipVanillaBodyRotation(float yRot, float animStep, CallbackInfoReturnable<Float> cir) {
        if (!(entity instanceof AnimationEntityAnimatable<?> animatable)) return;

        AnimationPlaybackController controller = animatable.getAnimationController();
        GraphAnimationController graphController = controller.getGraphAnimationController();
        if (graphController == null || !graphController.shouldSuppressVanillaBodyRotation()) return;

        // Only the return value is produced here; yBodyRot is left untouched. The backward test
        // compares the view yaw from getYRot, not the yRot argument, with the body yaw. Example:
        // getYRot 100 and yBodyRot 0 give a diff of 100, which is at least 90, so an animStep of
        // 0.3 is returned as -0.3. A diff of exactly -90 is not treated as backward.
        float diff = Mth.wrapDegrees(this.getYRot() - this.yBodyRot);
        boolean swing = diff < -90.0f || diff >= 90.0f;
        if (swing) {
            animStep *= -1.0f;
        }
        cir.setReturnValue(animStep);
    }

    @Inject(method = "getMaxHeadRotationRelativeToBody", at = @At("HEAD"), cancellable = true)
    private void dbe$applyGameBodyMaxYawOffset(CallbackInfoReturnable<Float> cir) {
        if (!(entity instanceof AnimationEntityAnimatable<?> animatable)) return;

        GraphAnimationController graphController = animatable.getAnimationController().getGraphAnimationController();
        // A null offset, whether from a missing graph controller or from the graph itself, leaves
        // the vanilla limit in place.
        Float offset = graphController == null ? null : graphController.gameBodyMaxYawOffsetOrNull();
        if (offset != null) {
            cir.setReturnValue(offset);
        }
    }


    // ========== Tick处理 ==========

    /**
     * 在实体 Tick 结束时注入
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tick(CallbackInfo ci) {
        if (entity instanceof AnimationEntityAnimatable<?> animatable) {
            AnimationPlaybackController controller = animatable.getAnimationController();
            GraphAnimationController graphController = controller.getGraphAnimationController();
            if (graphController != null && graphController.getTurnSystem().getEnabled()) {
                return;
            }
        }
    }
}
