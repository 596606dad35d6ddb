/*
 * Adjusts the optional Shoulder Surfing camera so that this mod's camera controller can drive it.
 * @Pseudo together with require = 0 lets each hook be skipped without error if that mod or a
 * target method is absent. During a controller-driven perspective transition, tick uses a fixed
 * transition speed and resetState seeds the offset and distance fields from the configured offset.
 * After setup, a lock frame from CameraController overrides the rotation. Turning is swallowed
 * while CameraClientRuntime has an animated camera, and sway is zeroed while target locking.
 */
package cn.velvatec.npc.mixin.client.shouldersurfing;

import cn.velvatec.animation.camera.client.CameraClientRuntime;
import cn.velvatec.npc.camera.client.CameraController;
import cn.velvatec.npc.mixin.client.CameraRotationInvoker;

import com.github.exopandora.shouldersurfing.api.config.ICameraConfig;
import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import com.github.exopandora.shouldersurfing.config.Config;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import kotlin.Pair;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.client.ShoulderSurfingCamera", remap = false)
public abstract class ShoulderSurfingCameraMixin {

    @Shadow(remap = false)
    private Vec3 offset;

    @Shadow(remap = false)
    private Vec3 offsetO;

    @Shadow(remap = false)
    private Vec3 renderOffset;

    @Shadow(remap = false)
    private Vec3 targetOffset;

    @Shadow(remap = false)
    private double cameraDistance;

    @Shadow(remap = false)
    private double maxCameraDistance;

    @Shadow(remap = false)
    private double maxCameraDistanceO;

    @Shadow(remap = false)
    private Vec2f renderRotation;

    @Shadow(remap = false)
    public abstract void setXRot(float rotation);

    @Shadow(remap = false)
    public abstract void setYRot(float rotation);

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/github/exopandora/shouldersurfing/api/config/ICameraConfig;getCameraTransitionSpeedMultiplier()D",
            remap = false), require = 0)
    private double dbe_npc$useSingleCameraTransition(ICameraConfig config, Operation<Double> original) {
        if (CameraController.isShoulderPerspectiveTransitionActive()) {
            // A multiplier of 1 replaces the player's configured transition speed, so the
            // transition runs at the same pace regardless of that setting.
            return 1;
        }
        return original.call(config);
    }

    @Inject(method = "resetState", at = @At("TAIL"), require = 0, remap = false)
    private void dbe_npc$seedCameraStateFromTransitionStart(CallbackInfo callback) {
        if (!CameraController.isShoulderPerspectiveTransitionActive()) {
            return;
        }
        Vec3 startOffset = Config.CLIENT.getCameraConfig().getOffset();
        // The distance is the offset's length; an offset of (-0.75, 0.25, 4.0) gives about 4.08.
        double startDistance = startOffset.length();
        // All four offset fields and all three distance fields get the same value, so no value
        // from before the reset is left to blend toward.
        this.offset = startOffset;
        this.offsetO = startOffset;
        this.renderOffset = startOffset;
        this.targetOffset = startOffset;
        this.cameraDistance = startDistance;
        this.maxCameraDistance = startDistance;
        this.maxCameraDistanceO = startDistance;
    }

    /**
     * Runs at TAIL so the lock rotation is applied on top of whatever rotation Shoulder Surfing
     * computed in setup.
     */
    @Inject(method = "setup", at = @At("TAIL"), require = 0, remap = false)
    private void dbe_npc$resolveLockAfterCollision(Camera camera,
                                                   BlockGetter level,
                                                   float partialTicks,
                                                   Entity cameraEntity,
                                                   CallbackInfo callback) {
        if (!(cameraEntity instanceof LocalPlayer player)) {
            return;
        }
        // An animated camera takes priority, so the lock frame is not applied while one is active.
        if (CameraClientRuntime.hasActiveCamera()) {
            return;
        }
        Pair<Float, Float> angles = CameraController.resolveShoulderSurfingCameraFrame(
                player,
                partialTicks,
                camera.getYRot()
        );
        // A null result means the controller has no lock frame for this call, and Shoulder
        // Surfing's rotation stands.
        if (angles == null) {
            return;
        }
        float yaw = angles.getFirst();
        float pitch = angles.getSecond();
        // The same yaw and pitch are written to Shoulder Surfing's rotation setters, to its
        // renderRotation (pitch first, then yaw) and to the vanilla Camera, so all three agree.
        this.setXRot(pitch);
        this.setYRot(yaw);
        this.renderRotation = new Vec2f(pitch, yaw);
        ((CameraRotationInvoker) camera).dbe_npc$setRotation(yaw, pitch);
    }

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dbe_npc$consumeTurnWhileAnimatedCameraActive(LocalPlayer player,
                                                              double deltaYaw,
                                                              double deltaPitch,
                                                              CallbackInfoReturnable<Boolean> callback) {
        if (CameraClientRuntime.hasActiveCamera()) {
            // Setting a return value cancels the original turn body, so the yaw and pitch deltas
            // are not applied by it while the animated camera runs.
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "calcSway", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dbe_npc$disableSwayWhileLocked(Entity cameraEntity,
                                                float partialTicks,
                                                CallbackInfoReturnable<Vec2f> callback) {
        if (CameraController.isTargetLocking(cameraEntity)) {
            // Returning Vec2f.ZERO skips the sway calculation entirely while the entity is target
            // locking.
            callback.setReturnValue(Vec2f.ZERO);
        }
    }
}
