/*
 * Mixin config plugin that applies a fixed set of client mixins only when their target class can
 * be loaded, and leaves every other mixin to the MixinExtras NeoForge plugin's decision.
 */
package cn.velvatec.npc.mixin;

import com.llamalad7.mixinextras.platform.neoforge.MixinExtrasConfigPlugin;

import org.spongepowered.asm.service.MixinService;

public class DbeNpcMixinConfig extends MixinExtrasConfigPlugin {
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matches on the end of the mixin class name, so the package prefix does not matter; these
        // mixins target classes that may be absent at runtime.
        if (mixinClassName.endsWith(".client.MgmcBlueprintScreenMixin")
                || mixinClassName.endsWith(".client.MgmcGuiNodeRendererMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintNodeHandlerMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintMenuCategoryFixMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintMenuInputFixMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintMenuPlacementMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintSearchManagerMixin")
                || mixinClassName.endsWith(".client.MgmcInputModalScreenMixin")
                || mixinClassName.endsWith(".client.shouldersurfing.ShoulderSurfingCameraMixin")
                || mixinClassName.endsWith(".client.shouldersurfing.ShoulderSurfingPerspectiveMixin")) {
            return isClassPresent(targetClassName);
        }

        return super.shouldApplyMixin(targetClassName, mixinClassName);
    }

    /**
     * Asks the bytecode provider for the class node; any Throwable, including a missing class,
     * counts as absent so the mixin is skipped instead of failing.
     */
    private static boolean isClassPresent(String className) {
        try {
            MixinService.getService().getBytecodeProvider().getClassNode(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
