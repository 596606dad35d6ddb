/*
 * Orders graph list entries by the natural ordering of their graph ids, with no tie-break of its
 * own.
 */
package cn.velvatec.tools.blueprint.animation_graph

class GraphListEntryIdComparator : Comparator<NpcAnimationGraphAuthoringService.GraphListEntry> {
    override fun compare(a: NpcAnimationGraphAuthoringService.GraphListEntry, b: NpcAnimationGraphAuthoringService.GraphListEntry): Int {
        return kotlin.comparisons.compareValues(a.graphId, b.graphId)
    }
}
