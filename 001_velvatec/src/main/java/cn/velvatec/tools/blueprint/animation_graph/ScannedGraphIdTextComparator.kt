/*
 * Orders scanned graph entries by the string form of their graph ids, which gives plain text
 * order.
 */
package cn.velvatec.tools.blueprint.animation_graph

internal class ScannedGraphIdTextComparator : Comparator<NpcAnimationGraphAuthoringService.ScannedGraphListEntry> {
    override fun compare(a: NpcAnimationGraphAuthoringService.ScannedGraphListEntry, b: NpcAnimationGraphAuthoringService.ScannedGraphListEntry): Int {
        return kotlin.comparisons.compareValues(a.graphId.toString(), b.graphId.toString())
    }
}
