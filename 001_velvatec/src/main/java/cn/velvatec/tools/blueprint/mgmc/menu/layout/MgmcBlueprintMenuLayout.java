/*
 * Clamps the blueprint menu's top edge so the whole menu fits on screen. The height is always
 * reserved for six rows, not the current item count, so the result depends only on the search
 * query, the filter state and the screen height.
 */
package cn.velvatec.tools.blueprint.mgmc.menu.layout;

import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;

public final class MgmcBlueprintMenuLayout {
    private static final int SCREEN_PADDING = 5;
    private static final int SEARCH_BOX_HEIGHT = 25;
    private static final int SEARCH_TO_CONTENT_GAP = 2;
    private static final int ROW_HEIGHT = 18;
    private static final int MENU_CONTENT_PADDING = 6;
    private static final int PATH_BANNER_HEIGHT = 12;
    private static final int FILTER_BANNER_HEIGHT = 14;
    private static final int MAX_VISIBLE_ROWS = 6;

    private MgmcBlueprintMenuLayout() {
    }

    public static double stableMenuY(BlueprintMenu menu, double requestedY, int screenHeight) {
        int contentHeight = ROW_HEIGHT * MAX_VISIBLE_ROWS + MENU_CONTENT_PADDING;
        // The path banner counts only while the search query is empty. The filter banner counts
        // only when the query is empty and a filter type or custom type id is set.
        int bannerHeight = menu.getSearchQuery().isEmpty() ? PATH_BANNER_HEIGHT : 0;
        if (menu.getSearchQuery().isEmpty() && (menu.getFilterType() != null || menu.getFilterCustomTypeId() != null)) {
            bannerHeight += FILTER_BANNER_HEIGHT;
        }
        int totalHeight = SEARCH_BOX_HEIGHT + SEARCH_TO_CONTENT_GAP + contentHeight + bannerHeight;
        // Example: screenHeight 300, no query and no filter gives a total of 25+2+114+12 = 153, so
        // maxY = 300-153-5 = 142, and a requested 200 returns 142. On a screen shorter than the
        // menu, maxY falls to 5.
        double maxY = Math.max(SCREEN_PADDING, screenHeight - totalHeight - SCREEN_PADDING);
        return Math.max(SCREEN_PADDING, Math.min(requestedY, maxY));
    }
}
