/*
 * Around each LivingEntity travel call, the head hook resolves a combat target and a required
 * horizontal distance, then stores them with the entity's starting X/Z. The tail hook hands the
 * start, the raw end and the target positions to CombatSpacingMovementLimiter, moves the entity by
 * the difference and passes its horizontal velocity through limitApproach. The unique fields are
 * the only state the two hooks share. Both hooks clear dbe_npc$spacingTarget, so a tail only acts
 * on data its own call's head stored. Root-motion-driven entities whose spacing data says to
 * ignore root motion are left alone.
 */
package cn.velvatec.npc.mixin;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode;
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig;
import cn.velvatec.npc.control.action.ActionCombatSpacingSnapshot;
import cn.velvatec.npc.control.action.ActionWindowAttraction;
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingPosition;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver;
import cn.velvatec.npc.control.combat_spacing.HorizontalMovement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class CombatSpacingLivingTravelMixin {
    /**
     * Target for the current travel call; non-null only when a positive, finite required distance
     * was found, and null means no correction.
     */
    @Unique
    private LivingEntity dbe_npc$spacingTarget;
    @Unique
    private double dbe_npc$spacingStartX;
    @Unique
    private double dbe_npc$spacingStartZ;
    @Unique
    private double dbe_npc$spacingRequired;
    /**
     * True only when root motion is driving and an attraction is active, because the attraction
     * lookup is skipped otherwise.
     */
    @Unique
    private boolean dbe_npc$recoverAttackSpacing;

    @Inject(method = "travel", at = @At("HEAD"))
    private void dbe_npc$captureSpacingTravel(Vec3 travelVector, CallbackInfo ci) {
        // Reset first, so an early return below cannot leave a target stored by an earlier call.
        dbe_npc$spacingTarget = null;
        LivingEntity self = (LivingEntity) (Object) this;
        boolean rootMotionDriving = dbe_npc$isRootMotionDriving(self);
        ActionWindowAttraction attraction = rootMotionDriving ? ActionWindowGameplayEffectState.INSTANCE.currentAttraction(self.getUUID()) : null;
        ActionCombatSpacingSnapshot actionSpacing = ActionWindowGameplayEffectState.INSTANCE.currentCombatSpacing(self.getUUID());
        dbe_npc$recoverAttackSpacing = attraction != null;
        // Root-motion movement is exempt from spacing when this entity's spacing data asks for it.
        if (rootMotionDriving && CombatSpacingService.INSTANCE.data(self).getIgnoreRootMotionSpacing()) {
            return;
        }
        // The resolver gets the snapshot's target id when an action spacing snapshot exists,
        // otherwise null.
        LivingEntity target = CombatSpacingTargetResolver.INSTANCE.resolveTarget(self, actionSpacing == null ? null : actionSpacing.getTargetEntityId());
        if (target == null) {
            return;
        }
        // The snapshot's distance is used only when its target id equals the resolved target's id;
        // any other target gets a fresh evaluation.
        Double required = actionSpacing != null && actionSpacing.getTargetEntityId() == target.getId()
                ? actionSpacing.getRequiredDistance()
                : CombatSpacingService.INSTANCE.evaluate(self, target).getRequiredDistance();
        // Null, NaN, infinite, zero or negative distances stop here, with the target still null,
        // so the tail does nothing.
        if (required == null || !Double.isFinite(required) || required <= 0.0) {
            return;
        }
        dbe_npc$spacingTarget = target;
        // Captured before travel moves the entity, so the tail can see the whole step as start to
        // raw end.
        dbe_npc$spacingStartX = self.getX();
        dbe_npc$spacingStartZ = self.getZ();
        dbe_npc$spacingRequired = required;
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void dbe_npc$correctSpacingTravel(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        LivingEntity target = dbe_npc$spacingTarget;
        dbe_npc$spacingTarget = null;
        // A target that died or was removed during travel gets no correction.
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }
        double rawEndX = self.getX();
        double rawEndZ = self.getZ();
        CombatSpacingPosition corrected = CombatSpacingMovementLimiter.INSTANCE.correctApproach(
                dbe_npc$spacingStartX,
                dbe_npc$spacingStartZ,
                rawEndX,
                rawEndZ,
                target.getX(),
                target.getZ(),
                dbe_npc$spacingRequired);
        // With an attraction active, the approach-corrected position is passed on to
        // recoverMinimumDistance with a fixed 0.1 argument.
        if (dbe_npc$recoverAttackSpacing) {
            corrected = CombatSpacingMovementLimiter.INSTANCE.recoverMinimumDistance(
                    corrected.getX(),
                    corrected.getZ(),
                    target.getX(),
                    target.getZ(),
                    dbe_npc$spacingRequired,
                    0.1);
        }
        // The correction is a delta from the current position; for example, corrected X 10.3 with
        // current X 10.5 gives -0.2.
        double correctionX = corrected.getX() - self.getX();
        double correctionZ = corrected.getZ() - self.getZ();
        // When both axes are within 1e-7, neither position nor velocity is touched.
        if (Math.abs(correctionX) <= 1.0E-7 && Math.abs(correctionZ) <= 1.0E-7) {
            return;
        }
        // Moves through the entity's own move handling with zero Y. Velocity is then limited from
        // the post-move position, which is why this order matters.
        self.move(MoverType.SELF, new Vec3(correctionX, 0.0, correctionZ));
        Vec3 velocity = self.getDeltaMovement();
        HorizontalMovement limitedVelocity = CombatSpacingMovementLimiter.INSTANCE.limitApproach(
                self.getX(),
                self.getZ(),
                target.getX(),
                target.getZ(),
                dbe_npc$spacingRequired,
                velocity.x,
                velocity.z);
        // Only horizontal velocity is limited; vertical velocity is kept as it was.
        self.setDeltaMovement(limitedVelocity.getX(), velocity.y, limitedVelocity.getZ());
    }

    /**
     * True only for an AnimationEntityAnimatable whose controller is in PARALLEL_GRAPH mode and
     * whose root motion is enabled, applied by its runtime policy, and masked on X or Z.
     */
    @Unique
    private static boolean dbe_npc$isRootMotionDriving(LivingEntity self) {
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return false;
        }
        AnimationPlaybackController controller = animatable.getAnimationController();
        if (controller.getMode() != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return false;
        }
        RootMotionConfig config = controller.getRootMotionConfig();
        return config.getEnabled()
                && config.getRuntimePolicy().getAppliesRootMotion()
                && (config.getAxisMask().getX() || config.getAxisMask().getZ());
    }
}
