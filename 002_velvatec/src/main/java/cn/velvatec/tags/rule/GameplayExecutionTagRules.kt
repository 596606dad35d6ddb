package cn.velvatec.tags.rule

/**
 * Tag rules of one executing action or skill: the identity tags it carries, the condition for
 * activating it, the tags granted while it is active, which executions it blocks or cancels by
 * their identity tags, and whether (and by which identities) it may be interrupted.
 */
data class GameplayExecutionTagRules(
    val identityTags: Set<String> = emptySet(),
    val activation: GameplayTagCondition = GameplayTagCondition(),
    val grantedWhileActive: Set<String> = emptySet(),
    val blockedExecutionTags: Set<String> = emptySet(),
    val cancelledExecutionTags: Set<String> = emptySet(),
    val interruptible: Boolean = true,
    val interruptibleByTags: Set<String> = emptySet(),
) {
    /**
     * Compared against the defaults, so interruptible=false alone makes the rules non-empty, and
     * so do blank names before normalizing.
     */
    val isEmpty: Boolean
        get() = this == GameplayExecutionTagRules()

    /**
     * interruptible is kept as it is; every tag set and the activation condition are cleaned.
     */
    fun normalized(): GameplayExecutionTagRules = copy(
        identityTags = identityTags.normalizeTags(),
        activation = activation.normalized(),
        grantedWhileActive = grantedWhileActive.normalizeTags(),
        blockedExecutionTags = blockedExecutionTags.normalizeTags(),
        cancelledExecutionTags = cancelledExecutionTags.normalizeTags(),
        interruptibleByTags = interruptibleByTags.normalizeTags(),
    )
}
