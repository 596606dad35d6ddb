/*
 * Patches the client's local player in two ways. It keeps a second Input reference that other code
 * can store and fetch through getSavedInput and setSavedInput. It also turns off auto-jump while
 * the player's animation controller runs in PARALLEL_GRAPH mode with a root-motion policy that
 * strips vanilla horizontal travel. The aiStep hook recomputes the shared suppression flag, and
 * the updateAutoJump hook only reads it, so it acts on whatever the latest aiStep decided.
 */
package cn.velvatec.animation.mixin.movement;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode;
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig;
import cn.velvatec.entity.player.LocalPlayerInputPatch;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LocalPlayer.class})
public abstract class LocalPlayerMixin extends AbstractClientPlayer implements LocalPlayerInputPatch {
    private final LocalPlayer player = (LocalPlayer)(Object) this;

    @Shadow
    public Input input;

    @Shadow
    private int autoJumpTime;

    @Unique
    private Input _1_21_1_neoforge$input0 = input;

    @Unique
    private boolean dbe$autoJumpSuppressedBySystem = false;

    @NotNull
    public Input getSavedInput() {
        return this._1_21_1_neoforge$input0;
    }

    public void setSavedInput(@NotNull Input input) {
        this._1_21_1_neoforge$input0 = input;
    }

    public LocalPlayerMixin(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void dbe$disableAutoJump_aiStep(final CallbackInfo ci) {
        // Reset first so suppression lasts only while the graph mode and policy still ask for it;
        // a player that is not animatable, or whose controller runs another mode, keeps the flag
        // false.
        this.dbe$autoJumpSuppressedBySystem = false;
        if ((Object) this instanceof AnimationEntityAnimatable<?> entityAnimationControllerProvider) {
            AnimationPlaybackController controller = entityAnimationControllerProvider.getAnimationController();
            if (controller.getMode() == AnimationPlaybackMode.PARALLEL_GRAPH) {
                RootMotionConfig config = controller.getRootMotionConfig();
                this.dbe$autoJumpSuppressedBySystem = config.getRuntimePolicy().getStripsVanillaHorizontalTravel();
            }
        }
        if (this.dbe$autoJumpSuppressedBySystem) {
            // Clearing the countdown drops an auto-jump that was already queued.
            this.autoJumpTime = 0;
        }
    }

    @Inject(method = "updateAutoJump", at = @At("HEAD"), cancellable = true)
    private void dbe$disableAutoJump_updateAutoJump(final float movementX, final float movementZ, final CallbackInfo ci) {
        if (this.dbe$autoJumpSuppressedBySystem) {
            this.autoJumpTime = 0;
            // Cancelling skips vanilla's check entirely, so no new countdown can start while
            // suppression is on.
            ci.cancel();
        }
    }

}
