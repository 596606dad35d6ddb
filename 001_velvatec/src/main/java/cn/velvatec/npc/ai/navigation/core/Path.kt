/*
 * Holds a computed route as nodes that each carry a cost and the edge tag for the move from the
 * previous node, plus key points, the target block and whether the target is reached. Expiry is a
 * plain timestamp check, and the default expiresAt of Long.MAX_VALUE means no deadline.
 */
package cn.velvatec.npc.ai.navigation.core

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

/**
 * 路径
 *
 * 包含路径节点列表、边标签序列、关键点和过期信息。
 */
data class Path(
    val nodes: List<PathNode>,
    val keyPoints: List<Vec3>,
    val target: BlockPos,
    val reachesTarget: Boolean,
    val version: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = Long.MAX_VALUE
) {
    /**
     * 边标签——路径节点之间的行为标签，标识从前一节点到当前节点的移动方式。
     *
     * WALK/DROP/LADDER 等基础移动不依赖技能（[false]）；
     * JUMP/DASH/CLIMB/FLY/VAULT 需要技能（[true]）。
     */
    enum class EdgeTag(val requiresSkill: Boolean = false) {
        /**
         * NONE is the PathNode default and also what getEdgeTag returns for an out-of-range index.
         */
        NONE,
        WALK,
        STEP_UP,
        DROP,
        JUMP(true),
        DASH(true),
        CLIMB(true),
        LADDER,
        SWIM,
        FLY(true),
        VAULT(true)
    }

    /**
     * 路径节点
     *
     * @param pos 节点位置
     * @param cost 节点代价
     * @param edgeTag 从前一节点到此节点的行为标签
     */
    data class PathNode(
        val pos: BlockPos,
        val cost: Float,
        val edgeTag: EdgeTag = EdgeTag.NONE
    )

    /** 路径节点数 */
    val nodeCount: Int get() = nodes.size

    /** 是否已过期 */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        // The comparison is strictly greater, so the path still counts as valid at exactly
        // expiresAt.
        return now > expiresAt
    }

    /** 获取指定索引的边标签 */
    fun getEdgeTag(index: Int): EdgeTag = nodes.getOrNull(index)?.edgeTag ?: EdgeTag.NONE

    companion object {
        /** 空路径 */
        val EMPTY = Path(emptyList(), emptyList(), BlockPos.ZERO, false)
    }
}
