/*
 * Before each mouse event reaches the ModularUI widget, the hovered element is looked up again at
 * the event's screen coordinates, so the original handler works with the element under the current
 * pointer. All injections sit at HEAD and never cancel, so the original method always runs
 * afterwards.
 */
package cn.velvatec.npc.mixin.client;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ModularUI.ModularUIWidget.class, remap = false)
public abstract class Ldlib2WorkspacePointerMixin {
    @Shadow
    public abstract ModularUI getModularUI();

    /**
     * Narrows the double coordinates to float for the ModularUI lookup.
     */
    @Unique
    private void dbe$refreshPointer(double mouseX, double mouseY) {
        getModularUI().refreshHoveredElementAtScreen((float) mouseX, (float) mouseY);
    }

    /**
     * Shared by click and release; the button number is not used.
     */
    @Inject(method = {"mouseClicked", "mouseReleased"}, at = @At("HEAD"))
    private void dbe$button(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> ci) {
        dbe$refreshPointer(mouseX, mouseY);
    }

    /**
     * Uses the current pointer position; the drag deltas are ignored.
     */
    @Inject(method = "mouseDragged", at = @At("HEAD"))
    private void dbe$drag(double mouseX, double mouseY, int button, double deltaX, double deltaY, CallbackInfoReturnable<Boolean> ci) {
        dbe$refreshPointer(mouseX, mouseY);
    }

    @Inject(method = "mouseMoved", at = @At("HEAD"))
    private void dbe$move(double mouseX, double mouseY, CallbackInfo ci) {
        dbe$refreshPointer(mouseX, mouseY);
    }

    /**
     * Scroll deltas are ignored; only the pointer position updates the hover.
     */
    @Inject(method = "mouseScrolled", at = @At("HEAD"))
    private void dbe$scroll(double mouseX, double mouseY, double deltaX, double deltaY, CallbackInfoReturnable<Boolean> ci) {
        dbe$refreshPointer(mouseX, mouseY);
    }
}
