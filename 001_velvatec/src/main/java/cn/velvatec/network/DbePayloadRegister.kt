/*
 * Declares to NeoForge the network payloads listed here and adds one configuration task for the
 * pack exchange that runs before a player joins. register hooks two private listeners onto the mod
 * event bus. When RegisterPayloadHandlersEvent fires, net binds each payload's TYPE and
 * STREAM_CODEC to a direction and a handler; when RegisterConfigurationTasksEvent fires, task
 * queues a new PackSendingTask. Nothing is sent from here; it only fixes which packets exist and
 * which function receives each one.
 */
package cn.velvatec.network

import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestCancelSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncPayload
import cn.velvatec.animation_graph.debug.sync.BlendSpaceOpenScreenPayload
import cn.velvatec.animation_graph.debug.sync.IkOverrideSyncPayload
import cn.velvatec.animation_graph.debug.sync.IkPoleOverrideSyncPayload
import cn.velvatec.animation_graph.debug.sync.IkTraceSettingsSyncPayload
import cn.velvatec.animation_graph.debug.sync.PreviewControlPayload
import cn.velvatec.animation_graph.player.PlayerInputSyncPayload
import cn.velvatec.animation_graph.sync.AnimationGraphSyncPayload
import cn.velvatec.effect.particle.network.ParticleEffectPlayPayload
import cn.velvatec.effect.particle.network.ParticleEffectStopEmittingPayload
import cn.velvatec.effect.particle.network.ParticleEffectStopPayload
import cn.velvatec.effect.particle.network.ParticleEffectTransformPayload
import cn.velvatec.effect.particle.network.VanillaParticlePlayPayload
import cn.velvatec.effect.sound.payload.ImmediateSoundPayload
import cn.velvatec.effect.sound.payload.SpreadingSoundPayload
import cn.velvatec.effect.visual.trail.BladeTrailPayload
import cn.velvatec.entity.EntityHeightOverridePayload
import cn.velvatec.gas.sync.CancelAbilityEntityPayload
import cn.velvatec.gas.sync.ClearAbilityEntityPayload
import cn.velvatec.gas.sync.EndAbilityEntityPayload
import cn.velvatec.gas.sync.EndAbilityLocalPayload
import cn.velvatec.gas.sync.EndAllAbilitiesEntityPayload
import cn.velvatec.gas.sync.GiveAbilityEntityPayload
import cn.velvatec.gas.sync.HitboxWindowDebugSyncPayload
import cn.velvatec.gas.sync.TryActivateAbilityEntityPayload
import cn.velvatec.gas.sync.TryActivateAbilityLocalPayload
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.pack.sync.PackSendingTask
import cn.velvatec.pack.sync.PackSyncPayload
import cn.velvatec.physics.terrain.PhysicsTerrainUpdatePayload
import cn.velvatec.tools.blueprint.mgmc.runtime.ArrowShakeNetworkPayload

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * Stateless singleton whose only public entry point is register, which has to run before NeoForge
 * fires the two registration events or neither listener is attached.
 */
object DbePayloadRegister {
    
    /**
     * Each call pairs a payload type with the codec that reads and writes its bytes and with a
     * handler. playToClient payloads travel from server to client during play, and playToServer
     * payloads the other way. A received packet whose type was not registered here has no codec to
     * decode it.
     */
    private fun net(event: RegisterPayloadHandlersEvent) {
        // The string given to registrar is the version NeoForge attaches to every payload
        // registered through that registrar, so editing it changes the version that both sides are
        // checked against for the whole group.
        val animation = event.registrar("animation")
        animation.playToClient(ModelIndexSyncPayload.TYPE, ModelIndexSyncPayload.STREAM_CODEC) { payload, ctx -> ModelIndexSyncPayload.handleInClient(payload, ctx) }
        animation.playToServer(PlayerInputSyncPayload.TYPE, PlayerInputSyncPayload.STREAM_CODEC) { payload, ctx -> PlayerInputSyncPayload.handleInServer(payload, ctx) }
        animation.playToClient(AnimationGraphSyncPayload.TYPE, AnimationGraphSyncPayload.STREAM_CODEC) { payload, ctx -> AnimationGraphSyncPayload.handleInClient(payload, ctx) }
        animation.playToClient(ActionPlaybackClockSyncPayload.TYPE, ActionPlaybackClockSyncPayload.STREAM_CODEC) { payload, ctx -> ActionPlaybackClockSyncPayload.handleInClient(payload, ctx) }
        animation.playToClient(ActionSlotPlaybackRequestSyncPayload.TYPE, ActionSlotPlaybackRequestSyncPayload.STREAM_CODEC) { payload, ctx -> ActionSlotPlaybackRequestSyncPayload.handleInClient(payload, ctx) }
        animation.playToClient(ActionSlotPlaybackRequestCancelSyncPayload.TYPE, ActionSlotPlaybackRequestCancelSyncPayload.STREAM_CODEC) { payload, ctx -> ActionSlotPlaybackRequestCancelSyncPayload.handleInClient(payload, ctx) }
        animation.playToClient(ActionWindowCloseSyncPayload.TYPE, ActionWindowCloseSyncPayload.STREAM_CODEC) { payload, ctx -> ActionWindowCloseSyncPayload.handleInClient(payload, ctx) }
        // The three IK overrides and PreviewControlPayload run the other way: clients send them
        // and the server reacts in handleInServer.
        animation.playToServer(IkOverrideSyncPayload.TYPE, IkOverrideSyncPayload.STREAM_CODEC) { payload, ctx -> IkOverrideSyncPayload.handleInServer(payload, ctx) }
        animation.playToServer(IkPoleOverrideSyncPayload.TYPE, IkPoleOverrideSyncPayload.STREAM_CODEC) { payload, ctx -> IkPoleOverrideSyncPayload.handleInServer(payload, ctx) }
        animation.playToServer(IkTraceSettingsSyncPayload.TYPE, IkTraceSettingsSyncPayload.STREAM_CODEC) { payload, ctx -> IkTraceSettingsSyncPayload.handleInServer(payload, ctx) }
        animation.playToClient(BlendSpaceOpenScreenPayload.TYPE, BlendSpaceOpenScreenPayload.STREAM_CODEC) { payload, ctx -> BlendSpaceOpenScreenPayload.handleInClient(payload, ctx) }
        animation.playToServer(PreviewControlPayload.TYPE, PreviewControlPayload.STREAM_CODEC) { payload, ctx -> PreviewControlPayload.handleInServer(payload, ctx) }
        
        val visualEffects = event.registrar("visual_effect")
        visualEffects.playToClient(BladeTrailPayload.TYPE, BladeTrailPayload.STREAM_CODEC) { payload, ctx -> BladeTrailPayload.handleInClient(payload, ctx) }
        
        val particle = event.registrar("particle")
        // Grouping follows the registrar chosen, not the payload's package:
        // ArrowShakeNetworkPayload comes from the blueprint tools package but shares the
        // "particle" version string.
        particle.playToClient(ArrowShakeNetworkPayload.TYPE, ArrowShakeNetworkPayload.STREAM_CODEC) { payload, ctx -> ArrowShakeNetworkPayload.handleInClient(payload, ctx) }
        particle.playToClient(ParticleEffectPlayPayload.TYPE, ParticleEffectPlayPayload.STREAM_CODEC) { payload, ctx -> ParticleEffectPlayPayload.handleInClient(payload, ctx) }
        particle.playToClient(VanillaParticlePlayPayload.TYPE, VanillaParticlePlayPayload.STREAM_CODEC) { payload, ctx -> VanillaParticlePlayPayload.handleInClient(payload, ctx) }
        particle.playToClient(ParticleEffectStopPayload.TYPE, ParticleEffectStopPayload.STREAM_CODEC) { payload, ctx -> ParticleEffectStopPayload.handleInClient(payload, ctx) }
        particle.playToClient(ParticleEffectStopEmittingPayload.TYPE, ParticleEffectStopEmittingPayload.STREAM_CODEC) { payload, ctx -> ParticleEffectStopEmittingPayload.handleInClient(payload, ctx) }
        particle.playToClient(ParticleEffectTransformPayload.TYPE, ParticleEffectTransformPayload.STREAM_CODEC) { payload, ctx -> ParticleEffectTransformPayload.handleInClient(payload, ctx) }

        val physics = event.registrar("physics")
        // These three pass an existing function by reference instead of a lambda, so that function
        // must take the payload and then the context to match the handler type.
        physics.playToClient(PhysicsTerrainUpdatePayload.TYPE, PhysicsTerrainUpdatePayload.STREAM_CODEC, PhysicsTerrainUpdatePayload.Companion::handler)
        physics.playToClient(SpreadingSoundPayload.TYPE, SpreadingSoundPayload.STREAM_CODEC, SpreadingSoundPayload::handler)
        physics.playToClient(ImmediateSoundPayload.TYPE, ImmediateSoundPayload.STREAM_CODEC, ImmediateSoundPayload::handler)

        val gas = event.registrar("gas")
        // Ability state moves both ways: the entity payloads are pushed to clients, while
        // TryActivateAbilityLocalPayload and EndAbilityLocalPayload are requests that clients send
        // and the server handles.
        gas.playToClient(GiveAbilityEntityPayload.TYPE, GiveAbilityEntityPayload.STREAM_CODEC) { p, ctx -> GiveAbilityEntityPayload.handleInClient(p, ctx) }
        gas.playToClient(ClearAbilityEntityPayload.TYPE, ClearAbilityEntityPayload.STREAM_CODEC) { p, ctx -> ClearAbilityEntityPayload.handleInClient(p, ctx) }
        gas.playToClient(TryActivateAbilityEntityPayload.TYPE, TryActivateAbilityEntityPayload.STREAM_CODEC) { p, ctx -> TryActivateAbilityEntityPayload.handleInClient(p, ctx) }
        gas.playToServer(TryActivateAbilityLocalPayload.TYPE, TryActivateAbilityLocalPayload.STREAM_CODEC) { p, ctx -> TryActivateAbilityLocalPayload.handleInServer(p, ctx) }
        gas.playToClient(CancelAbilityEntityPayload.TYPE, CancelAbilityEntityPayload.STREAM_CODEC) { p, ctx -> CancelAbilityEntityPayload.handleInClient(p, ctx) }
        gas.playToClient(EndAbilityEntityPayload.TYPE, EndAbilityEntityPayload.STREAM_CODEC) { p, ctx -> EndAbilityEntityPayload.handleInClient(p, ctx) }
        gas.playToClient(EndAllAbilitiesEntityPayload.TYPE, EndAllAbilitiesEntityPayload.STREAM_CODEC) { p, ctx -> EndAllAbilitiesEntityPayload.handleInClient(p, ctx) }
        gas.playToServer(EndAbilityLocalPayload.TYPE, EndAbilityLocalPayload.STREAM_CODEC) { p, ctx -> EndAbilityLocalPayload.handleInServer(p, ctx) }
        gas.playToClient(HitboxWindowDebugSyncPayload.TYPE, HitboxWindowDebugSyncPayload.STREAM_CODEC) { payload, ctx -> HitboxWindowDebugSyncPayload.handleInClient(payload, ctx) }

        val entity = event.registrar("entity")
        entity.playToClient(EntityHeightOverridePayload.TYPE, EntityHeightOverridePayload.STREAM_CODEC) { payload, ctx ->
            EntityHeightOverridePayload.handleInClient(payload, ctx)
        }
        
        val pack = event.registrar("package")
        // Configuration payloads can only be sent during the configuration phase, before the
        // player is in the world. PackSyncPayload goes to the client, and PackSendingTask.Return
        // is what the client sends back, handled on the server by onAct.
        pack.configurationToClient(PackSyncPayload.TYPE, PackSyncPayload.STREAM_CODEC) { payload, ctx -> PackSyncPayload.handleInClient(payload, ctx) }
        pack.configurationToServer(PackSendingTask.Return.TYPE, PackSendingTask.Return.STREAM_CODEC) { payload, ctx -> PackSendingTask.Return.onAct(payload, ctx) }
        // Unlike the other two pack payloads, PackReloadPayload is registered for play, so it can
        // reach a client that is already in the world.
        pack.playToClient(
            PackReloadPayload.TYPE,
            PackReloadPayload.STREAM_CODEC
        ) { payload, ctx -> PackReloadPayload.handleInClient(payload, ctx) }
    }
    
    /**
     * A new PackSendingTask is built each time the event fires instead of one shared instance, so
     * any state it keeps stays with the connection it was registered for.
     */
    private fun task(event: RegisterConfigurationTasksEvent) {
        event.register(PackSendingTask())
    }

    /**
     * addListener infers the event type from each function's parameter, so net receives only
     * RegisterPayloadHandlersEvent and task only RegisterConfigurationTasksEvent. Both events are
     * posted on the mod bus, which is why the bus passed in must be the mod's own bus.
     */
    fun register(modBus: IEventBus) {
        modBus.addListener(::net)
        modBus.addListener(::task)
    }

}
