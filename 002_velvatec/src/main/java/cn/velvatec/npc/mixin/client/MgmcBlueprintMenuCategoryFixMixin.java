/*
 * Filters and reorders the blueprint node menu for the active blueprint and takes over how
 * category submenus open, stay open, close and draw. Each hook that reads the menu lists first
 * passes the target's filtered category and node lists through the candidate filter and category
 * order helpers, replacing them with sorted mutable copies. The hover state lives in the shadowed
 * hoveredCategory, subScrollAmount and subMenuWidth fields. updateSubmenu decides which category
 * is open, and renderSubmenu draws it. Both compute the submenu rectangle through
 * dbeNpc$layoutSubmenu, so hit tests and drawing use the same geometry. Menu rows are capped at
 * six, and the rendered menu Y is replaced with a stable value.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.tools.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCandidateFilter;
import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintMenuCategoryOrder;
import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintMenuPresentation;
import cn.velvatec.tools.blueprint.mgmc.menu.layout.MgmcBlueprintMenuLayout;
import cn.velvatec.tools.blueprint.mgmc.menu.layout.MgmcBlueprintSubmenuLayout;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintMenu.class, remap = false)
public abstract class MgmcBlueprintMenuCategoryFixMixin implements MgmcBlueprintMenuAccess {
    /**
     * Replaces the visible-row argument for both category mode and search results, so both views
     * scroll after six rows.
     */
    @Unique
    private static final int DBE_NPC_MAX_MENU_ROWS = 6;

    /**
     * Shadowed fields are the target menu's own private fields, so every write here changes the
     * live menu state that its original methods also read.
     */
    @Shadow
    private String hoveredCategory;

    @Shadow
    private double scrollAmount;

    @Shadow
    private double subScrollAmount;

    @Shadow
    private int subMenuWidth;

    @Shadow
    private String currentPath;

    @Shadow
    private java.util.List<String> filteredSubCategories;

    @Shadow
    private java.util.List<NodeDefinition> filteredDirectNodes;

    @Shadow
    private int lastMenuContentY;

    @Shadow
    private int lastMenuHeight;

    /**
     * The body never runs: calls resolve to the target's isNodeCompatible, including the HEAD
     * injection below.
     */
    @Shadow
    private boolean isNodeCompatible(NodeDefinition node) {
        throw new AssertionError();
    }

    /**
     * Only ever forces false. A node the candidate filter accepts still goes through the original
     * compatibility check, so it must pass both.
     */
    @Inject(method = "isNodeCompatible", at = @At("HEAD"), cancellable = true)
    private void dbeNpc$filterNodeByBlueprintCandidate(NodeDefinition node, CallbackInfoReturnable<Boolean> cir) {
        if (!MgmcBlueprintMenuCandidateFilter.isNodeVisible(MgmcBlueprintMenuContext.activeBlueprintName(), node)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Per-menu state that blocks submenu hover changes until the pointer moves away from where
     * suppression began.
     */
    @Unique
    private final MgmcBlueprintMenuPresentation.HoverSuppression dbeNpc$hoverSuppression =
            new MgmcBlueprintMenuPresentation.HoverSuppression();

    @Override
    @Unique
    public void dbeNpc$clearHoveredCategory() {
        this.hoveredCategory = null;
        // Resetting the scroll means the next category opened starts at its first row.
        this.subScrollAmount = 0.0D;
    }

    @Override
    @Unique
    public void dbeNpc$restoreHoveredCategory(String category, double subScrollAmount) {
        this.hoveredCategory = category;
        // Negative saved offsets are clamped to zero. Larger values are passed through as given.
        this.subScrollAmount = Math.max(0.0D, subScrollAmount);
    }

    @Override
    @Unique
    public void dbeNpc$suppressHoverUntilMouseMove() {
        this.dbeNpc$hoverSuppression.suppress();
    }

    /**
     * Checks run in this order: sort the lists, honour suppression, keep an open submenu while the
     * pointer is over it, open or keep a category, then close when the pointer leaves. Each branch
     * that handles the case cancels, so the original method cannot overwrite the hover fields.
     */
    @Inject(method = "updateSubmenu", at = @At("HEAD"), cancellable = true)
    private void dbeNpc$updateCategorySubmenu(
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int visibleHeight,
            int screenWidth,
            int screenHeight,
            Font font,
            int rowHeight,
            int maxVisibleItems,
            boolean showBackButton,
            java.util.List<String> subCategories,
            String category,
            CallbackInfo ci
    ) {
        dbeNpc$sortVisibleEntries(subCategories);
        if (dbeNpc$hoverSuppression.isSuppressed(mouseX, mouseY)) {
            // While suppressed, a hovered category row is ignored. With no category the original
            // method still runs.
            if (category != null) {
                ci.cancel();
            }
            return;
        }

        // Passing over other main-menu rows on the way into the open submenu does not switch
        // categories, because the pointer is already inside the submenu rectangle.
        if (category != null && dbeNpc$isInActiveSubmenu(
                mouseX,
                mouseY,
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                showBackButton,
                maxVisibleItems,
                screenWidth,
                screenHeight,
                font
        )) {
            ci.cancel();
            return;
        }

        // Hovering the already-open category keeps its scroll position. A different category
        // resets the scroll to zero. The width is recomputed each time, because the visible
        // children depend on the active blueprint.
        if (category != null && dbeNpc$hasSubmenuItems(category)) {
            if (!category.equals(this.hoveredCategory)) {
                this.hoveredCategory = category;
                this.subScrollAmount = 0.0D;
            }
            this.subMenuWidth = dbeNpc$submenuWidth(font, category);
            ci.cancel();
            return;
        }

        // No category row is hovered. The submenu closes when the pointer is over the main menu
        // (for example a node row) or outside the submenu, and stays open only while the pointer
        // is inside it. If the open category has no items, nothing is cancelled and the original
        // logic runs.
        if (category == null && dbeNpc$hasSubmenuItems(this.hoveredCategory)) {
            MgmcBlueprintSubmenuLayout layout = dbeNpc$layoutSubmenu(
                    font,
                    menuX,
                    menuWidth,
                    contentY,
                    rowHeight,
                    showBackButton,
                    maxVisibleItems,
                    screenWidth,
                    screenHeight,
                    dbeNpc$submenuItemCount(this.hoveredCategory)
            );
            boolean inMainMenu = mouseX >= menuX && mouseX <= menuX + menuWidth
                    && mouseY >= contentY && mouseY <= contentY + visibleHeight;
            boolean inSubmenu = layout.contains(mouseX, mouseY);
            if (inMainMenu || !inSubmenu) {
                dbeNpc$clearHoveredCategory();
            }
            ci.cancel();
        }
    }

    /**
     * Index 8 is renderCategoryMode's maxVisibleItems: graphics and font are 0 and 1, and the ints
     * follow from 2.
     */
    @ModifyArg(
            method = "renderNodeMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/menu/BlueprintMenu;renderCategoryMode(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIIIIIIII)V"
            ),
            index = 8,
            remap = false
    )
    private int dbeNpc$limitCategoryMenuRows(int original) {
        return DBE_NPC_MAX_MENU_ROWS;
    }

    @ModifyArg(
            method = "renderNodeMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/menu/BlueprintMenu;renderSearchResults(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIIIIII)V"
            ),
            index = 8,
            remap = false
    )
    private int dbeNpc$limitSearchMenuRows(int original) {
        return DBE_NPC_MAX_MENU_ROWS;
    }

    /**
     * Ordinal 1 picks the second double parameter, menuY (menuX is ordinal 0). The input mixin
     * applies the same stableMenuY, so clicks line up with what is drawn.
     */
    @ModifyVariable(method = "renderNodeMenu", at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false)
    private double dbeNpc$stabilizeRenderedMenuY(double menuY, GuiGraphics graphics, Font font, int mouseX, int mouseY, double menuX, double originalMenuY, int screenWidth, int screenHeight) {
        return MgmcBlueprintMenuLayout.stableMenuY((BlueprintMenu) (Object) this, menuY, screenHeight);
    }

    /**
     * Runs before drawing so the rows rendered are already filtered and ordered.
     */
    @Inject(method = "renderCategoryMode", at = @At("HEAD"))
    private void dbeNpc$sortCategoryMenuEntries(
            GuiGraphics graphics,
            Font font,
            int menuX,
            int contentY,
            int menuWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int maxVisibleItems,
            int rowHeight,
            int filterBannerHeight,
            int screenWidth,
            CallbackInfo ci
    ) {
        dbeNpc$sortVisibleEntries(null);
    }

    @Inject(method = "renderCategoryMode", at = @At("TAIL"))
    private void dbeNpc$renderMainMenuSeparators(
            GuiGraphics graphics,
            Font font,
            int menuX,
            int contentY,
            int menuWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int maxVisibleItems,
            int rowHeight,
            int filterBannerHeight,
            int screenWidth,
            CallbackInfo ci
    ) {
        // Off the root path a back row is also drawn. Example: 3 subcategories and 2 nodes below
        // the root give 6 rows for separator placement.
        int rowCount = this.filteredSubCategories.size() + this.filteredDirectNodes.size();
        if (!"node_category".equals(this.currentPath)) {
            rowCount++;
        }
        MgmcBlueprintMenuPresentation.renderSeparators(
                graphics,
                menuX,
                menuWidth,
                rowCount,
                rowHeight,
                this.lastMenuContentY,
                this.lastMenuHeight,
                this.scrollAmount
        );
    }

    /**
     * With nothing to show, the method returns without cancelling and leaves the original renderer
     * in charge.
     */
    @Inject(method = "renderSubmenu", at = @At("HEAD"), cancellable = true)
    private void dbeNpc$renderCategorySubmenu(
            GuiGraphics graphics,
            Font font,
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            CallbackInfo ci
    ) {
        if (!dbeNpc$hasSubmenuItems(this.hoveredCategory)) {
            return;
        }
        dbeNpc$sortVisibleEntries(null);

        java.util.List<String> childCategories = dbeNpc$childCategories(this.hoveredCategory);
        // Visible child categories take priority. Nodes are listed only when the category has no
        // visible subcategories, matching dbeNpc$submenuItemCount and dbeNpc$submenuWidth.
        java.util.List<NodeDefinition> childNodes = childCategories.isEmpty()
                ? dbeNpc$nodeCategories(this.hoveredCategory)
                : java.util.List.of();
        int itemCount = childCategories.isEmpty() ? childNodes.size() : childCategories.size();
        MgmcBlueprintSubmenuLayout layout = dbeNpc$layoutSubmenu(
                font,
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                !"node_category".equals(this.currentPath),
                maxVisibleItems,
                screenWidth,
                screenHeight,
                itemCount
        );
        // The presentation helper returns the adjusted scroll offset, which is stored back so the
        // next frame continues from it. The final flag is true when category names are listed
        // rather than node names.
        this.subScrollAmount = MgmcBlueprintMenuPresentation.renderSubmenu(
                graphics,
                font,
                mouseX,
                mouseY,
                layout,
                rowHeight,
                this.subScrollAmount,
                childCategories.isEmpty()
                        ? childNodes.stream().map(NodeDefinition::name).toList()
                        : childCategories,
                !childCategories.isEmpty()
        );
        ci.cancel();
    }

    /**
     * Checks the manager's unfiltered subcategory list, or the node list after both compatibility
     * and candidate filtering.
     */
    private boolean dbeNpc$hasSubmenuItems(String category) {
        return category != null
                && (!BlueprintCategoryManager.getCategoryData(category).subCategories.isEmpty()
                || !dbeNpc$nodeCategories(category).isEmpty());
    }

    /**
     * Uses the same layout as rendering, so "inside" means exactly the drawn submenu rectangle.
     */
    private boolean dbeNpc$isInActiveSubmenu(
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            boolean showBackButton,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            Font font
    ) {
        if (!dbeNpc$hasSubmenuItems(this.hoveredCategory)) {
            return false;
        }
        return dbeNpc$layoutSubmenu(
                font,
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                showBackButton,
                maxVisibleItems,
                screenWidth,
                screenHeight,
                dbeNpc$submenuItemCount(this.hoveredCategory)
        ).contains(mouseX, mouseY);
    }

    @Unique
    private MgmcBlueprintSubmenuLayout dbeNpc$layoutSubmenu(
            Font font,
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            boolean showBackButton,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            int itemCount
    ) {
        // Side effect: writes subMenuWidth for the hovered category before the layout reads it.
        // hoveredIndex is -1 when the category is not in the filtered list.
        this.subMenuWidth = dbeNpc$submenuWidth(font, this.hoveredCategory);
        int hoveredIndex = this.filteredSubCategories.indexOf(this.hoveredCategory);
        return MgmcBlueprintSubmenuLayout.calculate(
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                showBackButton,
                maxVisibleItems,
                screenWidth,
                screenHeight,
                this.subMenuWidth,
                itemCount,
                hoveredIndex,
                this.scrollAmount
        );
    }

    @Unique
    private int dbeNpc$submenuWidth(Font font, String category) {
        // The width is measured from the same strings that renderSubmenu draws.
        java.util.List<String> childCategories = dbeNpc$childCategories(category);
        return childCategories.isEmpty()
                ? MgmcBlueprintMenuPresentation.submenuWidth(
                        font,
                        dbeNpc$nodeCategories(category).stream().map(NodeDefinition::name).toList()
                )
                : MgmcBlueprintMenuPresentation.submenuWidth(font, childCategories);
    }

    @Unique
    private int dbeNpc$submenuItemCount(String category) {
        java.util.List<String> childCategories = dbeNpc$childCategories(category);
        return childCategories.isEmpty() ? dbeNpc$nodeCategories(category).size() : childCategories.size();
    }

    @Unique
    private java.util.List<String> dbeNpc$childCategories(String category) {
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        return MgmcBlueprintMenuCategoryOrder.sortedCopy(
                BlueprintCategoryManager.getCategoryData(category).subCategories.stream()
                        .filter(childCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                                blueprintName,
                                childCategory
                        ))
                        .toList()
        );
    }

    /**
     * Despite the name, this returns nodes: those passing the target's isNodeCompatible and the
     * candidate filter, sorted for the given category.
     */
    @Unique
    private java.util.List<NodeDefinition> dbeNpc$nodeCategories(String category) {
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        return MgmcBlueprintMenuCategoryOrder.sortedNodesCopy(
                category,
                BlueprintCategoryManager.getNodesInCategory(category).stream()
                        .filter(this::isNodeCompatible)
                        .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(blueprintName, node))
                        .toList()
        );
    }

    /**
     * The shadow lists are replaced by new ArrayList copies before sorting, so the in-place sorts
     * always have a mutable list. The caller's subCategories list is filtered in place instead.
     */
    @Unique
    private void dbeNpc$sortVisibleEntries(java.util.List<String> subCategories) {
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        this.filteredSubCategories = dbeNpc$visibleCategories(this.filteredSubCategories, blueprintName);
        this.filteredDirectNodes = dbeNpc$visibleNodes(this.filteredDirectNodes, blueprintName);
        MgmcBlueprintMenuCategoryOrder.sortInPlace(this.filteredSubCategories);
        MgmcBlueprintMenuCategoryOrder.sortNodesInPlace(this.currentPath, this.filteredDirectNodes);
        if (subCategories != null) {
            dbeNpc$removeHiddenCategories(subCategories, blueprintName);
            MgmcBlueprintMenuCategoryOrder.sortInPlace(subCategories);
        }
    }

    @Unique
    private java.util.List<String> dbeNpc$visibleCategories(java.util.List<String> categories, String blueprintName) {
        // Stream.toList results are unmodifiable, so the copy is wrapped in an ArrayList for
        // sortInPlace.
        return new java.util.ArrayList<>(categories.stream()
                .filter(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintName, category))
                .toList());
    }

    @Unique
    private java.util.List<NodeDefinition> dbeNpc$visibleNodes(java.util.List<NodeDefinition> nodes, String blueprintName) {
        return new java.util.ArrayList<>(nodes.stream()
                .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(blueprintName, node))
                .toList());
    }

    @Unique
    private void dbeNpc$removeHiddenCategories(java.util.List<String> categories, String blueprintName) {
        try {
            categories.removeIf(category -> !MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintName, category));
        } catch (UnsupportedOperationException ignored) {
            // Unmodifiable lists are left unfiltered.
        }
    }
}
