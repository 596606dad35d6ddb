/*
 * Orders binding suggestions by the rank AnimationGraphParameterCatalog.groupOrder returns for
 * each suggestion's group, ascending, so lower ranks come first.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar.BindingSuggestion

private class ConditionGroupOrderComparator : Comparator<BindingSuggestion> {
    override fun compare(a: BindingSuggestion, b: BindingSuggestion): Int =
        compareValues(AnimationGraphParameterCatalog.groupOrder(a.group), AnimationGraphParameterCatalog.groupOrder(b.group))
}
