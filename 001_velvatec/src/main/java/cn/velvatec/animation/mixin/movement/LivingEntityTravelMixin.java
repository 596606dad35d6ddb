/*
 * Bends vanilla living-entity locomotion to the animation controller when it runs in
 * PARALLEL_GRAPH mode, and logs what travel() actually did for root-motion diagnostics. Before
 * travel(), the hooks capture start state and strip or scale the horizontal travel input. They may
 * also pin the entity vertically or switch gravity off. After travel(), they re-apply the vertical
 * pin and restore gravity only if they turned it off. Per-entity fields, reset at the start of
 * each call, carry state from the HEAD hooks to the end hooks, and one controller predicate
 * suppresses both step-up height and ground jumps.
 */
package cn.velvatec.animation.mixin.movement;

import cn.velvatec.DbeCore;
import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.debug.AnimationYWriteTrace;
import cn.velvatec.animation.debug.RootMotionDiagnostics;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode;
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig;
import cn.velvatec.tools.debug.taint.TaintMcpTools;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTravelMixin {
    /**
     * Y at the start of travel(); NaN until the first call so the TAIL trace can tell nothing was
     * captured.
     */
    @Unique
    private double dbe$travelOldY = Double.NaN;
    /**
     * Set only when a HEAD hook itself turned gravity off, so an entity that already had no
     * gravity keeps it after travel().
     */
    @Unique
    private boolean dbe$restoreNoGravityAfterTravel = false;
    /**
     * Carries the vertical-freeze decision from HEAD to TAIL so the pin can be re-applied after
     * vanilla has moved the entity.
     */
    @Unique
    private boolean dbe$freezeVerticalMotionForMeshRecoveryWait = false;
    @Unique
    private Vec3 dbe$rootMotionTraceTravelStartPos = null;
    @Unique
    private Vec3 dbe$rootMotionTraceTravelStartDm = null;
    /**
     * True only when start state was captured in this call; the RETURN hook relies on it to know
     * the entity is animatable.
     */
    @Unique
    private boolean dbe$rootMotionTraceTravelActive = false;

    @Inject(method = "travel", at = @At("HEAD"))
    private void dbe$beginRootMotionTravelTrace(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Cleared first so a stale flag from an earlier call never produces a result log once
        // tracing is off.
        dbe$rootMotionTraceTravelActive = false;
        if (!RootMotionDiagnostics.issueTraceEnabled()) {
            return;
        }
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) return;
        RootMotionConfig config = animatable.getAnimationController().getRootMotionConfig();
        if (!config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) {
            return;
        }
        dbe$rootMotionTraceTravelStartPos = self.position();
        dbe$rootMotionTraceTravelStartDm = self.getDeltaMovement();
        dbe$rootMotionTraceTravelActive = true;
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void dbe$finishRootMotionTravelTrace(Vec3 travelVector, CallbackInfo ci) {
        // RETURN fires at every return point of travel(), and clearing the flag here makes each
        // capture produce exactly one log.
        if (!dbe$rootMotionTraceTravelActive) return;
        dbe$rootMotionTraceTravelActive = false;
        LivingEntity self = (LivingEntity) (Object) this;
        Vec3 startPos = dbe$rootMotionTraceTravelStartPos;
        Vec3 startDm = dbe$rootMotionTraceTravelStartDm;
        if (startPos == null || startDm == null) return;
        Vec3 endPos = self.position();
        Vec3 actualDelta = endPos.subtract(startPos);
        // The cast holds because the flag is set only after the HEAD hook's animatable check.
        RootMotionConfig config = ((AnimationEntityAnimatable<?>) self)
                .getAnimationController().getRootMotionConfig();
        DbeCore.LOGGER.info(
                "[RootMotion-TravelResult] "
                        + "side={} id={} tick={} posBefore={} posAfter={} actualDelta={} "
                        + "dmBefore={} dmAfter={} travelInput={} "
                        + "axisMask={} retention={} onGround={} noGravity={}",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                self.level().getGameTime(),
                startPos,
                endPos,
                actualDelta,
                startDm,
                self.getDeltaMovement(),
                travelVector,
                config.getAxisMask(),
                config.getVanillaMovementRetention(),
                self.onGround(),
                self.isNoGravity()
        );
    }

    /**
     * Rewrites the travel() argument before vanilla reads it. Mesh-recovery holds take precedence;
     * otherwise, when root motion is enabled, applied and driving X or Z, the horizontal input is
     * scaled by the retention factor.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 dbe$stripHorizontalTravel(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return travelVector;
        }
        AnimationPlaybackController controller = animatable.getAnimationController();
        if (controller.getMode() != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return travelVector;
        }
        boolean freezeHorizontalForMeshRecoveryWait = controller.shouldFreezeHorizontalMotionForMeshRecoveryWait();
        boolean forwardPushOwnsHorizontal = controller.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush();
        // Mesh recovery holds horizontal motion: drop both horizontal velocity and horizontal travel input.
        if (freezeHorizontalForMeshRecoveryWait || forwardPushOwnsHorizontal) {
            Vec3 deltaMovement = self.getDeltaMovement();
            Vec3 originalDeltaMovement = deltaMovement;
            // Horizontal velocity is zeroed as well as the input, so momentum from earlier ticks
            // cannot carry the entity; values within 1e-6 of zero are left unwritten.
            if (Math.abs(deltaMovement.x) > 1.0E-6D || Math.abs(deltaMovement.z) > 1.0E-6D) {
                self.setDeltaMovement(0.0D, deltaMovement.y, 0.0D);
            }
            // Only the vertical component of the input survives the hold.
            Vec3 strippedTravelVector = new Vec3(0.0D, travelVector.y, 0.0D);
            Vec3 deltaMovementAfter = self.getDeltaMovement();
            // Logged at info on every held travel() call, unlike the trace-level retention log
            // further down.
            DbeCore.LOGGER.info(
                    "[Travel-HOLD] side={} id={} tick={} pos=({}, {}, {}) onGround={} noGravity={} "
                            + "originalTravel={} strippedTravel={} dmBefore={} dmAfter={} waitRepress={} freezeReason={} "
                            + "freezeHorizontal={} forwardPushOwnsHorizontal={} freezeVertical={}",
                    self.level().isClientSide ? "client" : "server",
                    self.getId(),
                    self.level().getGameTime(),
                    self.getX(),
                    self.getY(),
                    self.getZ(),
                    self.onGround(),
                    self.isNoGravity(),
                    travelVector,
                    strippedTravelVector,
                    originalDeltaMovement,
                    deltaMovementAfter,
                    controller.shouldPauseMeshCompensationRestoreForInputWait(),
                    controller.meshRecoveryHorizontalFreezeReason(),
                    freezeHorizontalForMeshRecoveryWait,
                    forwardPushOwnsHorizontal,
                    controller.shouldFreezeVerticalMotionForMeshRecoveryWait()
            );
            return strippedTravelVector;
        }
        RootMotionConfig config = controller.getRootMotionConfig();
        if (!config.getEnabled()) {
            return travelVector;
        }
        // This verbose dump runs only for Y-axis root motion and only on every tenth value of the
        // entity's tickCount, which keeps log volume down.
        if (RootMotionDiagnostics.verboseEnabled()
                && config.getAxisMask().getY()
                && self.tickCount % 10 == 0) {
            Vec3 dm = self.getDeltaMovement();
            DbeCore.LOGGER.info(
                    "[RootMotion-Travel] side={} id={} travel=({}, {}, {}) "
                            + "dm=({}, {}, {}) onGround={} noGravity={}",
                    self.level().isClientSide ? "client" : "server",
                    self.getId(),
                    travelVector.x, travelVector.y, travelVector.z,
                    dm.x, dm.y, dm.z,
                    self.onGround(),
                    self.isNoGravity()
            );
        }
        if (!config.getRuntimePolicy().getAppliesRootMotion()) {
            return travelVector;
        }
        // Horizontal scaling applies only when the axis mask drives X or Z; a Y-only mask leaves
        // the input unchanged.
        if (!(config.getAxisMask().getX() || config.getAxisMask().getZ())) {
            return travelVector;
        }
        // Retention is clamped to [0,1], and values at or above 0.9999 count as full retention,
        // returning the original vector. Example: retention 0.25 with input (0.98, 0, 0.5) gives
        // (0.245, 0, 0.125); a configured -0.2 clamps to 0 and removes all horizontal input.
        double retention = Math.max(0.0D, Math.min(1.0D, config.getVanillaMovementRetention()));
        if (retention >= 0.9999D) {
            return travelVector;
        }
        DbeCore.LOGGER.trace(
                "[Travel] retainHorizontal(root_motion_retention) side={} id={} retention={} original=({}, {}, {})",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                retention,
                travelVector.x,
                travelVector.y,
                travelVector.z
        );
        // Only the input is scaled; the entity's existing delta movement is left untouched on this
        // path.
        return new Vec3(travelVector.x * retention, travelVector.y, travelVector.z * retention);
    }

    /**
     * A step height of 0 stops vanilla from lifting the entity onto blocks while the controller
     * has suppressed step-up.
     */
    @Inject(method = "maxUpStep", at = @At("HEAD"), cancellable = true)
    private void dbe$suppressVanillaStepUpDuringTakeover(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return;
        }
        AnimationPlaybackController controller = animatable.getAnimationController();
        if (controller.getMode() != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return;
        }
        if (controller.shouldSuppressVanillaStepUp()) {
            cir.setReturnValue(0.0F);
        }
    }

    /**
     * Uses the same predicate as maxUpStep, so ground jumps are cancelled exactly when step-up is
     * suppressed.
     */
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void dbe$suppressVanillaGroundJumpDuringTakeover(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return;
        }
        AnimationPlaybackController controller = animatable.getAnimationController();
        if (controller.getMode() != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return;
        }
        if (controller.shouldSuppressVanillaStepUp()) {
            ci.cancel();
        }
    }

    @Inject(method = "travel", at = @At("HEAD"))
    private void dbe$traceTravelHead(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Captured before any early return so the TAIL trace works for every living entity,
        // animatable or not.
        dbe$travelOldY = self.getY();
        // Both flags are reset on each call; only the branches below may set them.
        dbe$restoreNoGravityAfterTravel = false;
        dbe$freezeVerticalMotionForMeshRecoveryWait = false;
        if (!(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return;
        }
        AnimationPlaybackController controller = animatable.getAnimationController();
        if (controller.getMode() != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return;
        }
        // Pin the entity vertically (no gravity, not below the anchor) while mesh recovery waits.
        if (controller.shouldFreezeVerticalMotionForMeshRecoveryWait()) {
            Vec3 deltaMovement = self.getDeltaMovement();
            // Clears vertical velocity so existing vertical momentum cannot move the entity during
            // the wait.
            if (Math.abs(deltaMovement.y) > 1.0E-6D) {
                self.setDeltaMovement(deltaMovement.x, 0.0D, deltaMovement.z);
            }
            Double anchorY = controller.meshRecoveryVerticalFreezeAnchorY();
            // This only lifts the entity, snapping it up to the anchor when it is more than 1e-5
            // below and never pulling it down. Example: with anchor 64.0, a Y of 63.9 snaps to
            // 64.0 and a Y of 64.2 stays.
            if (anchorY != null && Double.isFinite(anchorY) && self.getY() < anchorY - 1.0E-5D) {
                self.setPos(self.getX(), anchorY, self.getZ());
            }
            // Gravity is switched off only if it was on, and the restore flag records that this
            // hook did it.
            if (!self.isNoGravity()) {
                self.setNoGravity(true);
                dbe$restoreNoGravityAfterTravel = true;
            }
            dbe$freezeVerticalMotionForMeshRecoveryWait = true;
            // The freeze path skips the root-motion gravity check below.
            return;
        }
        RootMotionConfig config = controller.getRootMotionConfig();
        if (!config.getEnabled() || !config.getAxisMask().getY()) {
            return;
        }
        // Gravity is disabled only when root motion drives Y, the controller asks to override
        // buffered vertical motion, and the entity is rising by more than 1e-5, so gravity does
        // not act on that upward motion during this travel().
        if (!controller.shouldOverrideBufferedRootMotionVertical()) {
            return;
        }
        Vec3 deltaMovement = self.getDeltaMovement();
        if (deltaMovement.y <= 1.0E-5D) {
            return;
        }
        if (self.isNoGravity()) {
            return;
        }
        self.setNoGravity(true);
        dbe$restoreNoGravityAfterTravel = true;
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void dbe$traceTravelTail(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        double oldY = dbe$travelOldY;
        if (!Double.isFinite(oldY)) {
            return;
        }
        double newY = self.getY();
        double deltaY = newY - oldY;
        TaintMcpTools.record(self, "travel", newY);
        // Unlike the Entity write hooks, this trace has no once-per-tick limit.
        if (AnimationYWriteTrace.shouldTrace(self, deltaY)) {
            AnimationYWriteTrace.log(self, "travel", oldY, newY, travelVector);
        }
        // Re-applies the pin after vanilla has run, in case travel() changed vertical velocity or
        // left the entity below the anchor.
        if (dbe$freezeVerticalMotionForMeshRecoveryWait) {
            Vec3 deltaMovement = self.getDeltaMovement();
            if (Math.abs(deltaMovement.y) > 1.0E-6D) {
                self.setDeltaMovement(deltaMovement.x, 0.0D, deltaMovement.z);
            }
            if (self instanceof AnimationEntityAnimatable<?> animatable) {
                AnimationPlaybackController controller = animatable.getAnimationController();
                Double anchorY = controller.meshRecoveryVerticalFreezeAnchorY();
                if (anchorY != null && Double.isFinite(anchorY) && self.getY() < anchorY - 1.0E-5D) {
                    self.setPos(self.getX(), anchorY, self.getZ());
                }
            }
            dbe$freezeVerticalMotionForMeshRecoveryWait = false;
        }
        // Gravity is restored only when a HEAD hook turned it off in this call.
        if (dbe$restoreNoGravityAfterTravel) {
            self.setNoGravity(false);
            dbe$restoreNoGravityAfterTravel = false;
        }
    }
}
