package cn.velvatec.tools.blueprint.mgmc.menu.filter;

import java.util.Set;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

/**
 * Nodes the right-click menu treats specially: Spark animation graph nodes, state-tree nodes and
 * nodes that no menu offers at all.
 */
public final class MgmcBlueprintMenuSpecialNodes {
    /**
     * Matched exactly and as a prefix followed by a dot, so a category like
     * node_category.state_treeX does not count.
     */
    private static final String STATE_TREE_CATEGORY = "node_category.state_tree";
    /** Same ids AnimationMgmcNodeRegistry never registers; the ordinary blueprint node is used instead. */
    private static final Set<String> GLOBALLY_HIDDEN_IDS = Set.of("sparkcore:locomotion_facing_owner");

    private MgmcBlueprintMenuSpecialNodes() {
    }

    /** Hidden from the menu in every blueprint. */
    public static boolean isGloballyHidden(NodeDefinition node) {
        // Null counts as hidden. isNodeVisible relies on this running first, because the other
        // tests read the node without a null check.
        return node == null || GLOBALLY_HIDDEN_IDS.contains(node.id());
    }

    /** Registered by AnimationMgmcNodeRegistry, which marks each node with spark_animation_graph_node. */
    static boolean isSparkAnimationNode(NodeDefinition node) {
        // Boolean.TRUE.equals means a missing or non-boolean property does not count.
        return Boolean.TRUE.equals(node.properties().get("spark_animation_graph_node"));
    }

    /** Filed under node_category.state_tree or one of its subcategories. */
    static boolean isStateTreeNode(NodeDefinition node) {
        String category = node.category();
        return category != null
                && (category.equals(STATE_TREE_CATEGORY) || category.startsWith(STATE_TREE_CATEGORY + "."));
    }
}
