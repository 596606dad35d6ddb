/*
 * Supplies the display order for blueprint node-menu categories and for the nodes inside some
 * categories. A static block fills two tables once: ORDER maps a category key to a rank, and
 * NODE_ORDER maps a category key to each listed node's position. Category lists are sorted by
 * rank, then alphabetically. Node lists first lose globally hidden nodes; then, if the category
 * has a node order, they are sorted by listed position, and unlisted nodes keep their incoming
 * relative order. Node ids are matched by the part after the first colon, and categoryOfNode uses
 * the same tables to find a node's category.
 */
package cn.velvatec.ui.blueprint.mgmc;

import cn.velvatec.tools.blueprint.mgmc.menu.filter.MgmcBlueprintMenuSpecialNodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public final class MgmcBlueprintMenuCategoryOrder {

    /**
     * Maps a category key to its rank; any category not listed gets 10000 and so follows every
     * ranked one. Ranks need not be contiguous.
     */
    private static final Map<String, Integer> ORDER = new HashMap<>();
    /**
     * Maps a category key to a map from each local node id to its index in the addNodeOrder call;
     * categories without an entry keep their node order unchanged.
     */
    private static final Map<String, Map<String, Integer>> NODE_ORDER = new HashMap<>();

    static {
        add(0, "node_category.state_tree");
        add(1, "node_category.npc");
        add(2, "node_category.player");
        add(3, "node_category.world");
        add(4, "node_category.operation");
        add(5, "node_category.client");
        add(6, "node_category.animation");
        // Subcategory ranks are grouped by hundreds under each parent, for example state tree
        // 100-103 and animation 600-602, so in one flat sort each group stays together and comes
        // after the top-level ranks 0-6.
        add(100, "node_category.state_tree.structure");
        add(101, "node_category.state_tree.operation");
        add(102, "node_category.state_tree.delay");
        add(103, "node_category.state_tree.data");
        add(600, "node_category.animation.basic");
        add(601, "node_category.animation.notify");
        add(602, "node_category.animation.hitbox_advanced");
        add(200, "node_category.npc.attribute");
        add(201, "node_category.npc.ai");
        add(202, "node_category.npc.appearance");
        add(203, "node_category.npc.action");
        add(210, "node_category.npc.attribute.basic");
        add(211, "node_category.npc.attribute.attack");
        add(212, "node_category.npc.attribute.faction");
        add(220, "node_category.npc.ai.target");
        add(221, "node_category.npc.ai.rotation");
        add(231, "node_category.npc.action.movement");
        add(300, "node_category.player.event");
        add(301, "node_category.player.action");
        add(302, "node_category.player.data");
        add(303, "node_category.player.camera");
        add(400, "node_category.world.event");
        add(401, "node_category.world.entity");
        add(402, "node_category.world.action");
        add(403, "node_category.world.data");
        add(404, "node_category.world.space");
        add(405, "node_category.world.block");
        add(406, "node_category.world.time_weather");
        add(407, "node_category.world.effect");
        add(500, "node_category.operation.data");
        add(501, "node_category.operation.math");
        add(502, "node_category.operation.logic");
        add(503, "node_category.operation.return_value");

        // Each call lists local node ids in display order, and the first id shown comes first.
        addNodeOrder(
                "node_category.player.data",
                "add_player_gameplay_tag",
                "remove_player_gameplay_tag",
                "has_player_gameplay_tag"
        );
        addNodeOrder(
                "node_category.state_tree.structure",
                "on_state_tree_script",
                "on_state_tree_condition",
                "on_state_tree_event",
                "get_custom_field",
                "get_custom_fields",
                "condition_pass",
                "blueprint_exit",
                "state_tree_task",
                "go_to_state",
                "send_state_tree_event",
                "get_state_variable",
                "set_state_variable",
                "get_state_tree_variable",
                "set_state_tree_variable",
                "get_state_tree_active_states"
        );
        addNodeOrder(
                "node_category.state_tree.operation",
                "state_tree_counter",
                "state_tree_numeric_branch",
                "state_tree_to_string",
                "state_tree_add_number",
                "state_tree_greater_than",
                "state_tree_select_value"
        );
        addNodeOrder(
                "node_category.state_tree.data",
                "add_gameplay_tag",
                "remove_gameplay_tag",
                "has_gameplay_tag",
                "read_gameplay_tags"
        );
        addNodeOrder(
                "node_category.operation.return_value",
                "state_tree_return_float",
                "state_tree_return_int",
                "state_tree_return_string",
                "state_tree_return_boolean"
        );
        addNodeOrder(
                "node_category.state_tree.delay",
                "state_tree_wait_seconds",
                "reset_state_tree_timer",
                "wait_tick",
                "wait_s"
        );
        addNodeOrder(
                "node_category.animation.notify",
                "wait_anim_notify",
                "is_anim_notify_event",
                "get_anim_notify_payload_value",
                "get_anim_notify_payload_string",
                "get_anim_notify_payload_float",
                "get_anim_notify_payload_int",
                "get_anim_notify_payload_boolean",
                "get_anim_notify_payload_entity"
        );
        addNodeOrder(
                "node_category.animation.hitbox_advanced",
                "attack_hitbox_check",
                "defense_hitbox_check"
        );
        addNodeOrder(
                "node_category.animation.basic",
                "ability_set_graph_parameters_batch",
                "play_animation",
                "set_animation_graph_parameter",
                "set_locomotion_facing_owner",
                "set_head_look_control",
                "start_blade_trail",
                "stop_blade_trail"
        );
        addNodeOrder(
                "node_category.npc.attribute.basic",
                "get_npc_basic_data",
                "get_npc_name",
                "set_npc_name",
                "get_npc_current_health",
                "set_npc_current_health",
                "get_npc_max_health",
                "set_npc_max_health",
                "get_npc_movement_speed",
                "set_npc_movement_speed",
                "get_npc_vision_fov",
                "set_npc_vision_fov",
                "get_npc_vision_range",
                "set_npc_vision_range",
                "entity_state"
        );
        addNodeOrder(
                "node_category.npc.attribute.attack",
                "get_entity_attack_damage",
                "get_npc_attack_damage",
                "set_npc_attack_damage",
                "get_npc_attack_range",
                "set_npc_attack_range",
                "get_npc_attack_interval",
                "set_npc_attack_interval"
        );
        addNodeOrder(
                "node_category.npc.attribute.faction",
                "get_entity_faction",
                "set_entity_faction",
                "faction_relation",
                "set_faction_hostile",
                "define_faction"
        );
        addNodeOrder(
                "node_category.npc.ai.target",
                "combat_get_current_target",
                "query_target_distance",
                "combat_set_target",
                "combat_clear_target"
        );
        addNodeOrder(
                "node_category.npc.ai.rotation",
                "look_at_angle",
                "look_at_target",
                "start_continuous_look_target",
                "start_continuous_look_position",
                "start_continuous_look_block",
                "stop_continuous_look",
                "entity_can_see",
                "entity_target_side"
        );
        addNodeOrder(
                "node_category.npc.action",
                "apply_direct_damage"
        );
        addNodeOrder(
                "node_category.npc.action.movement",
                "move_toward_target",
                "stop_movement"
        );
        addNodeOrder(
                "node_category.player.action",
                "current_player_jump",
                "disable_vanilla_player_jump",
                "disable_vanilla_player_left_click"
        );
    }

    private MgmcBlueprintMenuCategoryOrder() {
    }

    /**
     * Copies into an ArrayList first, so the caller's list is left untouched and can be
     * unmodifiable.
     */
    public static List<String> sortedCopy(List<String> categories) {
        List<String> copy = new ArrayList<>(categories);
        copy.sort(comparator());
        return copy;
    }

    public static void sortInPlace(List<String> categories) {
        // A list that rejects sorting throws UnsupportedOperationException; the list is then left
        // in its current order and the caller sees no error.
        try {
            categories.sort(comparator());
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Works on a mutable copy, so hidden-node removal and sorting take effect even when the input
     * list cannot be changed.
     */
    public static List<NodeDefinition> sortedNodesCopy(String category, List<NodeDefinition> nodes) {
        List<NodeDefinition> copy = new ArrayList<>(nodes);
        sortNodesInPlace(category, copy);
        return copy;
    }

    public static void sortNodesInPlace(String category, List<NodeDefinition> nodes) {
        // Hidden nodes are removed before ordering; an unmodifiable list keeps them and the method
        // still goes on to try the sort.
        try {
            nodes.removeIf(MgmcBlueprintMenuCategoryOrder::isHiddenNode);
        } catch (UnsupportedOperationException ignored) {
        }
        // With no node order for this category, the list keeps its incoming order once hidden
        // nodes are removed.
        Map<String, Integer> order = NODE_ORDER.get(category);
        if (order == null || order.isEmpty()) {
            return;
        }

        // Records each node's position before sorting, so ties in nodeOrder, including every
        // unlisted node at 10000, fall back to incoming order; if two entries are equal as map
        // keys, both take the later index.
        Map<NodeDefinition, Integer> originalIndex = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            originalIndex.put(nodes.get(i), i);
        }

        try {
            // Example for node_category.animation.hitbox_advanced: input [x:defense_hitbox_check,
            // other, y:attack_hitbox_check] gives keys 1, 10000 and 0, which sorts to attack,
            // defense, then other.
            nodes.sort(Comparator
                    .comparingInt((NodeDefinition node) -> nodeOrder(order, node))
                    .thenComparingInt(node -> originalIndex.getOrDefault(node, 0)));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Sorts by rank, then by natural String order, so categories that share a rank, including all
     * unranked ones at 10000, come out alphabetically.
     */
    private static Comparator<String> comparator() {
        return Comparator
                .comparingInt(MgmcBlueprintMenuCategoryOrder::order)
                .thenComparing(String::compareTo);
    }

    private static int order(String category) {
        // 10000 is above every rank in ORDER, the highest being 602, so unknown categories always
        // sort last.
        return ORDER.getOrDefault(category, 10000);
    }

    private static void add(int order, String category) {
        ORDER.put(category, order);
    }

    private static void addNodeOrder(String category, String... nodeIds) {
        // Index i is the node's position in the varargs list; a second call for the same category
        // would replace the earlier map entirely.
        Map<String, Integer> order = new HashMap<>();
        for (int i = 0; i < nodeIds.length; i++) {
            order.put(nodeIds[i], i);
        }
        NODE_ORDER.put(category, order);
    }

    /**
     * The category whose node order lists the node's local id, or null when no order lists it.
     */
    public static String categoryOfNode(String nodeId) {
        // Scans every category's order; because NODE_ORDER is a HashMap, if a local id were listed
        // under more than one category, the category returned would depend on iteration order.
        String localId = localId(nodeId);
        for (Map.Entry<String, Map<String, Integer>> entry : NODE_ORDER.entrySet()) {
            if (entry.getValue().containsKey(localId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean isHiddenNode(NodeDefinition node) {
        // Also serves as the removeIf filter in sortNodesInPlace, so it decides which nodes are
        // dropped from sorted node lists.
        return MgmcBlueprintMenuSpecialNodes.isGloballyHidden(node);
    }

    private static int nodeOrder(Map<String, Integer> order, NodeDefinition node) {
        // Unlisted nodes get 10000, which is above every listed index, so they follow the listed
        // ones.
        return order.getOrDefault(localId(node.id()), 10000);
    }

    private static String localId(String id) {
        // Strips everything up to the first colon, so "mod:play_animation" becomes
        // "play_animation"; ids without a colon pass through unchanged, and null stays null.
        int index = id == null ? -1 : id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }
}
