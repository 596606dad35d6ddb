/*
 * Orders graph list entries by the given base comparator, and by blueprint name only when the base
 * reports a tie.
 */
package cn.velvatec.tools.blueprint.animation_graph

class GraphListEntriesThenByBlueprintName(
	private val base: Comparator<NpcAnimationGraphAuthoringService.GraphListEntry>,
) : Comparator<NpcAnimationGraphAuthoringService.GraphListEntry> {
    override fun compare(a: NpcAnimationGraphAuthoringService.GraphListEntry, b: NpcAnimationGraphAuthoringService.GraphListEntry): Int {
        val previousCompare = base.compare(a, b)
        // `compareValues` places a null value before any non-null one.
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(a.blueprintName, b.blueprintName)
    }
}
