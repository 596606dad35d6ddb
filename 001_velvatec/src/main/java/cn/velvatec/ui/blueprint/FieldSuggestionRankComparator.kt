/*
 * Orders indexed suggestions by match rank alone, lower first; entries with equal rank compare as
 * equal.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.IndexedFieldSuggestion

class FieldSuggestionRankComparator : Comparator<IndexedFieldSuggestion> {
    override fun compare(a: IndexedFieldSuggestion, b: IndexedFieldSuggestion): Int = compareValues(a.rank, b.rank)
}
