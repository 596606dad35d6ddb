/*
 * Orders animation graph list entries by the namespace part of each entry's graph id.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import net.minecraft.resources.ResourceLocation

private class AnimationGraphNamespaceComparator : Comparator<NpcAnimationGraphListEntry> {
    override fun compare(a: NpcAnimationGraphListEntry, b: NpcAnimationGraphListEntry): Int {
        // If tryParse returns null for an id it cannot parse, the whole raw id string is compared
        // in place of a namespace.
        val left = ResourceLocation.tryParse(a.graphId)?.namespace ?: a.graphId
        val right = ResourceLocation.tryParse(b.graphId)?.namespace ?: b.graphId
        return compareValues(left, right)
    }
}
