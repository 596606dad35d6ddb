package cn.velvatec.npc.entity.data

import cn.velvatec.npc.entity.data.binding.NpcStateTreeBinding
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import net.minecraft.world.entity.LivingEntity

/**
 * Property forms of the accessors in NpcDataAccess.kt; they return the same live components.
 */
val LivingEntity.npcModelConfig: NpcModelConfig
    get() = getNpcModelConfig()

/**
 * Calls getNpcStateTreeBinding on every read; nothing is cached here.
 */
val LivingEntity.npcStateTreeBinding: NpcStateTreeBinding
    get() = getNpcStateTreeBinding()
