/*
 * Sorts condition binding suggestions by the rank that the parameter catalog gives each
 * suggestion's group.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import kotlin.comparisons.compareValues

class ConditionParameterSuggestionsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Throws if either argument is null or not a BindingSuggestion.
        val first = a as AnimationGraphAssetSidebar.BindingSuggestion
        val second = b as AnimationGraphAssetSidebar.BindingSuggestion
        // Only the group rank counts, so suggestions sharing a group compare as 0.
        return compareValues(AnimationGraphParameterCatalog.groupOrder(first.group), AnimationGraphParameterCatalog.groupOrder(second.group))
    }
}
