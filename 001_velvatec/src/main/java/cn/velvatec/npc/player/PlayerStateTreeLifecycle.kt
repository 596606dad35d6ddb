/*
 * Hooks player login, logout, clone, respawn and dimension change to the binding service, and
 * skips each event on the client side. Login starts the runtime, and logout stops it. Clone stops
 * the old entity's runtime and starts one for the new entity. Respawn and dimension change fully
 * restart it.
 */
package cn.velvatec.npc.player

import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

object PlayerStateTreeLifecycle {
    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        PlayerStateTreeBindingService.startRuntime(player)
    }

    /**
     * LOWEST priority lets other logout handlers run before the player's runtime state is cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        if (event.entity.level().isClientSide) return
        PlayerStateTreeBindingService.stopRuntime(event.entity)
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        if (event.entity.level().isClientSide) return
        // The original entity is stopped first, even if the new entity is not a ServerPlayer and
        // nothing is started.
        PlayerStateTreeBindingService.stopRuntime(event.original)
        val player = event.entity as? ServerPlayer ?: return
        PlayerStateTreeBindingService.startRuntime(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // Restart clears suppression flags, inputs and managers before starting, so no state
        // carries over from the previous life.
        PlayerStateTreeBindingService.restartRuntime(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        PlayerStateTreeBindingService.restartRuntime(player)
    }
}
