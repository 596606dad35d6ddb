/*
 * Registers the NPC and player gameplay listeners at startup. Objects passed to add go onto the
 * global NeoForge game bus, where their annotated methods receive game events such as entity size
 * updates. The last three bridges register themselves through their own register calls instead.
 */
package cn.velvatec.npc.event

import cn.velvatec.action.trigger.event.ActionDamageEventListener
import cn.velvatec.npc.ai.faction.lifecycle.NpcFactionLifecycle
import cn.velvatec.npc.ai.navigation.following.PathFollowingApplier
import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug
import cn.velvatec.npc.animation.animation_graph.NpcAnimationInputPublisher
import cn.velvatec.npc.integration.state_tree.AnimationNotifyStateTreeBridge
import cn.velvatec.npc.integration.state_tree.NpcCommonStateTreeBridge
import cn.velvatec.npc.integration.state_tree.NpcStateTreeLifecycle
import cn.velvatec.npc.integration.state_tree.NpcTargetStateTreeBridge
import cn.velvatec.npc.integration.state_tree.PlayerCommonStateTreeBridge
import cn.velvatec.npc.player.PlayerAnimationGraphLifecycle
import cn.velvatec.npc.player.PlayerStateTreeLifecycle
import cn.velvatec.npc.player.PlayerWeaponTagLifecycle
import cn.velvatec.npc.state_tree.NpcCombatStateTreeBridge
import cn.velvatec.tools.blueprint.mgmc.runtime.EntityFreezeService
import cn.velvatec.tools.blueprint.mgmc.runtime.EntityOutlineEffectService
import cn.velvatec.tools.blueprint.mgmc.runtime.IncomingDamageCancellationService

import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.NeoForge

object NpcEventListeners {
    /**
     * JvmStatic lets Java startup code call this as a static method.
     */
    @JvmStatic
    fun register(bus: IEventBus) {
        add(NpcFactionLifecycle)
        add(PathFollowingApplier)
        add(NpcAnimationInputPublisher)
        add(NpcCollisionSizeApplier)
        add(NpcSearchDebug)
        add(NpcStateTreeLifecycle)
        add(PlayerAnimationGraphLifecycle)
        add(PlayerWeaponTagLifecycle)
        add(PlayerStateTreeLifecycle)
        add(IncomingDamageCancellationService)
        add(ActionDamageEventListener)
        add(NpcCommonStateTreeBridge)
        add(PlayerCommonStateTreeBridge)
        add(EntityFreezeService)
        add(EntityOutlineEffectService)
        // These bridges subscribe through their own register methods, which decide where and how
        // they hook in.
        NpcTargetStateTreeBridge.register()
        NpcCombatStateTreeBridge.register()
        AnimationNotifyStateTreeBridge.register()
    }

    /**
     * Registering the object instance makes NeoForge subscribe its non-static SubscribeEvent
     * methods, and a Kotlin object's methods are instance methods.
     */
    private fun add(event: Any) {
        NeoForge.EVENT_BUS.register(event)
    }
}
