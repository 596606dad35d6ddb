/*
 * Registers the handlers shared by client and server on the NeoForge game bus, grouped as physics,
 * abilities, animation, taint, entity and pack loading. It also adds one mod-bus listener that
 * forwards client setup to the pack loader.
 */
package cn.velvatec.event

import cn.velvatec.animation.playback.apply.AnimationPlaybackApplier
import cn.velvatec.animation.vanilla.VanillaBoneUpdateHandler
import cn.velvatec.entity.EntityHeightOverride
import cn.velvatec.entity.EntityRuntimeEventHandler
import cn.velvatec.gas.ability.AbilitySystemComponentApplier
import cn.velvatec.gas.presets.JumpAbilityApplier
import cn.velvatec.pack.PackLoaderApplier
import cn.velvatec.physics.body.PhysicsCollisionFunctionApplier
import cn.velvatec.physics.level.PhysicsLevelEventBridge
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.tools.debug.taint.TaintTickApplier

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.common.NeoForge

object DbeCommonEventRegistrar {
    /**
     * The mod bus is used only for the client setup listener; every other handler goes to the
     * global game bus.
     */
    fun register(modBus: IEventBus) {
        // ===== NeoForge 事件总线 =====

        // Physics
        NeoForge.EVENT_BUS.register(PhysicsLevelEventBridge)
        NeoForge.EVENT_BUS.register(PhysicsCollisionFunctionApplier)
        NeoForge.EVENT_BUS.register(PhysicsModelCollisionBinder)

        // GAS
        NeoForge.EVENT_BUS.register(AbilitySystemComponentApplier)
        NeoForge.EVENT_BUS.register(JumpAbilityApplier)

        // Animation
        NeoForge.EVENT_BUS.register(AnimationPlaybackApplier)
        NeoForge.EVENT_BUS.register(VanillaBoneUpdateHandler)

        // Debug Taint
        NeoForge.EVENT_BUS.register(TaintTickApplier)

        // Entity
        NeoForge.EVENT_BUS.register(EntityHeightOverride)
        NeoForge.EVENT_BUS.register(EntityRuntimeEventHandler)

        // 加载包
        NeoForge.EVENT_BUS.register(PackLoaderApplier)
        // 客户端启动时包扩展
        modBus.addListener<FMLClientSetupEvent> {
            // FMLClientSetupEvent fires only on the physical client, so the pack extension step in
            // clientStart does not run on a dedicated server.
            PackLoaderApplier.clientStart(it)
        }
    }
}
