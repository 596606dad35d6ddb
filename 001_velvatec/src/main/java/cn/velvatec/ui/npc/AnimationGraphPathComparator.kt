/*
 * Refines the ordering of the comparator it wraps by comparing the path part of each entry's graph
 * id.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import net.minecraft.resources.ResourceLocation

private class AnimationGraphPathComparator(
    private val previous: Comparator<NpcAnimationGraphListEntry>,
) : Comparator<NpcAnimationGraphListEntry> {
    override fun compare(a: NpcAnimationGraphListEntry, b: NpcAnimationGraphListEntry): Int {
        // Only when the wrapped comparator returns zero does the path get compared.
        val base = previous.compare(a, b)
        if (base != 0) {
            return base
        }
        // If tryParse returns null for an id it cannot parse, the whole raw id string is compared
        // in place of a path.
        val left = ResourceLocation.tryParse(a.graphId)?.path ?: a.graphId
        val right = ResourceLocation.tryParse(b.graphId)?.path ?: b.graphId
        return compareValues(left, right)
    }
}
