/*
 * Gives each entity joining a level a new ability system component and, on the server, grants
 * players the jump ability; when the entity leaves, all its abilities are ended.
 */
package cn.velvatec.gas.ability

import cn.velvatec.gas.presets.jumpAbilityType

import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

object AbilitySystemComponentApplier {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun setASC(event: EntityJoinLevelEvent) {
        val entity = event.entity
        val level = event.level
        val host = entity as AbilityHost
        entity.abilitySystemComponent = AbilitySystemComponent(host, level)
        // Only the logical server grants the jump ability, and only to players; clients keep the
        // component without this grant.
        if (!level.isClientSide){
            if (entity is Player) {
                entity.abilitySystemComponent.giveAbility(AbilitySpec(jumpAbilityType))
            }
        }
        
    }

    @SubscribeEvent
    fun leave(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        entity.abilitySystemComponent.endAllAbilities()
    }
}
