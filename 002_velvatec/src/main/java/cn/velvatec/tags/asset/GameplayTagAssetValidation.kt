package cn.velvatec.tags.asset

/**
 * Outcome of validating a tag library; warnings never make it invalid.
 */
data class GameplayTagAssetValidation(
    val errors: List<String>,
    val warnings: List<String> = emptyList()
) {
    /**
     * Depends on errors alone: an empty error list is valid however many warnings there are.
     */
    val valid: Boolean
        get() = errors.isEmpty()
}
