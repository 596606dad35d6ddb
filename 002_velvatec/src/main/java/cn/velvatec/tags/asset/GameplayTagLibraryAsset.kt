package cn.velvatec.tags.asset

/**
 * One tag library file of a pack: its tag definitions and the redirects that map old tag names to
 * new ones.
 */
data class GameplayTagLibraryAsset(
    val schemaVersion: Int = 1,
    val id: String,
    val tags: List<GameplayTagDefinition> = emptyList(),
    val redirects: List<GameplayTagRedirect> = emptyList()
)
