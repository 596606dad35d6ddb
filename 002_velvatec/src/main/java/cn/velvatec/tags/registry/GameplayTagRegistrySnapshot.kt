package cn.velvatec.tags.registry

/**
 * The registry's state after a reload: tags by name, accepted redirects from old to new names, and
 * the warnings and errors the reload reported.
 */
data class GameplayTagRegistrySnapshot(
    val tags: Map<String, RegisteredGameplayTag> = emptyMap(),
    val redirects: Map<String, String> = emptyMap(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
)
