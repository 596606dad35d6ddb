/*
 * Gives other features one place to toggle NPC goals, read config packs and change factions. Goal
 * toggles and faction changes act only on BlankNpcEntity; for other entities, isGoalEnabled
 * reports true, the setters return false, and setFactionId does nothing. Config reads go through
 * Mob extension functions.
 */
package cn.velvatec.npc.ai.access

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcFactionConfig
import cn.velvatec.npc.entity.data.getNpcPathfindingConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcPathfindingConfig
import cn.velvatec.npc.entity.data.config.NpcSearchConfig

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob

/**
 * 统一 AI 访问入口。
 * 外部功能若需要读写 NPC Goal 开关、配置包读取、阵营控制等能力，优先通过这里转发。
 */
object NpcAiAccess {
    fun isGoalEnabled(entity: Mob, goalId: String): Boolean {
        // Any mob that is not a BlankNpcEntity reports every goal id as enabled.
        return (entity as? BlankNpcEntity)?.isGoalEnabled(goalId) ?: true
    }

    fun setGoalEnabled(entity: Entity, goalId: String, enabled: Boolean): Boolean {
        // Returns false only when the entity is not a BlankNpcEntity; true means the call was
        // forwarded, not that goalId names an existing goal.
        val npc = entity as? BlankNpcEntity ?: return false
        npc.setGoalEnabled(goalId, enabled)
        return true
    }

    fun setGoalsEnabled(entity: Entity, goalStates: Map<String, Boolean>): Boolean {
        // Passes the whole map to the NPC in one call; the return value has the same meaning as in
        // setGoalEnabled.
        val npc = entity as? BlankNpcEntity ?: return false
        npc.setGoalsEnabled(goalStates)
        return true
    }

    fun getNpcSearchConfig(entity: Mob): NpcSearchConfig {
        return entity.getNpcSearchConfig()
    }

    fun getNpcPathfindingConfig(entity: Mob): NpcPathfindingConfig {
        return entity.getNpcPathfindingConfig()
    }

    fun getNpcCombatConfig(entity: Mob): NpcCombatConfig {
        return entity.getNpcCombatConfig()
    }

    fun setFactionId(entity: Mob, factionId: String?) {
        // Other mobs are ignored without any signal, and a null factionId is passed to the service
        // unchanged.
        val npc = entity as? BlankNpcEntity ?: return
        NpcFactionService.setNpcFaction(npc, factionId)
    }

    fun getNpcFactionConfig(entity: Mob): NpcFactionConfig {
        return entity.getNpcFactionConfig()
    }
}
