/*
 * Hooks the static menu input handler so keys and clicks follow the same category menu behaviour
 * that the rendering mixin draws. ESC and clicks are first offered to the navigation helper. When
 * it returns no result, the original handler runs. Click and inside-menu checks use the same
 * stable menu Y as rendering, and the inside check also counts the category submenu area. Node
 * compatibility is supplied as a local predicate built from the menu's port filter.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintMenuNavigation;
import cn.velvatec.tools.blueprint.mgmc.menu.layout.MgmcBlueprintMenuLayout;

import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuInputHandler;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintMenuInputHandler.class, remap = false)
public abstract class MgmcBlueprintMenuInputFixMixin {
    @Inject(method = "handleKeyPressed", at = @At("HEAD"), cancellable = true)
    private static void dbeNpc$handleEscAsMenuBack(
            BlueprintMenu menu,
            KeyEvent event,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // A null result means the helper did not handle the key, so the original handler
        // continues.
        Boolean handled = MgmcBlueprintMenuNavigation.handleEscAsMenuBack(menu, event);
        if (handled != null) {
            cir.setReturnValue(handled);
        }
    }

    @Inject(
            method = "handleOnClickNodeMenu",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void dbeNpc$handleCategoryMenuClick(
            BlueprintMenu menu,
            MouseButtonEvent event,
            double menuX,
            double menuY,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<NodeDefinition> cir
    ) {
        // A non-null result ends the original method with its node as the return value.
        MgmcBlueprintMenuNavigation.ClickResult result = MgmcBlueprintMenuNavigation.handleCategoryMenuClick(
                menu,
                event,
                menuX,
                screenWidth,
                screenHeight,
                node -> dbeNpc$isNodeCompatible(menu, node)
        );
        if (result != null) {
            cir.setReturnValue(result.node());
        }
    }

    /**
     * Ordinal 1 is menuY, the second double after menuX.
     */
    @ModifyVariable(
            method = "handleOnClickNodeMenu",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false
    )
    private static double dbeNpc$stabilizeClickMenuY(
            double menuY,
            BlueprintMenu menu,
            MouseButtonEvent event,
            double menuX,
            double originalMenuY,
            int screenWidth,
            int screenHeight
    ) {
        return MgmcBlueprintMenuLayout.stableMenuY(menu, menuY, screenHeight);
    }

    @Inject(
            method = "handleIsClickInsideNodeMenu",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void dbeNpc$handleIsClickInsideSubCategoryMenu(
            BlueprintMenu menu,
            double mouseX,
            double mouseY,
            double menuX,
            double menuY,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only forces true. A point outside the submenu still gets the original inside test.
        if (MgmcBlueprintMenuNavigation.isInsideSubCategoryMenu(
                menu,
                mouseX,
                mouseY,
                menuX,
                screenWidth,
                screenHeight,
                node -> dbeNpc$isNodeCompatible(menu, node)
        )) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Ordinal 3 is menuY, after the doubles mouseX, mouseY and menuX.
     */
    @ModifyVariable(
            method = "handleIsClickInsideNodeMenu",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 3,
            remap = false
    )
    private static double dbeNpc$stabilizeInsideCheckMenuY(
            double menuY,
            BlueprintMenu menu,
            double mouseX,
            double mouseY,
            double menuX,
            double originalMenuY,
            int screenWidth,
            int screenHeight
    ) {
        return MgmcBlueprintMenuLayout.stableMenuY(menu, menuY, screenHeight);
    }

    private static boolean dbeNpc$isNodeCompatible(BlueprintMenu menu, NodeDefinition node) {
        // With no type filter and no custom type filter, every node is offered.
        if (menu.getFilterType() == null && menu.getFilterCustomTypeId() == null) {
            return true;
        }

        // Checks the inputs when the menu is looking for an input, otherwise the outputs. One
        // matching port is enough.
        java.util.List<NodeDefinition.PortDefinition> ports = menu.isLookingForInput()
                ? node.inputs()
                : node.outputs();

        for (NodeDefinition.PortDefinition port : ports) {
            if (dbeNpc$canConnect(
                    menu.getFilterType(),
                    menu.getFilterCustomTypeId(),
                    port.type(),
                    port.customTypeId()
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rules in order. EXEC only matches EXEC, so EXEC against ANY is false. If either side has a
     * non-empty custom id, two custom ids must be equal, and a single custom side needs ANY on the
     * other. Otherwise ANY on either side, or equal types, connect.
     */
    private static boolean dbeNpc$canConnect(
            NodeDefinition.PortType expectedType,
            String expectedCustomTypeId,
            NodeDefinition.PortType actualType,
            String actualCustomTypeId
    ) {
        if (expectedType == NodeDefinition.PortType.EXEC || actualType == NodeDefinition.PortType.EXEC) {
            return expectedType == actualType;
        }

        boolean expectedCustom = expectedCustomTypeId != null && !expectedCustomTypeId.isEmpty();
        boolean actualCustom = actualCustomTypeId != null && !actualCustomTypeId.isEmpty();
        if (expectedCustom || actualCustom) {
            if (expectedCustom && actualCustom) {
                return expectedCustomTypeId.equals(actualCustomTypeId);
            }
            return (expectedCustom && actualType == NodeDefinition.PortType.ANY)
                    || (actualCustom && expectedType == NodeDefinition.PortType.ANY);
        }

        return expectedType == NodeDefinition.PortType.ANY
                || actualType == NodeDefinition.PortType.ANY
                || expectedType == actualType;
    }
}
