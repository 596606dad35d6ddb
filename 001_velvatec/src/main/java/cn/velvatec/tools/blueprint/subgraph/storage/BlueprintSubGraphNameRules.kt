package cn.velvatec.tools.blueprint.subgraph.storage

/** Which ids may name sub graphs and their owners inside generated file names. */
object BlueprintSubGraphNameRules {
    /**
     * The pattern must match the whole string; "." and ".." pass it but fail the dot rule.
     */
    private val SAFE_ID = Regex("[a-z0-9_.-]+")

    /** Lower-case letters, digits, '_', '-' and '.', not only dots. */
    fun isSafeId(id: String): Boolean = SAFE_ID.matches(id) && id.any { it != '.' }
}
