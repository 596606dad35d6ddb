/*
 * A Mixin config plugin that applies a fixed set of mixins, matched by class-name suffix, only
 * when their target class can be read through Mixin's bytecode provider. All other mixins are
 * decided by the MixinExtras parent plugin.
 */
package cn.velvatec.npc.mixin;

import com.llamalad7.mixinextras.platform.neoforge.MixinExtrasConfigPlugin;

import org.spongepowered.asm.service.MixinService;

public class DbeNpcMixinConfig extends MixinExtrasConfigPlugin {
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matched by suffix, so the package prefix does not matter; a new mixin that needs this
        // check must be added to the list.
        if (mixinClassName.endsWith(".MgmcBlueprintManagerMixin")
                || mixinClassName.endsWith(".client.MgmcBlueprintScreenMixin")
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
     * Any Throwable while fetching the class node counts as absent, so the mixin is skipped
     * instead of failing to apply.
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
