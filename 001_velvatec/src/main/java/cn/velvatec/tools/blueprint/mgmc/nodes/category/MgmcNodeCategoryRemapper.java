package cn.velvatec.tools.blueprint.mgmc.nodes.category;

import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintMenuCategoryOrder;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

/**
 * Moves registered nodes into the category the node menu lists them under, whichever mod
 * registered them; nodes the menu order does not list keep their category.
 */
public final class MgmcNodeCategoryRemapper {
    private MgmcNodeCategoryRemapper() {
    }

    /**
     * Only nodes registered before this call are seen. A node registered later keeps the category
     * it was given.
     */
    public static void apply() {
        for (NodeDefinition node : NodeRegistry.getAll()) {
            // Spark animation graph nodes live in their own menu area and keep their categories.
            if (Boolean.TRUE.equals(node.properties().get("spark_animation_graph_node"))) {
                continue;
            }
            String category = MgmcBlueprintMenuCategoryOrder.categoryOfNode(node.id());
            // null means the menu order does not list the node. An equal category needs no
            // re-registration.
            if (category == null || category.equals(node.category())) {
                continue;
            }
            // A definition's category is fixed, so the node is registered again under the same id
            // with everything else unchanged.
            NodeRegistry.register(new NodeDefinition(node.id(), node.name(), category, node.color(),
                    node.inputs(), node.outputs(), node.properties()));
        }
    }
}
