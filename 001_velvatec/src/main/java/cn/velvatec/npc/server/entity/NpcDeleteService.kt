package cn.velvatec.npc.server.entity

import cn.velvatec.npc.entity.BlankNpcEntity

/**
 * Removes an NPC from its world as the editors delete it: at once, without death, loot or
 * experience. The level's removal and leave-level events let the runtimes drop what they hold for
 * the entity.
 */
object NpcDeleteService {
    @JvmStatic
    fun delete(npc: BlankNpcEntity) {
        // Deleting an NPC that is already removed does nothing, so discard runs at most once.
        if (npc.isRemoved) return
        npc.discard()
    }
}
