package cn.velvatec.tags.asset

/**
 * Maps a retired tag name onto the tag that replaces it.
 */
data class GameplayTagRedirect(
    val from: String,
    val to: String
)
