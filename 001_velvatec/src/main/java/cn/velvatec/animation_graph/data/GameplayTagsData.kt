package cn.velvatec.animation_graph.data

/** Gameplay tags of an entity, with its active abilities. */
data class GameplayTagsData(
    val tags: List<String> = emptyList(),
    val activeAbilities: List<String> = emptyList(),
    val activeAbilityCount: Int = activeAbilities.size
) {
    /**
     * The stored count is written even when it was passed in and differs from the size of
     * activeAbilities.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "tags" to tags,
        "activeAbilities" to activeAbilities,
        "activeAbilityCount" to activeAbilityCount
    )
}
