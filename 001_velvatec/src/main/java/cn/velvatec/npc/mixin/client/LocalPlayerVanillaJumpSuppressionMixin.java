package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.player.PlayerVanillaJumpControl;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppress vanilla jumping for the local player without cancelling aiStep() itself.
 *
 * The auto-jump timer is reset at the start of aiStep() and updateAutoJump() is cancelled; the jump input is cleared
 * right before Player#aiStep() runs, so the vanilla jump logic there never sees it.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerVanillaJumpSuppressionMixin extends AbstractClientPlayer {
    @Shadow
    public Input input;

    @Shadow
    private int autoJumpTime;

    public LocalPlayerVanillaJumpSuppressionMixin(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, gameProfile);
    }

    /**
     * Resetting the auto-jump countdown at the start stops a jump already scheduled by an earlier
     * tick from firing this tick.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void dbe_npc$suppressVanillaPlayerJumpInput(CallbackInfo ci) {
        if (PlayerVanillaJumpControl.isSuppressed(this)) {
            this.autoJumpTime = 0;
        }
    }

    /**
     * require = 0 lets the game load even if this call site is not found; the HEAD reset and the
     * updateAutoJump cancel still apply in that case.
     */
    @Inject(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;aiStep()V", shift = At.Shift.BEFORE), require = 0)
    private void dbe_npc$suppressVanillaPlayerJumpBeforePhysics(CallbackInfo ci) {
        this.dbe_npc$clearJumpInputIfSuppressed();
    }

    private void dbe_npc$clearJumpInputIfSuppressed() {
        if (!PlayerVanillaJumpControl.isSuppressed(this)) {
            return;
        }
        this.autoJumpTime = 0;
        // Input is checked for null because aiStep can run before an input source has been
        // assigned.
        if (this.input != null) {
            this.input.jumping = false;
        }
    }

    /**
     * Cancelling at HEAD keeps vanilla from scheduling a new auto-jump while suppressed; the timer
     * is zeroed as well in case it was set elsewhere.
     */
    @Inject(method = "updateAutoJump", at = @At("HEAD"), cancellable = true)
    private void dbe_npc$suppressVanillaPlayerAutoJump(float movementX, float movementZ, CallbackInfo ci) {
        if (PlayerVanillaJumpControl.isSuppressed(this)) {
            this.autoJumpTime = 0;
            ci.cancel();
        }
    }
}
