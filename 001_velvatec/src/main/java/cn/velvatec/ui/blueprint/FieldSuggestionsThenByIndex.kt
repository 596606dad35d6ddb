/*
 * Chains onto another comparator: when it reports a tie, the suggestion with the lower original
 * index sorts first, keeping the source order among equal entries.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.IndexedFieldSuggestion

class FieldSuggestionsThenByIndex(
    private val thenBy: Comparator<IndexedFieldSuggestion>
) : Comparator<IndexedFieldSuggestion> {
    override fun compare(a: IndexedFieldSuggestion, b: IndexedFieldSuggestion): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.index, b.index)
    }
}
