/*
 * Orders field suggestions by the position AnimationGraphParameterCatalog.groupOrder gives their
 * group; suggestions whose groups map to the same position compare as equal.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.FieldSuggestion

class ParameterSuggestionGroupOrderComparator : Comparator<FieldSuggestion> {
    override fun compare(a: FieldSuggestion, b: FieldSuggestion): Int =
        compareValues(AnimationGraphParameterCatalog.groupOrder(a.group), AnimationGraphParameterCatalog.groupOrder(b.group))
}
