/*
 * Restricts manual perspective cycling in the optional Shoulder Surfing mod while this mod's
 * camera controller manages the shoulder view. Manual toggling is cancelled outright while the
 * shoulder perspective is node-controlled or transitioning; otherwise the cycle skips
 * SHOULDER_SURFING. During tick, Shoulder Surfing's temporary first-person check is forced to
 * false whenever ShoulderPerspectiveStability says to suppress it.
 */
package cn.velvatec.npc.mixin.client.shouldersurfing;

import cn.velvatec.npc.camera.client.CameraController;
import cn.velvatec.npc.camera.client.ShoulderPerspectiveStability;

import com.github.exopandora.shouldersurfing.api.client.Perspective;
import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.client.ShoulderSurfing", remap = false)
public abstract class ShoulderSurfingPerspectiveMixin {

    @Inject(method = "togglePerspective", at = @At("HEAD"), cancellable = true, require = 0)
    private void dbe_npc$blockManualPerspectiveToggleWhileNodeControlled(CallbackInfo callback) {
        // Either flag alone is enough, and cancelling at the head means the next() wrap below
        // never runs in those states.
        if (CameraController.isShoulderPerspectiveNodeControlled()
                || CameraController.isShoulderPerspectiveTransitionActive()) {
            callback.cancel();
        }
    }

    @WrapOperation(method = "togglePerspective", at = @At(value = "INVOKE",
            target = "Lcom/github/exopandora/shouldersurfing/api/client/Perspective;next(Lcom/github/exopandora/shouldersurfing/api/config/IPerspectiveConfig;)Lcom/github/exopandora/shouldersurfing/api/client/Perspective;",
            remap = false), require = 0)
    private Perspective dbe_npc$skipShoulderPerspectiveInManualCycle(Perspective current,
                                                                     IPerspectiveConfig config,
                                                                     Operation<Perspective> original) {
        Perspective next = original.call(current, config);
        // When the cycle would land on SHOULDER_SURFING, it is advanced one more step from there,
        // so manual toggling does not stop on it; next() is called at most twice.
        if (next == Perspective.SHOULDER_SURFING) {
            return original.call(next, config);
        }
        return next;
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/github/exopandora/shouldersurfing/client/EventHooks;isTemporaryFirstPerson()Z",
            remap = false), require = 0)
    private boolean dbe_npc$keepPerspectiveStableWhileNodeControlled(Operation<Boolean> original) {
        // When suppression applies, tick behaves as if temporary first person were off; otherwise
        // Shoulder Surfing's own answer is used.
        if (ShoulderPerspectiveStability.shouldSuppressTemporaryFirstPerson(
                CameraController.isShoulderPerspectiveNodeControlled(),
                CameraController.isShoulderPerspectiveTransitionActive()
        )) {
            return false;
        }
        return original.call();
    }
}
