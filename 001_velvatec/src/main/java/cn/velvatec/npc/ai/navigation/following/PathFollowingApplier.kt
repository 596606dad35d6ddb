/*
 * Connects game tick and level events to path following. After each server tick it advances async
 * path searches and then the path event bus. Before each mob's own tick it steps that mob's path
 * following. When a mob leaves a level, it drops the mob's state from the following component and
 * the root-motion bridge.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.vanilla.NpcVanillaNavigationRootMotionBridge
import net.minecraft.world.entity.Mob
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

object PathFollowingApplier {
    @SubscribeEvent
    private fun onServerTick(event: ServerTickEvent.Post) {
        PathService.tickAsyncSearches()
        PathEventBus.tick()
    }

    @SubscribeEvent
    private fun onEntityTick(event: EntityTickEvent.Pre) {
        val mob = event.entity as? Mob ?: return
        PathFollowingComponent.tick(mob)
    }

    @SubscribeEvent
    private fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val mob = event.entity as? Mob ?: return
        PathFollowingComponent.remove(mob)
        NpcVanillaNavigationRootMotionBridge.remove(mob)
    }
}
