/*
 * Orders animation graph list entries by blueprint name, but only to break ties left by the
 * comparator it wraps.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry

private class AnimationGraphBlueprintComparator(
    private val previous: Comparator<NpcAnimationGraphListEntry>,
) : Comparator<NpcAnimationGraphListEntry> {
    override fun compare(a: NpcAnimationGraphListEntry, b: NpcAnimationGraphListEntry): Int {
        // The wrapped comparator decides first, and any non-zero result is returned unchanged.
        val base = previous.compare(a, b)
        if (base != 0) {
            return base
        }
        // compareValues also accepts null and ranks it before any non-null value.
        return compareValues(a.blueprintName, b.blueprintName)
    }
}
