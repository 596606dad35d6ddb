package cn.velvatec.state_tree.authoring

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The editable form of a state tree: its states, transitions and tree variables, the state it
 * starts in, and the editor's view of the canvas. Stored as JSON by StateTreeAuthoringCodec.
 */
@Serializable
class StateTreeAuthoringDocument(
    var schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    var documentId: String = "",
    var treeId: String = "",
    var displayName: String = "",
    var initialStateId: String = "",
    val nodes: MutableList<StateTreeEditorNode> = mutableListOf(),
    val transitions: MutableList<StateTreeEditorTransition> = mutableListOf(),
    val variables: MutableList<StateTreeEditorVariable> = mutableListOf(),
    var editor: StateTreeEditorViewport = StateTreeEditorViewport(),
) {
    fun node(id: String): StateTreeEditorNode? = nodes.firstOrNull { it.id == id }

    fun transition(id: String): StateTreeEditorTransition? = transitions.firstOrNull { it.id == id }

    /**
     * JvmName keeps this from clashing on the JVM with the treeId property's own setter, which has
     * the same signature.
     */
    @JvmName("assignTreeId")
    fun setTreeId(treeId: String) {
        this.treeId = treeId.trim()
    }

    /** Gives a document read without one a fresh random id, which then stays with it. */
    fun ensureDocumentId() {
        // Replaced only while blank, so later calls keep the id.
        if (documentId.isBlank()) documentId = UUID.randomUUID().toString()
    }

    /** The first free id of the form "prefix_1", "prefix_2", ... */
    fun nextStateId(prefix: String): String {
        // With state_1 and state_2 taken, this returns state_3. A gap such as a free state_1 is
        // reused first.
        val base = prefix.trim().ifBlank { "state" }
        var index = 1
        while (node("${base}_$index") != null) index += 1
        return "${base}_$index"
    }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 4
    }
}
