package cn.velvatec.tags.registry

import cn.velvatec.tags.asset.GameplayTagDefinition

/**
 * A tag known to the registry, with every library that declares it; code-declared tags have no
 * sources.
 */
data class RegisteredGameplayTag(
    val definition: GameplayTagDefinition,
    val sources: Set<GameplayTagSource>,
)
