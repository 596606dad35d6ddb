package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.player.PlayerVanillaJumpControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla reads jump from KeyboardInput every movement tick. Clear the final jump flag after the tick while vanilla
 * jumping is suppressed for the local player.
 */
@Mixin(value = KeyboardInput.class, priority = 900)
public abstract class KeyboardInputVanillaJumpSuppressionMixin extends Input {
    /**
     * Runs at RETURN so the clear overwrites whatever tick just read from the keys; the lower
     * priority of 900 lets it apply before mixins at the default priority.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void dbe_npc$suppressVanillaJumpAfterKeyboardInputTick(
            boolean isSneaking,
            float sneakingSpeedMultiplier,
            CallbackInfo ci) {
        // The player may be null before a world is joined; whether isSuppressed accepts null is
        // left to PlayerVanillaJumpControl.
        LocalPlayer player = Minecraft.getInstance().player;
        if (PlayerVanillaJumpControl.isSuppressed(player)) {
            this.jumping = false;
        }
    }
}
