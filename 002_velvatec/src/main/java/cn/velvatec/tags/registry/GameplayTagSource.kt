package cn.velvatec.tags.registry

/**
 * Where a tag was declared: the pack and the tag library file within it.
 */
data class GameplayTagSource(
    val packId: String,
    val libraryId: String,
)
