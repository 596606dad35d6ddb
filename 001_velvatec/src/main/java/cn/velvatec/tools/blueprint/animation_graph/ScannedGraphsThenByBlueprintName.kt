/*
 * Orders scanned graph entries by the base comparator, and by blueprint name only on a tie. With
 * the id-text base, entries sharing an id sort by name.
 */
package cn.velvatec.tools.blueprint.animation_graph

internal class ScannedGraphsThenByBlueprintName(
	private val base: Comparator<NpcAnimationGraphAuthoringService.ScannedGraphListEntry>,
) : Comparator<NpcAnimationGraphAuthoringService.ScannedGraphListEntry> {
    override fun compare(a: NpcAnimationGraphAuthoringService.ScannedGraphListEntry, b: NpcAnimationGraphAuthoringService.ScannedGraphListEntry): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(a.blueprintName, b.blueprintName)
    }
}
