/*
 * Drives precision movement from the client tick. After each tick it updates client-side
 * movements, resolving entity ids through the current level, and it clears them whenever no level
 * is loaded.
 */
package cn.velvatec.npc.client.movement

import cn.velvatec.npc.control.movement.PrecisionMovement
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * 以 Minecraft 的固定 20Hz 客户端 tick 驱动精确移动；没有世界时清除客户端移动。
 */
@OnlyIn(Dist.CLIENT)
object PrecisionMovementClientApplier {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val level = Minecraft.getInstance().level
        if (level == null) {
            PrecisionMovement.clearClientMovements()
            return
        }
        // level::getEntity looks up entities by numeric id in the loaded client level.
        PrecisionMovement.updateClientMovements(level::getEntity)
    }
}
