package cn.velvatec.tags.runtime

/**
 * A tag becoming active in a container (first source added) or inactive (last source removed),
 * with the sources holding it afterwards.
 */
data class GameplayTagChange(
    val name: String,
    val active: Boolean,
    val sources: Set<String>,
)
