/*
 * Sorts the state machine editor's field suggestions by the rank that the parameter catalog gives
 * each suggestion's group.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import kotlin.comparisons.compareValues

class StateMachineParameterSuggestionsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Throws if either argument is null or not a FieldSuggestion.
        val first = a as AnimationStateMachineEditorScreen.FieldSuggestion
        val second = b as AnimationStateMachineEditorScreen.FieldSuggestion
        // Suggestions in the same group compare as 0.
        return compareValues(AnimationGraphParameterCatalog.groupOrder(first.group), AnimationGraphParameterCatalog.groupOrder(second.group))
    }
}
