/*
 * Keeps player weapon tags up to date through login, equipment changes, respawn, cloning and
 * dimension changes by listening to NeoForge events. Weapon and gameplay tags are cleared when a
 * player logs out or is replaced. Most handlers run at highest priority, so tags are refreshed
 * before listeners at normal priority see the event. Refreshes apply only to server-side
 * ServerPlayer instances, while clears receive the event entity directly.
 */
package cn.velvatec.npc.player

import cn.velvatec.tags.weapon.PlayerWeaponTagService

import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

object PlayerWeaponTagLifecycle {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        PlayerWeaponTagService.refresh(event.entity.serverPlayer() ?: return)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEquipmentChanged(event: LivingEquipmentChangeEvent) {
        PlayerWeaponTagService.refresh(event.entity.serverPlayer() ?: return)
    }

    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        PlayerWeaponTagService.clear(event.entity)
        PlayerGameplayTagService.clear(event.entity)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        // The replaced entity's tags are cleared before tags are rebuilt on the new entity that
        // takes its place.
        PlayerWeaponTagService.clear(event.original)
        PlayerGameplayTagService.clear(event.original)
        PlayerWeaponTagService.refresh(event.entity.serverPlayer() ?: return)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        PlayerWeaponTagService.refresh(event.entity.serverPlayer() ?: return)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        // Gameplay tags are dropped on a dimension change, while weapon tags are recomputed.
        PlayerGameplayTagService.clear(event.entity)
        PlayerWeaponTagService.refresh(event.entity.serverPlayer() ?: return)
    }

    /**
     * Gives null for entities that are not ServerPlayer or that sit in a client-side level, so
     * each refresh handler returns early.
     */
    private fun Any?.serverPlayer(): ServerPlayer? = (this as? ServerPlayer)?.takeIf { !it.level().isClientSide }
}
