package cn.velvatec.tools.blueprint.mgmc.menu.filter;

import cn.velvatec.tools.blueprint.mgmc.menu.area.MgmcBlueprintMenuArea;
import cn.velvatec.tools.blueprint.mgmc.menu.area.MgmcBlueprintMenuAreaResolver;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

/**
 * Which nodes and categories the node menu offers for a blueprint, by the menu area the blueprint
 * resolves to: Spark animation graphs offer only Spark animation nodes, state-tree execution
 * blueprints also offer the state-tree nodes, every other blueprint the remaining MGMC nodes.
 */
public final class MgmcBlueprintMenuCandidateFilter {
    private MgmcBlueprintMenuCandidateFilter() {
    }

    public static boolean isNodeVisible(String blueprintName, NodeDefinition node) {
        // Null and globally hidden nodes are rejected before any area rule is applied.
        if (MgmcBlueprintMenuSpecialNodes.isGloballyHidden(node)) {
            return false;
        }
        MgmcBlueprintMenuArea area = MgmcBlueprintMenuAreaResolver.resolve(blueprintName);
        // Spark graphs offer Spark nodes and nothing else.
        if (area == MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT) {
            return MgmcBlueprintMenuSpecialNodes.isSparkAnimationNode(node);
        }
        // Spark nodes appear in no other blueprint.
        if (MgmcBlueprintMenuSpecialNodes.isSparkAnimationNode(node)) {
            return false;
        }
        // State-tree nodes are offered only in state-tree execution blueprints; every other node
        // is offered in every non-Spark blueprint.
        return area == MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT
                || !MgmcBlueprintMenuSpecialNodes.isStateTreeNode(node);
    }

    /** A category has visible content when it or any category below it holds a visible node. */
    public static boolean hasVisibleContent(String blueprintName, String category) {
        if (category == null) {
            return false;
        }
        // Direct nodes are checked first, so a category with a visible node returns without
        // walking its subcategories.
        for (NodeDefinition node : BlueprintCategoryManager.getNodesInCategory(category)) {
            if (isNodeVisible(blueprintName, node)) {
                return true;
            }
        }
        for (String subCategory : BlueprintCategoryManager.getCategoryData(category).subCategories) {
            // Depth first. Any single visible node anywhere below is enough.
            if (hasVisibleContent(blueprintName, subCategory)) {
                return true;
            }
        }
        return false;
    }
}
