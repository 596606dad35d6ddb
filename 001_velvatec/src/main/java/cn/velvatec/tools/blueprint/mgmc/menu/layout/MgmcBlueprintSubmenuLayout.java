/*
 * Computes where a submenu opens beside the main menu. Its row count is capped by the item count,
 * the caller's limit, the screen height and a fixed six, with a minimum of one. It sits right of
 * the menu, or flips to the left when it would overflow. It lines up with the hovered category
 * row, and both axes are clamped to a 5-pixel screen margin.
 */
package cn.velvatec.tools.blueprint.mgmc.menu.layout;

public record MgmcBlueprintSubmenuLayout(int x, int y, int width, int height, int visibleItems) {
    private static final int MAX_VISIBLE_ITEMS = 6;

    /**
     * Both edges are inclusive, so a point on the right or bottom border counts as inside.
     */
    public boolean contains(int mouseX, int mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    public static MgmcBlueprintSubmenuLayout calculate(int menuX, int menuWidth, int contentY, int rowHeight,
                                                       boolean showBackButton, int maxVisibleItems,
                                                       int screenWidth, int screenHeight, int submenuWidth,
                                                       int itemCount, int hoveredCategoryIndex, double scrollAmount) {
        int maxScreenItems = Math.max(1, (screenHeight - 10 - 6) / rowHeight);
        // Example: itemCount 10, maxVisibleItems 8, screenHeight 100 and rowHeight 18 give
        // maxScreenItems = 84/18 = 4, so 4 rows and a height of 4*18+6 = 78. An itemCount of 0
        // still yields one row.
        int visibleItems = Math.max(1, Math.min(itemCount, Math.min(Math.min(maxVisibleItems, maxScreenItems), MAX_VISIBLE_ITEMS)));
        int submenuHeight = visibleItems * rowHeight + 6;
        int rawX = menuX + menuWidth + submenuWidth > screenWidth
                ? menuX - submenuWidth
                : menuX + menuWidth;
        int maxX = Math.max(5, screenWidth - submenuWidth - 5);
        int x = Math.max(5, Math.min(rawX, maxX));
        int hoveredIndex = (showBackButton ? 1 : 0) + hoveredCategoryIndex;
        // When shown, the back button takes the first row, so the hovered category shifts down one
        // row. The scroll amount is truncated to int and moves the submenu up by that many pixels.
        int rawY = contentY + 3 + hoveredIndex * rowHeight - (int) scrollAmount;
        int maxY = Math.max(5, screenHeight - submenuHeight - 5);
        int y = Math.max(5, Math.min(rawY, maxY));
        return new MgmcBlueprintSubmenuLayout(x, y, submenuWidth, submenuHeight, visibleItems);
    }
}
