package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorEntry
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession

/**
 * Reads the state tree context of an open MGMC blueprint from its remembered editor session: whether
 * it belongs to a state tree, and whether it edits a sub graph of one. Also builds the metadata a
 * sub graph is opened with, in the keys the state tree editor client writes.
 */
object StateTreeSubGraphEditorSession {
    /**
     * Only a session whose kind is the state tree kind counts. Any other session, or none, gives
     * null.
     */
    @JvmStatic
    fun stateTreeSession(blueprintName: String): MgmcBlueprintEditorEntry? =
        MgmcBlueprintEditorSession.get(blueprintName)
            ?.takeIf { it.kind == MgmcBlueprintEditorSession.KIND_STATE_TREE }

    @JvmStatic
    fun isStateTreeSession(blueprintName: String): Boolean = stateTreeSession(blueprintName) != null

    /** The sub graph context, or null when the blueprint is not a state tree sub graph. */
    @JvmStatic
    fun subGraphSession(blueprintName: String): StateTreeSubGraphSessionInfo? {
        val metadata = stateTreeSession(blueprintName)?.metadata ?: return null
        // A blank sub graph id means the blueprint is a plain state tree blueprint, not a sub
        // graph.
        val subGraphId = metadata["state_tree_subgraph_id"].orEmpty().trim()
        if (subGraphId.isBlank()) return null
        // Each field is trimmed, and missing keys read as empty. The display name falls back to
        // the sub graph id. The owner kind falls back to state_tree_owner_kind and then to
        // "STATE". The owner id falls back to current_state_id. These fallbacks matter only for
        // metadata that lacks the sub graph keys, since openMetadata writes both key sets.
        return StateTreeSubGraphSessionInfo(
            ref = metadata["state_tree_ref"].orEmpty().trim(),
            subGraphId = subGraphId,
            displayName = metadata["display_name"].orEmpty().trim().ifBlank { subGraphId },
            treeId = metadata["tree_id"].orEmpty().trim(),
            ownerKind = metadata["state_tree_subgraph_owner_kind"].orEmpty().trim()
                .ifBlank { metadata["state_tree_owner_kind"].orEmpty().trim() }
                .ifBlank { "STATE" },
            ownerId = metadata["state_tree_subgraph_owner"].orEmpty().trim()
                .ifBlank { metadata["current_state_id"].orEmpty().trim() },
            parentNodeId = metadata["state_tree_subgraph_node_id"].orEmpty().trim(),
            metadata = metadata,
        )
    }

    @JvmStatic
    fun isSubGraphSession(blueprintName: String): Boolean = subGraphSession(blueprintName) != null

    /** The name shown for the owner of a new sub graph: the session's display name, else the owner id. */
    @JvmStatic
    fun ownerDisplayName(session: MgmcBlueprintEditorEntry, ownerId: String): String =
        session.metadata["display_name"].orEmpty().trim().ifBlank { ownerId }

    /** Metadata for opening a sub graph, matching what the state tree editor client opens one with. */
    @JvmStatic
    fun openMetadata(
        treeId: String,
        subGraphRef: String,
        ownerKind: String,
        ownerId: String,
        subGraphId: String,
        parentSubGraphNodeId: String,
        stateIds: List<String>,
        displayName: String,
        eventName: String,
        eventMemberPorts: String,
        navigationMetadata: Map<String, String>,
    ): Map<String, String> = linkedMapOf(
        "tree_id" to treeId,
        "state_tree_ref" to subGraphRef,
        "current_state_id" to ownerId,
        "state_ids" to stateIds.joinToString("\n"),
        "display_name" to displayName.ifBlank { subGraphId },
        "state_tree_subgraph_id" to subGraphId,
        "state_tree_subgraph_node_id" to parentSubGraphNodeId,
        "state_tree_owner_kind" to ownerKind,
        "state_tree_subgraph_owner_kind" to ownerKind,
        "state_tree_subgraph_owner" to ownerId,
        "state_tree_event_name" to eventName,
        "state_tree_event_member_ports" to eventMemberPorts,
    ) + navigationMetadata
}
