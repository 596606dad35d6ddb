/*
 * Breaks ties left by a wrapped comparator, comparing indexes in ascending order only when it
 * returns 0.
 */
package cn.velvatec.ui.blueprint

class SuggestionCandidatesThenByIndex(
  private val thenByComparator: Comparator<AnimationGraphAssetSidebar.IndexedBindingSuggestion>
) : Comparator<AnimationGraphAssetSidebar.IndexedBindingSuggestion> {
  override fun compare(
    a: AnimationGraphAssetSidebar.IndexedBindingSuggestion,
    b: AnimationGraphAssetSidebar.IndexedBindingSuggestion
  ): Int {
    // If ThenByHint(ByRank()) is wrapped, suggestions with equal rank and hint fall through to
    // index, so index 3 sorts before 5.
    val previousCompare = thenByComparator.compare(a, b)
    return if (previousCompare != 0)
      previousCompare
    else
      compareValues(a.index, b.index)
  }
}
