package cn.velvatec.tools.blueprint.mgmc.menu.bridge;

/**
 * Hover controls the node menu of the blueprint editor gains through its mixin, so menu
 * navigation can clear, restore and pause the hovered category.
 */
public interface MgmcBlueprintMenuAccess {
    void dbeNpc$clearHoveredCategory();

    /**
     * Puts back a hovered category and its sub-list scroll position saved earlier.
     */
    void dbeNpc$restoreHoveredCategory(String hoveredCategory, double subScrollAmount);

    void dbeNpc$suppressHoverUntilMouseMove();
}
