package cn.velvatec.tools.blueprint.client.state_tree.editing

/**
 * What an undo step keeps besides the document: the blueprint drafts written and deleted in the
 * editor but not yet saved, by blueprint ref.
 */
data class StateTreeEditorHistorySideState(
    val pendingBlueprintWrites: Map<String, String>,
    val pendingBlueprintDeletes: Set<String>,
)
