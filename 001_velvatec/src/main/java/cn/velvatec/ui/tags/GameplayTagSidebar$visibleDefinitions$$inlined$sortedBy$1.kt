/*
 * Sorts gameplay tag definitions ascending by name through compareValues, with no secondary key
 * for equal names.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.asset.GameplayTagDefinition

/** Orders gameplay tag definitions by name. */
private class VisibleDefinitionComparator : Comparator<GameplayTagDefinition> {
    override fun compare(a: GameplayTagDefinition, b: GameplayTagDefinition): Int {
        return compareValues(a.name, b.name)
    }
}
