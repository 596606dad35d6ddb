/*
 * Removes a target from an NPC and tidies the state tied to it. All three entry points funnel into
 * clearInternal, which uses a concurrent set of NPC UUIDs to refuse nested clears for the same
 * NPC. It resets lastHurtByMob when that matches and drops the per-target score and vision cache
 * entries. Only when the id is the current direct target does it null the target through
 * NpcTargetWriter, emit TargetCleared and stop navigation.
 */
package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.ai.searching.score.NpcSearchScoreCache
import cn.velvatec.npc.ai.searching.vision.NpcSearchVisionCache
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import net.minecraft.world.entity.LivingEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * NPC target 清理器。
 */
object NpcTargetClearer {
    /**
     * 清理指定 target。
     */
    fun clear(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        // A null target becomes a null id, which clearInternal treats as "clear whatever is
        // current".
        return clearInternal(npc, target?.uuid)
    }

    /**
     * 只使用目标 UUID 清理。
     */
    fun clear(npc: BlankNpcEntity, targetId: UUID?): Boolean {
        // Unlike the LivingEntity overload, a null UUID does nothing rather than falling back to
        // the current target.
        if (targetId == null) return false
        return clearInternal(npc, targetId)
    }

    /**
     * 清理当前直接 target。
     */
    fun clearCurrent(npc: BlankNpcEntity): Boolean {
        return clearInternal(npc, NpcTargetService.getDirectTarget(npc)?.uuid)
    }

    // 正在清理中的 NPC，防止重入
    private val clearing: ConcurrentHashMap.KeySetView<UUID, Boolean> = ConcurrentHashMap.newKeySet()

    private fun clearInternal(npc: BlankNpcEntity, targetId: UUID?): Boolean {
        // add returns false when this NPC's UUID is already present, so a nested call for the same
        // NPC returns false while a clear is still in progress.
        if (!clearing.add(npc.uuid)) return false
        try {
            val oldTarget = NpcTargetService.getDirectTarget(npc)
            // With neither an id nor a current target there is nothing to clear; the finally block
            // still releases the key.
            val clearedTargetId = targetId ?: oldTarget?.uuid ?: return false

            if (npc.lastHurtByMob?.uuid == clearedTargetId) {
                npc.lastHurtByMob = null
            }

            clearSearchCaches(npc, clearedTargetId)

            // When the id is not the current target, caches and lastHurtByMob are still purged and
            // true is returned, but npc.target, events and navigation stay untouched.
            if (oldTarget?.uuid != clearedTargetId) return true

            val cleared = NpcTargetWriter.clearCurrentTarget(npc)
            NpcRuntimeEvents.emit(
                NpcTargetRuntimeEvent.TargetCleared(
                    npc.uuid,
                    clearedTargetId,
                ),
            )
            npc.navigation.stop()
            return cleared
        } finally {
            // Releasing the key in finally keeps a thrown exception from blocking every later
            // clear for this NPC.
            clearing.remove(npc.uuid)
        }
    }

    private fun clearSearchCaches(npc: BlankNpcEntity, targetId: UUID) {
        NpcSearchScoreCache.clearTarget(npc, targetId)
        NpcSearchVisionCache.clearTarget(npc, targetId)
    }
}
