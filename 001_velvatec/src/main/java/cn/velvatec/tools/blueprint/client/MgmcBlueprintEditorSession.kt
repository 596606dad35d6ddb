/*
 * Keeps a process-wide map from a normalized blueprint name to an editor entry. The remember
 * method stores a copy whose name and kind are normalized, so any spelling of the same name finds
 * it again. get and forget normalize the raw name they receive and then look it up. updateMetadata
 * only merges keys into an entry that already exists.
 */
package cn.velvatec.tools.blueprint.client

/**
 * In-memory per-blueprint context kept for the external MGMC blueprint editor,
 * keyed by the normalized blueprint name.
 */
object MgmcBlueprintEditorSession {
    const val KIND_STATE_TREE = "state_tree"
    const val KIND_ACTION_NOTIFY = "action_notify"
    const val KIND_NOTIFICATION_LIBRARY = "notification_library"
    const val KIND_GENERIC = "generic"

    private val sessions = mutableMapOf<String, MgmcBlueprintEditorEntry>()

    @JvmStatic
    fun remember(entry: MgmcBlueprintEditorEntry) {
        // The key and the stored name are normalized the same way, so a later get of the stored
        // name hits the same key; remembering again overwrites the entry.
        sessions[normalizeBlueprintName(entry.blueprintName)] = entry.copy(
            blueprintName = normalizeBlueprintName(entry.blueprintName),
            kind = normalizeKind(entry.kind)
        )
    }

    @JvmStatic
    fun remember(blueprintName: String, kind: String, metadata: Map<String, String> = emptyMap()) {
        remember(MgmcBlueprintEditorEntry(blueprintName, kind, metadata))
    }

    @JvmStatic
    fun get(blueprintName: String): MgmcBlueprintEditorEntry? =
        sessions[normalizeBlueprintName(blueprintName)]

    @JvmStatic
    fun updateMetadata(blueprintName: String, updates: Map<String, String>) {
        val key = normalizeBlueprintName(blueprintName)
        // An unknown blueprint is ignored rather than created.
        val entry = sessions[key] ?: return
        // Map plus makes a new map in which keys from updates replace existing keys of the same
        // name.
        sessions[key] = entry.copy(metadata = entry.metadata + updates)
    }

    @JvmStatic
    fun forget(blueprintName: String) {
        sessions.remove(normalizeBlueprintName(blueprintName))
    }

    @JvmStatic
    fun normalizeBlueprintName(raw: String): String {
        // Example: " spark_graphs\\a\\b " becomes "spark_graphs/a/b.json", while "foo.json"
        // becomes "foo"; prefix and suffix checks ignore case, and the original casing is kept.
        val trimmed = raw.trim().replace('\\', '/')
        return when {
            trimmed.startsWith("spark_graphs/", ignoreCase = true) -> {
                if (trimmed.endsWith(".json", ignoreCase = true)) trimmed else "$trimmed.json"
            }
            trimmed.endsWith(".json", ignoreCase = true) -> trimmed.dropLast(".json".length)
            else -> trimmed
        }
    }

    @JvmStatic
    fun normalizeKind(raw: String): String = when (raw.trim().lowercase()) {
        KIND_STATE_TREE, "state" -> KIND_STATE_TREE
        KIND_NOTIFICATION_LIBRARY -> KIND_NOTIFICATION_LIBRARY
        KIND_ACTION_NOTIFY -> KIND_ACTION_NOTIFY
        else -> KIND_GENERIC
    }
}
