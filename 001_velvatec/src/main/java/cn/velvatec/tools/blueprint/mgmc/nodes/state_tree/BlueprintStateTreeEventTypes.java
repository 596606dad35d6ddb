package cn.velvatec.tools.blueprint.mgmc.nodes.state_tree;

/**
 * Event node types that start a state tree blueprint run; each is the full type id of the entry
 * node the engine looks for in a blueprint's execution list.
 */
public final class BlueprintStateTreeEventTypes {
    /** Entry node of a state or transition script, as the template factory writes it. */
    public static final String ON_STATE_TREE_SCRIPT = "dbe_npc:on_state_tree_script";
    /** Entry node of a transition condition, as the template factory writes it. */
    public static final String ON_STATE_TREE_CONDITION = "dbe_npc:on_state_tree_condition";
    /** Entry node run when the script is triggered by a state tree event. */
    public static final String ON_STATE_TREE_EVENT = "dbe_npc:on_state_tree_event";
    /** Entry node of a state tree sub-graph, as the template factory writes it. */
    public static final String ON_STATE_TREE_SUBGRAPH = "dbe_npc:on_state_tree_subgraph";

    /**
     * Constants only. Each id is "dbe_npc:" plus a node id that BlueprintStateTreeNodes.register()
     * sets up, so a rename must change both.
     */
    private BlueprintStateTreeEventTypes() {
    }
}
