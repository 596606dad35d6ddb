/*
 * Extension functions that reach a LivingEntity's NpcData attachment and each of its components.
 * Every accessor fetches the attachment again through getData with NpcAttachments.NPC_DATA, and
 * none of them stores the result. Callers can therefore read or change a single component without
 * handling NpcData.
 */
package cn.velvatec.npc.entity.data

import cn.velvatec.npc.entity.data.binding.NpcStateTreeBinding
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcInventoryData
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import cn.velvatec.npc.entity.data.config.NpcPathfindingConfig
import cn.velvatec.npc.entity.data.config.NpcSearchConfig
import cn.velvatec.npc.registry.NpcAttachments
import net.minecraft.world.entity.LivingEntity

fun LivingEntity.getNpcData(): NpcData = getData(NpcAttachments.NPC_DATA)

fun LivingEntity.getNpcSearchConfig(): NpcSearchConfig = getNpcData().search

fun LivingEntity.getNpcPathfindingConfig(): NpcPathfindingConfig = getNpcData().pathfinding

fun LivingEntity.getNpcCombatConfig(): NpcCombatConfig = getNpcData().combat

fun LivingEntity.getNpcFactionConfig(): NpcFactionConfig = getNpcData().faction

fun LivingEntity.getNpcModelConfig(): NpcModelConfig = getNpcData().model

fun LivingEntity.getNpcInventoryData(): NpcInventoryData = getNpcData().inventory

fun LivingEntity.getNpcStateTreeBinding(): NpcStateTreeBinding = getNpcData().stateTreeBinding
