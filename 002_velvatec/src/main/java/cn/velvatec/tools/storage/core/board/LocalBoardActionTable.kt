/*
 * Builds a fixed, read-only table of which named actions each storage board offers. Every board
 * listed gets the same shared actions first, followed by its own BUSINESS-phase actions; the
 * OTHERS board is the exception. Callers look up one board's list, the whole map, or the shared
 * list alone. All lists are built once, when the object is first initialised, and never change
 * afterwards.
 */
package cn.velvatec.tools.storage.core.board

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.sync.LocalStorageAction

object LocalBoardActionTable {
    /**
     * Holds 14 entries, in the order boards receive them. read_official and read_draft are built
     * without a LocalStorageAction argument, unlike the other twelve. This property must stay
     * declared above table, because object properties initialise top to bottom; moving it below
     * would make table read it before it is set.
     */
    private val sharedActions = listOf(
        LocalBoardAction("scan", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.SCAN),
        LocalBoardAction("check", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.CHECK),
        LocalBoardAction("status", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ, LocalStorageAction.STATUS),
        LocalBoardAction("read_official", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ),
        LocalBoardAction("read_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.READ),
        LocalBoardAction("write_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.WRITE_DRAFT),
        LocalBoardAction("commit_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.COMMIT, LocalStorageAction.COMMIT_DRAFT),
        LocalBoardAction("discard_draft", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DISCARD, LocalStorageAction.DISCARD_DRAFT),
        LocalBoardAction("delete", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.DELETE),
        LocalBoardAction("copy", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.COPY),
        LocalBoardAction("rename", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.RENAME),
        LocalBoardAction("move", LocalBoardActionScope.SHARED, LocalBoardActionPhase.DRAFT, LocalStorageAction.MOVE),
        LocalBoardAction("write_generated", LocalBoardActionScope.SHARED, LocalBoardActionPhase.AUXILIARY, LocalStorageAction.WRITE_GENERATED),
        LocalBoardAction("write_temporary", LocalBoardActionScope.SHARED, LocalBoardActionPhase.AUXILIARY, LocalStorageAction.WRITE_TEMPORARY)
    )

    /**
     * Each value is the shared list followed by the board-only entries, since + keeps order. For
     * example, SKILL has 14 + 2 = 16 actions, ACTION and NOTIFICATION have 15 each, and OTHERS has
     * 1.
     */
    private val table: Map<LocalStorageBoard, List<LocalBoardAction>> = mapOf(
        LocalStorageBoard.SKILL to sharedActions + listOf(
            LocalBoardAction("validate_skill_asset", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_skill_runtime", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.ATTRIBUTE to sharedActions + listOf(
            LocalBoardAction("validate_attribute_profile", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_attribute_profiles", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.NPC to sharedActions + listOf(
            LocalBoardAction("validate_npc_file", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_npc_index", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.STATE_TREE to sharedActions + listOf(
            LocalBoardAction("validate_state_tree", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_state_tree_runtime", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.ANIMATION_GRAPH to sharedActions + listOf(
            LocalBoardAction("validate_animation_graph", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_animation_controller", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.ACTION to sharedActions + listOf(
            LocalBoardAction("validate_action_asset", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.NOTIFICATION to sharedActions + listOf(
            LocalBoardAction("validate_notification_asset", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.TAG to sharedActions + listOf(
            LocalBoardAction("validate_gameplay_tags", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_gameplay_tag_registry", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.INPUT_MAPPING to sharedActions + listOf(
            LocalBoardAction("validate_input_mapping", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_input_mapping_runtime", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        LocalStorageBoard.RESOURCE to sharedActions + listOf(
            LocalBoardAction("validate_resource_file", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS),
            LocalBoardAction("refresh_resource_index", LocalBoardActionScope.BOARD_ONLY, LocalBoardActionPhase.BUSINESS)
        ),
        // The catch-all board only supports scanning
        LocalStorageBoard.OTHERS to sharedActions.filter { it.name == "scan" }
    )

    /**
     * getValue throws NoSuchElementException for any board without an entry in table, instead of
     * returning null or an empty list.
     */
    fun actions(board: LocalStorageBoard): List<LocalBoardAction> = table.getValue(board)

    /**
     * Returns the same map instance that backs actions, typed as a read-only Map.
     */
    fun all(): Map<LocalStorageBoard, List<LocalBoardAction>> = table

    /**
     * Returns only the common actions, without any board's BUSINESS-phase entries.
     */
    fun shared(): List<LocalBoardAction> = sharedActions
}
