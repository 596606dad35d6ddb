package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.compat.imblocker.ImBlockerCompat;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bridge LDLib2's generic UI focus class into ImBlocker's input blocker. ImBlocker is refreshed whenever an element
 * gains or loses the "__focused__" class, or changes its visibility or active state.
 */
@Mixin(value = UIElement.class, remap = false)
public abstract class Ldlib2ImBlockerFocusMixin {
    /**
     * Only the "__focused__" class matters here; all other class changes are ignored so ImBlocker
     * is not refreshed on every style edit.
     */
    @Inject(method = {"addClass", "removeClass"}, at = @At("RETURN"))
    private void dbeNpc$refreshImBlockerFocus(String className, CallbackInfoReturnable<UIElement> ci) {
        if ("__focused__".equals(className)) {
            ImBlockerCompat.refresh((UIElement) (Object) this);
        }
    }

    /**
     * A hidden or inactive element can keep its focused class, so availability changes must
     * refresh ImBlocker too.
     */
    @Inject(method = {"setVisible", "setActive"}, at = @At("RETURN"))
    private void dbeNpc$refreshImBlockerAvailability(boolean value, CallbackInfoReturnable<UIElement> ci) {
        ImBlockerCompat.refresh((UIElement) (Object) this);
    }
}
