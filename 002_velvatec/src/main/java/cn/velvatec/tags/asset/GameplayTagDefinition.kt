/*
 * Holds one tag entry of an asset; when no category is given, it is inferred from the name.
 */
package cn.velvatec.tags.asset

import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagRule

data class GameplayTagDefinition(
    val name: String,
    val displayName: String = "",
    val description: String = "",
    val category: GameplayTagCategory = GameplayTagCategory.infer(name),
    val rule: ManagedTagRule? = null
)
