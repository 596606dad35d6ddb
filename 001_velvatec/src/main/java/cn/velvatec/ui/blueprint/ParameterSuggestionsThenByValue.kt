/*
 * Chains onto another comparator; on a tie it compares values after a locale-independent
 * lowercase, so letter case alone never decides the order.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.FieldSuggestion

class ParameterSuggestionsThenByValue(
    private val thenBy: Comparator<FieldSuggestion>
) : Comparator<FieldSuggestion> {
    override fun compare(a: FieldSuggestion, b: FieldSuggestion): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.value.lowercase(), b.value.lowercase())
    }
}
