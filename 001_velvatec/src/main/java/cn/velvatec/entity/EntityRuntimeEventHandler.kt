/*
 * Routes NeoForge lifecycle events to PrecisionMovement and to the ability system. After each
 * server tick, movements are updated for every loaded level. Entities that leave a level on the
 * server side have their movement stopped, and server shutdown clears all movements.
 */
package cn.velvatec.entity

import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.npc.control.movement.PrecisionMovement
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

public object EntityRuntimeEventHandler {

    // region 服务端事件

    @SubscribeEvent
    private fun onServerTick(event: ServerTickEvent.Post) {
        event.server.allLevels.forEach { level ->
            PrecisionMovement.updateMovements(level)
        }
    }

    // endregion

    // region 通用事件

    @SubscribeEvent
    private fun onEntityTick(event: EntityTickEvent.Pre) {
        // Entities that are not AbilityHost are skipped, and a null component is not ticked.
        val entity = event.entity as? AbilityHost ?: return
        // 处理服务端和客户端的逻辑
        entity.abilitySystemComponent?.tick()
    }

    @SubscribeEvent
    private fun onEntityLeaveLevel(event: EntityLeaveLevelEvent) {
        // Movement is only stopped on the server, because client-side leave events do nothing
        // here.
        when (event.level.isClientSide) {
            false -> {
                PrecisionMovement.stopMovement(event.entity)
            }
            else -> {}
        }
    }

    @SubscribeEvent
    private fun onServerStopping(event: ServerStoppingEvent) {
        PrecisionMovement.clearAllMovements()
    }

    // endregion
}
