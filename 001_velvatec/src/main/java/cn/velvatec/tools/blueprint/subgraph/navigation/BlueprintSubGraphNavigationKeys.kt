package cn.velvatec.tools.blueprint.subgraph.navigation

/** Keys that tell open sub graph editors apart, and the names they show. */
object BlueprintSubGraphNavigationKeys {
    /** The display name, or the id when none is set. */
    fun displayName(displayName: String, id: String): String = displayName.trim().ifBlank { id.trim() }

    /** Which sub graph this is: its blueprint ref and its id. */
    fun identityKey(ref: String, id: String): String = "${ref.trim()}#${id.trim()}"

    /** One editing session of a sub graph; a new name starts a new session. */
    fun sessionKey(ref: String, id: String, displayName: String): String =
        "${identityKey(ref, id)}@${displayName.trim()}"
}
