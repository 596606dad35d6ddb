/*
 * Holds one visibility result per NPC, keyed by NPC UUID, so repeated queries for the same target
 * in the same world tick reuse one trace. visibleRayCount first validates the pair. On a same-tick
 * hit for the same target it returns the cached count; otherwise it asks NpcSearchVision and
 * stores the result, and an invalid pair stores -1 with no target. The clear methods drop entries
 * per NPC or per target, using remove(key, value) so that an entry replaced meanwhile survives.
 */
package cn.velvatec.npc.ai.searching.vision

import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 寻敌逻辑的可见性缓存层。
 *
 * 通过"同 tick + 同目标"的命中缓存避免重复执行射线追踪。
 *
 * @see NpcSearchVision 对应的遮挡判定工具
 */
object NpcSearchVisionCache {
    /** NPC 或目标无效时返回的射线数量。 */
    const val INVALID_RAY_COUNT = -1

    /**
     * Only one entry is kept per NPC, so querying a different target overwrites it, and
     * alternating between two targets in one tick traces again each time.
     */
    private val visibleRayStateByNpc = ConcurrentHashMap<UUID, VisibleRayState>()

    /**
     * 读取 [npc] 在 [worldTick] 对 [target] 的"是否可见"。
     */
    fun isVisible(
        npc: BlankNpcEntity?,
        target: net.minecraft.world.entity.Entity?,
        worldTick: Long,
    ): Boolean = visibleRayCount(npc, target, worldTick) > 0

    /**
     * 读取 [npc] 在 [worldTick] 对 [target] 的可见射线数量。
     */
    fun visibleRayCount(
        npc: BlankNpcEntity?,
        target: net.minecraft.world.entity.Entity?,
        worldTick: Long,
    ): Int {
        // 目标有效性检查
        if (!isResolvedTargetValid(npc, target)) {
            // Stored with a null target UUID, so this entry can never satisfy a later same-tick
            // hit for a real target.
            updateState(npc, null, INVALID_RAY_COUNT, worldTick)
            return INVALID_RAY_COUNT
        }

        val npcId = npc!!.uuid ?: return INVALID_RAY_COUNT

        // 缓存命中检查
        val cached = visibleRayStateByNpc[npcId]
        // A hit requires both the same tick and the same target UUID.
        if (isSameTickCacheHit(cached, target, worldTick)) {
            return cached!!.visibleRayCount
        }

        // 执行可见性判定
        val visibleRayCount = NpcSearchVision.visibleRayCount(npc, target)
        // Any result is cached, including -1 when no samples could be taken.
        updateState(npc, target, visibleRayCount, worldTick)

        return visibleRayCount
    }

    /**
     * 清理 [npc] 的可见射线缓存。
     */
    fun clear(npc: BlankNpcEntity?) {
        if (npc == null) return

        visibleRayStateByNpc.remove(npc.uuid)
    }

    /**
     * 清理所有针对 [target] 的可见射线缓存。
     */
    fun clearTarget(target: net.minecraft.world.entity.Entity?) {
        val targetId = target?.uuid ?: return

        // The entry iterator of ConcurrentHashMap tolerates removal during iteration;
        // remove(npcId, cached) deletes only if the entry is still the one that was read.
        visibleRayStateByNpc.entries.forEach { (npcId, cached) ->
            if (cached.targetUuid == targetId) {
                visibleRayStateByNpc.remove(npcId, cached)
            }
        }
    }

    /**
     * 清理 [npc] 针对 [targetId] 的可见射线缓存。
     */
    fun clearTarget(
        npc: BlankNpcEntity?,
        targetId: UUID?,
    ) {
        if (npc == null || targetId == null) return

        val cached = visibleRayStateByNpc[npc.uuid] ?: return

        // The entry is left alone if the NPC has since cached a different target.
        if (cached.targetUuid != targetId) {
            return
        }

        visibleRayStateByNpc.remove(npc.uuid, cached)
    }

    /**
     * 更新可见射线缓存状态。
     */
    private fun updateState(
        npc: BlankNpcEntity?,
        target: net.minecraft.world.entity.Entity?,
        visibleRayCount: Int,
        worldTick: Long,
    ) {
        // A null NPC stores nothing.
        val npcId = npc?.uuid ?: return

        visibleRayStateByNpc[npcId] =
            VisibleRayState(
                visibleRayCount = visibleRayCount,
                targetUuid = target?.uuid,
                tick = worldTick,
            )
    }

    /**
     * 判断是否能命中同 tick 的可见性缓存。
     */
    private fun isSameTickCacheHit(
        cached: VisibleRayState?,
        target: net.minecraft.world.entity.Entity?,
        worldTick: Long,
    ): Boolean {
        // A tick of Long.MIN_VALUE disables hits, so every such call traces again.
        if (cached == null || worldTick == Long.MIN_VALUE) {
            return false
        }

        return cached.tick == worldTick && cached.targetUuid == target?.uuid
    }

    /**
     * 判断可见性目标是否有效。
     */
    private fun isResolvedTargetValid(
        npc: BlankNpcEntity?,
        target: net.minecraft.world.entity.Entity?,
    ): Boolean =
        npc != null &&
            target != null &&
            !npc.level().isClientSide &&
            npc.isAlive &&
            !npc.isRemoved &&
            target.isAlive &&
            !target.isRemoved &&
            target.level() === npc.level()

    /**
     * 可见射线判定状态。
     */
    private data class VisibleRayState(
        val visibleRayCount: Int,
        val targetUuid: UUID?,
        val tick: Long,
    )
}
