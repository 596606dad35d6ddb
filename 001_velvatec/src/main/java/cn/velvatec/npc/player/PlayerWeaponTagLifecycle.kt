/*
 * Keeps each server player's weapon tags in step with login, main-hand changes, respawn, cloning
 * and dimension changes by calling PlayerWeaponTagService.refresh. Logout and clone clear the
 * stored weapon and gameplay state for the player object that is going away. Most handlers run at
 * HIGHEST priority, so the refresh happens before lower-priority listeners of the same event run.
 * Logout uses the default priority.
 */
package cn.velvatec.npc.player

import cn.velvatec.tags.weapon.PlayerWeaponTagService
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

internal object PlayerWeaponTagLifecycle {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        serverPlayer(event.entity)?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEquipmentChanged(event: LivingEquipmentChangeEvent) {
        // Only main-hand swaps trigger a refresh here; armor and offhand changes leave weapon tags
        // as they are.
        if (event.slot != EquipmentSlot.MAINHAND) return
        serverPlayer(event.entity)?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        PlayerWeaponTagService.clear(event.entity)
        PlayerGameplayTagService.clear(event.entity)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        // Clearing targets the old player object before the new one is refreshed, so neither
        // service keeps state for the replaced instance.
        PlayerWeaponTagService.clear(event.original)
        PlayerGameplayTagService.clear(event.original)
        serverPlayer(event.entity)?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        serverPlayer(event.entity)?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        // Gameplay tags are dropped on a dimension change, while weapon tags are recomputed rather
        // than cleared.
        PlayerGameplayTagService.clear(event.entity)
        serverPlayer(event.entity)?.let(PlayerWeaponTagService::refresh)
    }

    private fun serverPlayer(player: Any?): ServerPlayer? {
        // Returns null for anything that is not a ServerPlayer or whose level is client-side, so
        // the services only run on the logical server.
        return (player as? ServerPlayer)?.takeIf { !it.level().isClientSide }
    }
}
