/*
 * Chains onto another comparator: when it reports a tie, suggestions are ordered by their value
 * strings through compareValues, which compares case-sensitively.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.IndexedFieldSuggestion

class FieldSuggestionsThenByValue(
    private val thenBy: Comparator<IndexedFieldSuggestion>
) : Comparator<IndexedFieldSuggestion> {
    override fun compare(a: IndexedFieldSuggestion, b: IndexedFieldSuggestion): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.suggestion.value, b.suggestion.value)
    }
}
