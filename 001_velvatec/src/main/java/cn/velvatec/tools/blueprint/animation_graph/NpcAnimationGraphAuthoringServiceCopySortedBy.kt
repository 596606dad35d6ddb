/*
 * Orders pairs by their String first element only, so the second element never affects the result.
 */
package cn.velvatec.tools.blueprint.animation_graph

import kotlin.Pair

class NpcAnimationGraphAuthoringServiceCopySortedBy : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        return kotlin.comparisons.compareValues(a.first, b.first)
    }
}
