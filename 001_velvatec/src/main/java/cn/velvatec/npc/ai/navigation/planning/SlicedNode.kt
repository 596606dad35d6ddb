/*
 * Mutable search node keyed by block position, with g and f starting at Float.MAX_VALUE so
 * unreached nodes sort last.
 */
package cn.velvatec.npc.ai.navigation.planning

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.core.BlockPos

data class SlicedNode(
    val pos: BlockPos,
    var g: Float = Float.MAX_VALUE,
    var h: Float = 0f,
    var f: Float = Float.MAX_VALUE,
    var parent: SlicedNode? = null,
    var closed: Boolean = false,
    var edgeTag: Path.EdgeTag = Path.EdgeTag.NONE,
    var skillUsed: Boolean = false,
    var skillUsedCount: Int = 0,
) : Comparable<SlicedNode> {
    /**
     * Ordering uses f alone, so two nodes with equal f tie even at different positions.
     */
    override fun compareTo(other: SlicedNode): Int = f.compareTo(other.f)
}
