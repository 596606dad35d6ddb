package cn.velvatec.tools.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable

/** Text rules of the state tree editor: tree id input, list fields, variables and node titles. */
object StateTreeEditorText {
    /** Lower case; characters outside a-z, 0-9, "_", ".", "-", "/" and ":" become "_". */
    fun sanitizeTreeIdInput(raw: String): String =
        raw.trim().lowercase().replace('\\', '/').replace(Regex("[^a-z0-9_./:-]+"), "_")

    /** The text the id field shows for a tree id: the path, without the default namespace. */
    fun treeIdInputFromId(raw: String): String = raw.trim().removePrefix("dbe_npc:")

    /**
     * The full tree id for an input: a path alone gets [fallback] as its namespace, and an empty
     * or unusable input gives [fallback] itself.
     */
    fun currentTreeId(input: String, fallback: String): String {
        // Separators are trimmed from both ends. For example, "  My Tree/ " becomes "my_tree".
        val clean = sanitizeTreeIdInput(input).trim('_', '/', '.', '-')
        // With no colon, or a blank namespace, the fallback's namespace is used: "my_tree" with
        // fallback "dbe_npc:default" gets dbe_npc.
        val namespace = clean.substringBefore(':', "").trim('_', '.', '-').ifBlank { fallback.substringBefore(':') }
        // Without a colon, the whole input is the path.
        val path = clean.substringAfter(':').trim('_', '/', '.', '-')
        // Inputs like "ns:" or "___" have no path and return the fallback unchanged.
        return if (path.isBlank()) fallback else "$namespace:$path"
    }

    /** Splits a comma, semicolon or line separated field into its trimmed, non-blank entries. */
    fun splitEditorList(value: String): List<String> =
        value.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** Parses "name=expr" entries; an entry without "=" is a name with an empty expression. */
    fun parseVariables(value: String): List<StateTreeEditorVariable> =
        splitEditorList(value).map { entry ->
            StateTreeEditorVariable(entry.substringBefore('=').trim(), entry.substringAfter('=', "").trim())
        }

    /** The inverse of [parseVariables] for the document's variables. */
    fun formatVariables(document: StateTreeAuthoringDocument): String =
        document.variables.joinToString(", ") { if (it.expr.isBlank()) it.name else "${it.name}=${it.expr}" }

    /** A node's title: its text, or its id when the text is blank. */
    fun nodeTitle(node: StateTreeEditorNode): String = node.title.ifBlank { node.id }

    /** The canvas shows no subtitle for any node. */
    fun nodeSubtitle(node: StateTreeEditorNode): String = ""

    /** A committed tree id field value. */
    fun commitTreeId(value: String): String = sanitizeTreeIdInput(value)

    /** A committed node name. */
    fun commitName(value: String): String = value.trim()

    /** A committed node key (its id): no spaces. */
    fun commitKey(value: String): String = value.trim().replace(Regex("\\s+"), "_")
}
