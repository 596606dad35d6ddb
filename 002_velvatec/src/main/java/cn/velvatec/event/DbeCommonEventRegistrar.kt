/*
 * Registers the listeners shared by client and server: attributes, skills, asset packs, managed
 * tags, physics, ability system, animation, taint ticking, height overrides, entity runtime and
 * pack loading. Almost all go on the NeoForge game bus through add. The exceptions are
 * AttributeRuntime's own mod-bus registration and a mod-bus client-setup listener that hands
 * FMLClientSetupEvent to PackLoaderApplier.clientStart. The command listener is attached as a
 * lambda rather than as an object.
 */
package cn.velvatec.event

import cn.velvatec.animation.playback.apply.AnimationPlaybackApplier
import cn.velvatec.animation.vanilla.VanillaBoneUpdateHandler
import cn.velvatec.attributes.AttributeCommands
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.entity.EntityHeightOverride
import cn.velvatec.entity.EntityRuntimeEventHandler
import cn.velvatec.gas.ability.AbilitySystemComponentApplier
import cn.velvatec.gas.presets.JumpAbilityApplier
import cn.velvatec.gas.runtime.SkillEffects
import cn.velvatec.gas.runtime.SkillGrantCommand
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.pack.PackLoaderApplier
import cn.velvatec.physics.body.PhysicsCollisionFunctionApplier
import cn.velvatec.physics.level.PhysicsLevelEventBridge
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.debug.taint.TaintTickApplier
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

internal object DbeCommonEventRegistrar {
    fun register(modBus: IEventBus) {
        // AttributeRuntime ends up on both buses: this call receives modBus, and the add just
        // below puts it on the game bus.
        AttributeRuntime.register(modBus)

        add(AttributeRuntime)
        add(SkillRuntime)
        add(SkillGrants)
        add(SkillGrantCommand)
        add(EntityAssetPack)
        add(SkillEffects)

        // 托管标签运行时；标签注册表变化时重新加载
        add(ManagedTagRuntime)
        // The callback passed to listen calls ManagedTagRuntime.reload, so the managed tags are
        // rebuilt each time the tag registry reports a change.
        GameplayTagRegistry.listen { ManagedTagRuntime.reload() }

        // 属性用命令
        NeoForge.EVENT_BUS.addListener<RegisterCommandsEvent> { event ->
            AttributeCommands.register(event)
        }

        //注册 Physics 事件监听
        add(PhysicsLevelEventBridge)
        add(PhysicsCollisionFunctionApplier)
        add(PhysicsModelCollisionBinder)

        // 注册 GAS 事件监听
        add(AbilitySystemComponentApplier)
        add(JumpAbilityApplier)

        // 注册 Animation Playback 事件监听
        add(AnimationPlaybackApplier)
        //注册 原版骨骼更新 事件监听
        add(VanillaBoneUpdateHandler)
//        注册 Taint tick 事件监听
        add(TaintTickApplier)
//          注册实体高度覆盖
        add(EntityHeightOverride)
        //        注册实体运行时事件
        add(EntityRuntimeEventHandler)
//    数据包加载
        add(PackLoaderApplier)
//        数据包加载 客户端启动
        modBus.addListener<FMLClientSetupEvent> { PackLoaderApplier.clientStart(it) }
    }

    /**
     * Same helper as in the client registrar: each object passed here is scanned for annotated
     * subscriber methods on the game bus.
     */
    private fun add(event: Any) { NeoForge.EVENT_BUS.register(event) }
}
