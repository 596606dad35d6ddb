/*
 * Refreshes ImBlocker compatibility for a UIElement after its focus class, visibility or active
 * state changes.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.ui.compat.imblocker.ImBlockerCompat;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = UIElement.class, remap = false)
public abstract class Ldlib2ImBlockerFocusMixin {
    /**
     * Runs after addClass or removeClass returns; only the "__focused__" class triggers a refresh,
     * other class changes are ignored.
     */
    @Inject(method = {"addClass", "removeClass"}, at = @At("RETURN"))
    private void dbeNpc$refreshImBlockerFocus(String className, CallbackInfoReturnable<UIElement> ci) {
        if ("__focused__".equals(className)) {
            ImBlockerCompat.refresh((UIElement) (Object) this);
        }
    }

    /**
     * Every setVisible or setActive call refreshes, whatever the new value.
     */
    @Inject(method = {"setVisible", "setActive"}, at = @At("RETURN"))
    private void dbeNpc$refreshImBlockerAvailability(boolean value, CallbackInfoReturnable<UIElement> ci) {
        ImBlockerCompat.refresh((UIElement) (Object) this);
    }
}
