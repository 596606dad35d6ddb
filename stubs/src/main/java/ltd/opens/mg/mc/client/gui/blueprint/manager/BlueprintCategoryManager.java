// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the categories of node types (by the category path of their definitions).
package ltd.opens.mg.mc.client.gui.blueprint.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

public final class BlueprintCategoryManager {
    /** A category: its path and the paths of the categories directly under it. */
    public static final class CategoryData {
        public final String path;
        public final List<String> subCategories;

        public CategoryData(String path, List<String> subCategories) {
            this.path = path;
            this.subCategories = subCategories;
        }
    }

    private BlueprintCategoryManager() {
    }

    public static CategoryData getCategoryData(String path) {
        String prefix = path == null || path.isEmpty() ? "" : path + ".";
        TreeSet<String> children = new TreeSet<>();
        for (NodeDefinition definition : NodeRegistry.getAll()) {
            String category = definition.category();
            if (category.startsWith(prefix) && category.length() > prefix.length()) {
                String rest = category.substring(prefix.length());
                int dot = rest.indexOf('.');
                children.add(prefix + (dot < 0 ? rest : rest.substring(0, dot)));
            }
        }
        return new CategoryData(path, new ArrayList<>(children));
    }

    public static List<NodeDefinition> getNodesInCategory(String path) {
        List<NodeDefinition> result = new ArrayList<>();
        for (NodeDefinition definition : NodeRegistry.getAll()) {
            if (definition.category().equals(path)) {
                result.add(definition);
            }
        }
        return result;
    }
}
