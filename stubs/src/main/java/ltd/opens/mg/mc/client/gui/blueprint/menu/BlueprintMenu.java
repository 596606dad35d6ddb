// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the add-node menu of the blueprint editor: the category path, search text and scroll.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

public class BlueprintMenu {
    private String currentPath = "";
    private String searchQuery = "";
    private double scrollAmount;
    private double subScrollAmount;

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
