/*
 * Drives click and Escape navigation through a blueprint node menu whose current path is a dotted
 * category name under the root "node_category". A category click goes through
 * handleCategoryMenuClick, which checks the back row first, then the open submenu beside a hovered
 * category, and then the rows of the main list. Escape goes through handleEscAsMenuBack. Entering
 * a category records a per-menu ReturnState, so going back can restore the earlier scroll offsets
 * and hover. Both per-menu maps are weakly keyed, so their entries go away with the menu object. A
 * consumed submenu click leaves a flag that the next isInsideSubCategoryMenu call reads once and
 * clears.
 */
package cn.velvatec.ui.blueprint.mgmc;

import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.tools.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCandidateFilter;
import cn.velvatec.tools.blueprint.mgmc.menu.layout.MgmcBlueprintSubmenuLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

public final class MgmcBlueprintMenuNavigation
{

    private MgmcBlueprintMenuNavigation() {}

    /**
     * Result of a handled click: a null node means the click only moved between categories, while
     * the handlers return null themselves when the click is not handled.
     */
    public record ClickResult(NodeDefinition node)
    {
        
    }

    /**
     * Snapshot taken when a category is entered: the path to go back to, the category whose
     * submenu was open (null when entered from the main list), and both scroll offsets.
     */
    private record ReturnState(String returnPath, String hoveredCategory, double scrollAmount, double subScrollAmount) {}

    /**
     * For each menu, maps each entered category path to the state to restore when leaving it; the
     * inner map is created on the first record.
     */
    private static final Map<BlueprintMenu, Map<String, ReturnState>> returnStates = new WeakHashMap<>();

    // Set when a submenu click was consumed, so the following inside-check still reports the click as handled.
    private static final Map<BlueprintMenu, Boolean> handledSubCategoryClick = new WeakHashMap<>();

    // Returns null when the key press is not handled here.
    public static Boolean handleEscAsMenuBack(BlueprintMenu menu, KeyEvent event)
    {
        // Repeats or releases of Escape, and any Escape while a search query is typed, fall
        // through with null.
        if (event.key() != GLFW.GLFW_KEY_ESCAPE || event.action() != GLFW.GLFW_PRESS || !menu.getSearchQuery().isEmpty())
            return null;
        if (returnOneMenuLevel(menu))
            return true;
        // Reached only at the root or with a null path, because returnOneMenuLevel moves up from
        // every other path; at the root the hover is dropped and false reports the key as not
        // consumed.
        if ("node_category".equals(menu.getCurrentPath())) {
            clearHoveredCategory(menu);
            suppressHoverUntilMouseMove(menu);
            return false;
        }
        // A null path falls back to the root with both scrolls reset.
        menu.setCurrentPath("node_category");
        menu.setScrollAmount(0.0);
        menu.setSubScrollAmount(0.0);
        clearHoveredCategory(menu);
        suppressHoverUntilMouseMove(menu);
        return true;
    }

    public static ClickResult handleCategoryMenuClick(BlueprintMenu menu, MouseButtonEvent event, double menuX, int screenWidth, int screenHeight, Predicate<NodeDefinition> compatible)
    {
        // Only the left button (0) with an empty search query navigates categories.
        if (event.buttonInfo().button() != 0 || !menu.getSearchQuery().isEmpty())
            return null;

        // The menu flips to the left of its anchor when it would cross the right screen edge; e.g.
        // menuX 700, width 150 and screen 800 give x 550.
        int x = (int) menuX;
        int displayWidth = menu.getMenuWidth();
        if (x + displayWidth > screenWidth)
            x -= displayWidth;

        // The back row is checked first, so a click on it never also selects a submenu or list
        // row.
        if (returnToRecordedPath(menu, event, x, displayWidth))
            return new ClickResult(null);

        ClickResult subClick = enterHoveredSubCategory(menu, event, x, displayWidth, screenWidth, screenHeight, compatible);
        if (subClick != null)
            return subClick;

        // Rows start 3 px below the content top, shifted by scroll; below the root the first 18 px
        // row is the back row, so category rows start one row lower. E.g. content Y 40, scroll 0,
        // not at root: the first category row spans 61 to 79.
        int renderY = menu.getLastMenuContentY() + 3 - (int) menu.getScrollAmount();
        renderY += "node_category".equals(menu.getCurrentPath()) ? 0 : 18;

        String blueprintId = MgmcBlueprintMenuContext.activeBlueprintName();
        // Filtered and sorted the same way as in subCategoryLayout, so the row hit here is the row
        // the submenu is anchored to.
        List<String> filteredSubCategories = MgmcBlueprintMenuCategoryOrder.sortedCopy(menu.getFilteredSubCategories()
                .stream()
                .filter(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintId, subCategory))
                .toList());
        for (String subCategory : filteredSubCategories) {
            // Bounds are inclusive, so a y on the border between two rows selects the upper one.
            if (event.x() >= x && event.x() <= x + displayWidth && event.y() >= renderY && event.y() <= renderY + 18) {
                // No hovered category is stored, so going back from the entered category shows the
                // list without a submenu open.
                recordReturnState(menu, subCategory, new ReturnState(menu.getCurrentPath(), null, menu.getScrollAmount(), menu.getSubScrollAmount()));
                menu.setCurrentPath(subCategory);
                menu.setScrollAmount(0.0);
                menu.setSubScrollAmount(0.0);
                clearHoveredCategory(menu);
                suppressHoverUntilMouseMove(menu);
                return new ClickResult(null);
            }
            renderY += 18;
        }
        // Null means the click missed every row and is left to the caller.
        return null;
    }

    public static boolean isInsideSubCategoryMenu(
            BlueprintMenu menu,
            double mouseX,
            double mouseY,
            double menuX,
            int screenWidth,
            int screenHeight,
            Predicate<NodeDefinition> compatible
    ) {
        // A click consumed by enterHoveredSubCategory may already have moved the path and cleared
        // the hover, so the flag keeps this check true for that one call; remove clears the flag
        // either way.
        if (Boolean.TRUE.equals(handledSubCategoryClick.remove(menu)))
            return true;
        if (!menu.getSearchQuery().isEmpty())
            return false;
        // Same left flip as handleCategoryMenuClick, so the layout matches the one used for
        // clicks.
        int x = (int) menuX;
        int displayWidth = menu.getMenuWidth();
        if (x + displayWidth > screenWidth)
            x -= displayWidth;
        MgmcBlueprintSubmenuLayout layout = subCategoryLayout(
                menu,
                x,
                displayWidth,
                screenWidth,
                screenHeight,
                compatible
        );
        return layout != null && layout.contains((int) mouseX, (int) mouseY);
    }

    private static ClickResult enterHoveredSubCategory(
            BlueprintMenu menu,
            MouseButtonEvent event,
            int menuX,
            int menuWidth,
            int screenWidth,
            int screenHeight,
            Predicate<NodeDefinition> compatible
    ) {
        // The submenu belongs to the hovered category of the main list; without one there is
        // nothing to click.
        String hovered = menu.getHoveredCategory();
        if (hovered == null)
            return null;
        BlueprintCategoryManager.CategoryData data = BlueprintCategoryManager.getCategoryData(hovered);
        String blueprintId = MgmcBlueprintMenuContext.activeBlueprintName();
        List<String> subCategories = MgmcBlueprintMenuCategoryOrder.sortedCopy(data.subCategories.stream()
                .filter(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintId, subCategory))
                .toList());
        // A category with visible subcategories lists only those; its own compatible nodes are
        // listed only when it has none.
        List<NodeDefinition> nodes = subCategories.isEmpty()
                ? compatibleNodes(menu, hovered, compatible)
                : List.of();
        if (subCategories.isEmpty() && nodes.isEmpty())
            return null;

        int itemHeight = 18;
        MgmcBlueprintSubmenuLayout layout = subCategoryLayout(
                menu,
                menuX,
                menuWidth,
                screenWidth,
                screenHeight,
                compatible
        );
        // Clicks outside the submenu rectangle return null and fall through to the main-list rows.
        if (layout == null || !layout.contains((int) event.x(), (int) event.y()))
            return null;
        int itemCount = subCategories.isEmpty() ? nodes.size() : subCategories.size();
        for (int index = 0; index < itemCount; index++) {
            // Rows use the same 3 px inset and 18 px step as the main list, offset by the
            // submenu's own scroll.
            int itemY = layout.y() + 3 + index * itemHeight - (int) menu.getSubScrollAmount();
            if (event.y() >= itemY && event.y() <= itemY + itemHeight) {
                if (subCategories.isEmpty()) {
                    // The flag is set before returning the node so the inside-check that follows
                    // also treats the click as handled.
                    handledSubCategoryClick.put(menu, true);
                    return new ClickResult(nodes.get(index));
                }
                String target = subCategories.get(index);
                // Records the hovered category and both scrolls, so backing out of the target
                // reopens this submenu at the same position.
                recordReturnState(menu, target, new ReturnState(menu.getCurrentPath(), hovered, menu.getScrollAmount(), menu.getSubScrollAmount()));
                menu.setCurrentPath(target);
                menu.setScrollAmount(0.0);
                menu.setSubScrollAmount(0.0);
                handledSubCategoryClick.put(menu, true);
                clearHoveredCategory(menu);
                suppressHoverUntilMouseMove(menu);
                return new ClickResult(null);
            }
        }
        return null;
    }

    private static MgmcBlueprintSubmenuLayout subCategoryLayout(
            BlueprintMenu menu,
            int menuX,
            int menuWidth,
            int screenWidth,
            int screenHeight,
            Predicate<NodeDefinition> compatible
    ) {
        String hovered = menu.getHoveredCategory();
        if (hovered == null)
            return null;
        BlueprintCategoryManager.CategoryData data = BlueprintCategoryManager.getCategoryData(hovered);
        String blueprintId = MgmcBlueprintMenuContext.activeBlueprintName();
        boolean hasSubs = data.subCategories.stream()
                .anyMatch(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintId, subCategory));
        // No submenu opens for a category with neither visible subcategories nor compatible nodes.
        if (!hasSubs && compatibleNodes(menu, hovered, compatible).isEmpty())
            return null;
        // The submenu sits beside the hovered category's row, so its index is taken from the same
        // filtered, sorted list used for the main rows; a hovered category missing from that list
        // yields no layout.
        int index = MgmcBlueprintMenuCategoryOrder.sortedCopy(menu.getFilteredSubCategories()
                .stream()
                .filter(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintId, subCategory))
                .toList()).indexOf(hovered);
        if (index < 0)
            return null;
        int width = menu.getSubMenuWidth();
        int itemHeight = 18;
        // Rows that fit in the menu minus 6 px of padding, at least one; e.g. a 150 px menu holds
        // (150 - 6) / 18 = 8 rows.
        int visibleItems = Math.max(1, (menu.getLastMenuHeight() - 6) / itemHeight);
        return MgmcBlueprintSubmenuLayout.calculate(
                menuX,
                menuWidth,
                menu.getLastMenuContentY(),
                itemHeight,
                !"node_category".equals(menu.getCurrentPath()),
                visibleItems,
                screenWidth,
                screenHeight,
                width,
                submenuItemCount(menu, hovered, compatible),
                index,
                menu.getScrollAmount()
        );
    }

    private static boolean returnToRecordedPath(BlueprintMenu menu, MouseButtonEvent event, int menuX, int menuWidth) {
        String currentPath = menu.getCurrentPath();
        if ("node_category".equals(currentPath))
            return false;
        // The back row is the first row of every non-root list, at the same offset as category
        // rows at the root.
        int backY = menu.getLastMenuContentY() + 3 - (int) menu.getScrollAmount();
        if (event.x() < menuX || event.x() > menuX + menuWidth || event.y() < backY || event.y() > backY + 18)
            return false;
        return returnOneMenuLevel(menu);
    }

    private static boolean returnOneMenuLevel(BlueprintMenu menu) {
        String currentPath = menu.getCurrentPath();
        String fallbackParent = parentCategory(currentPath);
        ReturnState state = returnStates.getOrDefault(menu, Map.of()).get(currentPath);
        // The recorded state is used only if it leads to the computed parent, so a stale record
        // cannot send the menu elsewhere; equals against a null parent is false.
        if (state != null && state.returnPath().equals(fallbackParent)) {
            clearReturnPath(menu, currentPath);
            menu.setCurrentPath(state.returnPath());
            menu.setScrollAmount(state.scrollAmount());
            menu.setSubScrollAmount(state.subScrollAmount());
            restoreHoveredCategory(menu, state.hoveredCategory(), state.subScrollAmount());
            suppressHoverUntilMouseMove(menu);
            return true;
        }
        // Only a null path or the root has no parent.
        if (fallbackParent == null)
            return false;
        // Without a matching record the menu moves up to the parent path with scrolls reset and no
        // hover.
        clearReturnPath(menu, currentPath);
        menu.setCurrentPath(fallbackParent);
        menu.setScrollAmount(0.0);
        menu.setSubScrollAmount(0.0);
        clearHoveredCategory(menu);
        suppressHoverUntilMouseMove(menu);
        return true;
    }

    private static String parentCategory(String currentPath) {
        if (currentPath == null || "node_category".equals(currentPath))
            return null;
        int separator = currentPath.lastIndexOf('.');
        // A last dot at or before the root's length means a direct child of the root:
        // "node_category.math" has its dot at 13 and returns the root, while
        // "node_category.math.trig" returns "node_category.math". A path with no dot gives -1 and
        // also returns the root.
        if (separator <= "node_category".length())
            return "node_category";
        return currentPath.substring(0, separator);
    }

    private static void recordReturnState(BlueprintMenu menu, String path, ReturnState state) {
        // Replaces any earlier state recorded for the same path.
        returnStates.computeIfAbsent(menu, unused -> new HashMap<>()).put(path, state);
    }

    private static void clearReturnPath(BlueprintMenu menu, String path) {
        Map<String, ReturnState> pathsForMenu = returnStates.get(menu);
        if (pathsForMenu != null)
            pathsForMenu.remove(path);
    }

    /**
     * This hook and the two below act only when the menu implements MgmcBlueprintMenuAccess and
     * otherwise do nothing.
     */
    private static void clearHoveredCategory(BlueprintMenu menu) {
        if (menu instanceof MgmcBlueprintMenuAccess access) access.dbeNpc$clearHoveredCategory();
    }

    private static void restoreHoveredCategory(BlueprintMenu menu, String hoveredCategory, double subScrollAmount) {
        if (menu instanceof MgmcBlueprintMenuAccess access) access.dbeNpc$restoreHoveredCategory(hoveredCategory, subScrollAmount);
    }

    private static void suppressHoverUntilMouseMove(BlueprintMenu menu) {
        if (menu instanceof MgmcBlueprintMenuAccess access) access.dbeNpc$suppressHoverUntilMouseMove();
    }

    private static int submenuItemCount(BlueprintMenu menu, String category, Predicate<NodeDefinition> compatible) {
        BlueprintCategoryManager.CategoryData data = BlueprintCategoryManager.getCategoryData(category);
        String blueprintId = MgmcBlueprintMenuContext.activeBlueprintName();
        long subCategories = data.subCategories.stream()
                .filter(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintId, subCategory))
                .count();
        // Subcategories take precedence, matching enterHoveredSubCategory; the node count is used
        // only when no subcategory is visible.
        return subCategories > 0 ? (int) subCategories : compatibleNodes(menu, category, compatible).size();
    }

    private static List<NodeDefinition> compatibleNodes(BlueprintMenu menu, String category, Predicate<NodeDefinition> compatible) {
        // Nodes must pass both the caller's compatibility test and the visibility filter for the
        // active blueprint before they are ordered.
        return MgmcBlueprintMenuCategoryOrder.sortedNodesCopy(category, BlueprintCategoryManager.getNodesInCategory(category).stream()
                .filter(compatible)
                .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(MgmcBlueprintMenuContext.activeBlueprintName(), node))
                .toList());
    }
}
