/*
 * Listens for living-entity jump events and acts only for the local player. It looks up the spec
 * granted under the jump ability id in the player's ability system component and asks for local
 * activation with an empty context.
 */
package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.AbilitySystemComponent
import cn.velvatec.gas.ability.ActivationContext
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingEvent

/**
 * 跳跃能力触发器
 * 
 * 职责：
 * 1. 监听 LivingJumpEvent 事件，实体执行跳跃动作时触发
 * 2. 查找并激活跳跃能力（仅本地玩家）
 */
object JumpAbilityApplier {

    // 约定：跳跃能力的 ResourceLocation ID
    private val JUMP_ABILITY_ID = ResourceLocation.fromNamespaceAndPath("dbe_npc", "jump")

    /**
     * 监听跳跃事件
     * 当实体执行跳跃动作时触发
     */
    @SubscribeEvent
    fun onLivingJump(event: LivingEvent.LivingJumpEvent) {
        val player = event.entity

        // 只处理本地玩家
        if (player is Player && player.isLocalPlayer) {
            // 获取 ASC
            val asc: AbilitySystemComponent = player.abilitySystemComponent

            // 查找跳跃能力
            val spec = asc.findSpecFromLocation(JUMP_ABILITY_ID)
            // A player without the jump ability granted has no spec, so the event is ignored.
            if (spec == null) {
                return
            }

            // 尝试激活能力
            asc.tryActivateAbilityLocal(spec.handle, ActivationContext.Empty)
        }
    }
}
