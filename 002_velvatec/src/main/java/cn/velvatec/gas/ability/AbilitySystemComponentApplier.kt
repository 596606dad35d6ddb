/*
 * Subscribes to NeoForge events to manage each entity's ability system component. Every entity
 * joining a level gets a new component, and on the server a player is also granted the jump
 * ability. The component is disposed of when the entity leaves. Each granted spec is sent to a
 * player through GiveAbilityEntityPayload on login and when that player starts tracking an entity.
 */
package cn.velvatec.gas.ability

import cn.velvatec.gas.presets.jumpAbilityType
import cn.velvatec.gas.sync.GiveAbilityEntityPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

object AbilitySystemComponentApplier {
    @SubscribeEvent
    fun startTracking(event: PlayerEvent.StartTracking) {
        val player = event.entity
        if (player !is ServerPlayer) return
        // Sends the tracked entity's specs, tagged with that entity's id, to the tracking player.
        event.target.abilitySystemComponent.getAllAbilitySpecs().values.forEach { spec ->
            PacketDistributor.sendToPlayer(
                player, GiveAbilityEntityPayload(
                    event.target.id, spec
                )
            )
        }
    }

    @SubscribeEvent
    fun login(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity
        if (player !is ServerPlayer) return
        // Sends the player's own specs under the player's own id.
        player.abilitySystemComponent.getAllAbilitySpecs().values.forEach { spec ->
            PacketDistributor.sendToPlayer(
                player, GiveAbilityEntityPayload(
                    player.id, spec
                )
            )
        }
    }

    /**
     * HIGHEST priority makes the component exist before normal-priority join handlers run. The
     * cast requires every joining entity to be an AbilityHost, otherwise a ClassCastException is
     * thrown. Each join replaces any earlier component.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun setASC(event: EntityJoinLevelEvent) {
        val entity = event.entity
        val level = event.level
        // 创建单独的 AbilitySystemComponent 实例，用于存储能力
        entity as AbilityHost
        entity.abilitySystemComponent = AbilitySystemComponent(entity, level)
        if (!level.isClientSide && entity is Player) {
            entity.abilitySystemComponent.giveAbility(AbilitySpec(jumpAbilityType))
        }
    }

    @SubscribeEvent
    fun leave(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        entity.abilitySystemComponent.dispose()
    }
}
