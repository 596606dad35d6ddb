/*
 * Calls ImBlockerCompat.clear at the start of Screen.removed, so that state is reset whenever a
 * screen is taken down, before the screen's own removal code runs.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.compat.imblocker.ImBlockerCompat;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenImBlockerFocusMixin {

    @Inject(method = "removed", at = @At("HEAD"))
    private void dbeNpc$clearImBlockerFocus(CallbackInfo callbackInfo) {
        ImBlockerCompat.clear();
    }
}
