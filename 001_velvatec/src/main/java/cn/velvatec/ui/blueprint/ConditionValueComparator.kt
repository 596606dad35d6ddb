/*
 * Breaks ties left by an earlier comparator by comparing the suggestions' value strings without
 * regard to case.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar.BindingSuggestion
import java.util.Locale

private class ConditionValueComparator(
    private val previous: Comparator<BindingSuggestion>
) : Comparator<BindingSuggestion> {
    override fun compare(a: BindingSuggestion, b: BindingSuggestion): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lowercasing with Locale.ROOT keeps the order the same under any default locale; "Jump"
        // and "jump" compare equal here.
        return compareValues(a.value.lowercase(Locale.ROOT), b.value.lowercase(Locale.ROOT))
    }
}
