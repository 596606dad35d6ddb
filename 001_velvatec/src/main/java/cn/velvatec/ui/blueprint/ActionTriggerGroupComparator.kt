/*
 * Chains onto an earlier comparator and uses natural order of the suggestions' group values to
 * break its ties.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar.BindingSuggestion

private class ActionTriggerGroupComparator(
    private val previous: Comparator<BindingSuggestion>
) : Comparator<BindingSuggestion> {
    override fun compare(a: BindingSuggestion, b: BindingSuggestion): Int {
        val previousCompare = previous.compare(a, b)
        // A nonzero earlier result wins, so group only decides between suggestions that the
        // earlier comparator ranks equal.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.group, b.group)
    }
}
