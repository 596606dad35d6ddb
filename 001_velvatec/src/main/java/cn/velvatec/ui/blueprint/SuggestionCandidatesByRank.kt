/*
 * Orders indexed binding suggestions by ascending rank only, a base key the then-by comparators
 * can wrap.
 */
package cn.velvatec.ui.blueprint

class SuggestionCandidatesByRank : Comparator<AnimationGraphAssetSidebar.IndexedBindingSuggestion> {
  override fun compare(
    a: AnimationGraphAssetSidebar.IndexedBindingSuggestion,
    b: AnimationGraphAssetSidebar.IndexedBindingSuggestion
  ): Int {
    return compareValues(a.rank, b.rank)
  }
}
