/*
 * Orders graph sources by descending length of their graph id path, so longer paths come first.
 * The arguments are swapped in `compareValues` to reverse the order.
 */
package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore

class NpcAnimationGraphAuthoringServiceDeleteTemporarySortedByDescending : Comparator<AnimationGraphFileStore.AnimationGraphSource> {
    override fun compare(a: AnimationGraphFileStore.AnimationGraphSource, b: AnimationGraphFileStore.AnimationGraphSource): Int {
        return kotlin.comparisons.compareValues(b.graphId.path.length, a.graphId.path.length)
    }
}
