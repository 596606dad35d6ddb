// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the add-node menu of the blueprint editor: the category path, search text and scroll.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import java.util.ArrayList;
import java.util.List;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public class BlueprintMenu {
    private NodeDefinition.PortType filterType;
    private String filterCustomTypeId;
    private boolean lookingForInput;
    private String hoveredCategory;
    private List<String> filteredSubCategories = new ArrayList<>();
    private int menuWidth = 140;
    private int subMenuWidth = 140;
    private int lastMenuContentY;
    private int lastMenuHeight;

    public NodeDefinition.PortType getFilterType() {
        return filterType;
    }

    public String getFilterCustomTypeId() {
        return filterCustomTypeId;
    }

    /** Limits the menu to nodes with a port of the type; lookingForInput says whether the port must be an input. */
    public void setFilter(NodeDefinition.PortType type, String customTypeId, boolean lookingForInput) {
        this.filterType = type;
        this.filterCustomTypeId = customTypeId;
        this.lookingForInput = lookingForInput;
    }

    public boolean isLookingForInput() {
        return lookingForInput;
    }

    public String getHoveredCategory() {
        return hoveredCategory;
    }

    public void setHoveredCategory(String hoveredCategory) {
        this.hoveredCategory = hoveredCategory;
    }

    public List<String> getFilteredSubCategories() {
        return filteredSubCategories;
    }

    public void setFilteredSubCategories(List<String> categories) {
        this.filteredSubCategories = categories;
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public int getSubMenuWidth() {
        return subMenuWidth;
    }

    public int getLastMenuContentY() {
        return lastMenuContentY;
    }

    public int getLastMenuHeight() {
        return lastMenuHeight;
    }

    private String currentPath = "";
    private String searchQuery = "";
    private double scrollAmount;
    private double subScrollAmount;
    /** The search box at the top of the menu; typing into it sets the search query. */
    private final net.minecraft.client.gui.components.EditBox searchEditBox = createSearchEditBox();

    private net.minecraft.client.gui.components.EditBox createSearchEditBox() {
        net.minecraft.client.gui.components.EditBox box = new net.minecraft.client.gui.components.EditBox(
                net.minecraft.client.Minecraft.getInstance().font, 0, 0, menuWidth, 14, net.minecraft.network.chat.Component.empty());
        box.setResponder(text -> searchQuery = text);
        return box;
    }

    public net.minecraft.client.gui.components.EditBox getSearchEditBox() {
        return searchEditBox;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        if (!searchEditBox.getValue().equals(searchQuery)) searchEditBox.setValue(searchQuery);
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = scrollAmount;
    }

    public double getSubScrollAmount() {
        return subScrollAmount;
    }

    public void setSubScrollAmount(double subScrollAmount) {
        this.subScrollAmount = subScrollAmount;
    }
}
