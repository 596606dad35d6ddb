/*
 * Orders GameplayTagDefinition values by name using compareValues, which sorts a null name before
 * non-null ones.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.tags.asset.GameplayTagDefinition

class GameplayTagDefinitionNameComparator : Comparator<GameplayTagDefinition> {
    override fun compare(left: GameplayTagDefinition, right: GameplayTagDefinition): Int {
        return compareValues(left.name, right.name)
    }
}
