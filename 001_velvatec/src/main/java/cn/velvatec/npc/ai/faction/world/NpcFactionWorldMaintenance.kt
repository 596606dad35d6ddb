/*
 * Moves every loaded NPC from a removed faction to a replacement faction and returns how many were
 * changed. It walks all entities in each server level and compares every NPC's stored faction id
 * with the normalized removed id.
 */
package cn.velvatec.npc.ai.faction.world

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.server.MinecraftServer

/**
 * 对已加载世界中的 NPC 执行阵营维护操作。
 */
object NpcFactionWorldMaintenance {

    fun replaceLoadedNpcFaction(
        server: MinecraftServer,
        removedFactionId: String?,
        replacementFactionId: String?
    ): Int {
        // When the removed id normalizes to null there is nothing to match, so it returns 0 at
        // once.
        val normalizedRemovedFaction = NpcFactionService.normalizeFactionId(removedFactionId) ?: return 0
        val normalizedReplacementFaction = NpcFactionService.normalizeFactionId(replacementFactionId).orEmpty()

        var changedCount = 0
        server.allLevels.forEach { level ->
            level.allEntities.forEach { entity ->
                val npc = entity as? BlankNpcEntity ?: return@forEach
                // This compares the stored id itself against the removed id, not a resolved or
                // fallback faction.
                if (NpcFactionService.getStoredNpcFactionId(npc) != normalizedRemovedFaction) return@forEach
                NpcFactionService.setNpcFaction(npc, normalizedReplacementFaction)
                changedCount++
            }
        }
        return changedCount
    }
}
