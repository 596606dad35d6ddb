package cn.velvatec.npc.ai.searching.score

import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Search scores by NPC and target. Scores are kept on the server only; on the client there is no
 * state and every score reads 0.
 */
object NpcSearchScoreCache {
    private val statesByNpc = ConcurrentHashMap<UUID, ConcurrentHashMap<UUID, NpcSearchScore.State>>()

    /** The state for this target, created on first use; null on the client side. */
    fun state(npc: BlankNpcEntity, targetId: UUID): NpcSearchScore.State? {
        // With a null state, update scores 0 and never allows the target.
        if (npc.level().isClientSide) return null
        return statesByNpc.computeIfAbsent(npc.uuid) { ConcurrentHashMap() }
            .computeIfAbsent(targetId) { NpcSearchScore.State() }
    }

    /**
     * Reads without creating state; an unknown NPC or target scores 0.
     */
    fun score(npc: BlankNpcEntity, targetId: UUID): Double =
        statesByNpc[npc.uuid]?.get(targetId)?.score ?: 0.0

    fun clearTarget(npc: BlankNpcEntity, targetId: UUID) {
        // Only the target's entry goes; the NPC's own map is kept even when left empty.
        statesByNpc[npc.uuid]?.remove(targetId)
    }
}
