/*
 * Registers the mod's custom network messages and one connection-setup task with NeoForge.
 * `register` attaches two listeners to the mod event bus. When `RegisterPayloadHandlersEvent`
 * fires, `net` declares each payload type with its stream codec, its direction and its handler,
 * grouped under several versioned registrars. When `RegisterConfigurationTasksEvent` fires, `task`
 * adds the pack-sending task. Each handler lambda only forwards the decoded payload and its
 * context to a function on the payload's own type, so the handling logic lives with each payload.
 * `register` must run before the mod bus posts these events, because listeners added afterwards
 * are not called for an event that has already fired.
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
import cn.velvatec.attributes.AttributeBindingRequest
import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.gas.sync.HitboxWindowDebugSyncPayload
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
import cn.velvatec.gas.sync.RejectAbilityLocalPayload
import cn.velvatec.gas.sync.TryActivateAbilityEntityPayload
import cn.velvatec.gas.sync.TryActivateAbilityLocalPayload
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.pack.sync.PackSendingTask
import cn.velvatec.pack.sync.PackSyncPayload
import cn.velvatec.physics.terrain.PhysicsTerrainUpdatePayload
import cn.velvatec.tags.runtime.ManagedTagSnapshotPayload
import cn.velvatec.tools.blueprint.mgmc.runtime.ArrowShakeNetworkPayload

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * Singleton holding no state; all it keeps is which payloads exist, which way each one travels,
 * and which function handles it.
 */
object DbePayloadRegister {
    /**
     * `addListener` takes each listener's event type from the parameter type of the referenced
     * function, so `net` and `task` each receive only their own event.
     */
    fun register(modBus: IEventBus) {
        modBus.addListener(this::net)
        modBus.addListener(this::task)
    }

    /**
     * Each `registrar(...)` string is the version stamped on every payload registered through it,
     * and both ends of a connection must agree on it during negotiation. Changing one of these
     * strings therefore breaks compatibility with peers that still use the old value. A payload's
     * block only decides its version string; it does not change how the payload is routed or
     * handled.
     */
    private fun net(event: RegisterPayloadHandlersEvent) {
        val anim = event.registrar("animation")

        // `playToClient` means the server sends the payload and the client decodes it with
        // `STREAM_CODEC` and runs the handler. This code never calls `executesOn`, so NeoForge
        // runs these handlers on the receiving side's main thread.
        anim.playToClient(
            ModelIndexSyncPayload.TYPE,
            ModelIndexSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            ModelIndexSyncPayload.handleInClient(payload, context)
        }
        // `playToServer` reverses the direction: the client sends, and the server decodes and
        // handles, with the sending player available through `context`.
        anim.playToServer(
            PlayerInputSyncPayload.TYPE,
            PlayerInputSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            PlayerInputSyncPayload.handleInServer(payload, context)
        }
        anim.playToClient(
            AnimationGraphSyncPayload.TYPE,
            AnimationGraphSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            AnimationGraphSyncPayload.handleInClient(payload, context)
        }
        // This payload and the two that follow are all client-bound play messages with matching
        // `handleInClient` entry points.
        anim.playToClient(
            ActionPlaybackClockSyncPayload.TYPE,
            ActionPlaybackClockSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            ActionPlaybackClockSyncPayload.handleInClient(payload, context)
        }
        anim.playToClient(
            ActionSlotPlaybackRequestSyncPayload.TYPE,
            ActionSlotPlaybackRequestSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            ActionSlotPlaybackRequestSyncPayload.handleInClient(payload, context)
        }
        anim.playToClient(
            ActionSlotPlaybackRequestCancelSyncPayload.TYPE,
            ActionSlotPlaybackRequestCancelSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            ActionSlotPlaybackRequestCancelSyncPayload.handleInClient(payload, context)
        }
        anim.playToClient(
            ActionWindowCloseSyncPayload.TYPE,
            ActionWindowCloseSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            ActionWindowCloseSyncPayload.handleInClient(payload, context)
        }
        // This IK payload and the next two go from client to server, so the server applies values
        // that the client chose.
        anim.playToServer(
            IkOverrideSyncPayload.TYPE,
            IkOverrideSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            IkOverrideSyncPayload.handleInServer(payload, context)
        }
        anim.playToServer(
            IkPoleOverrideSyncPayload.TYPE,
            IkPoleOverrideSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            IkPoleOverrideSyncPayload.handleInServer(payload, context)
        }
        anim.playToServer(
            IkTraceSettingsSyncPayload.TYPE,
            IkTraceSettingsSyncPayload.STREAM_CODEC,
        ) { payload, context ->
            IkTraceSettingsSyncPayload.handleInServer(payload, context)
        }
        // A client-bound debug payload, registered between server-bound ones; the order of
        // registration here does not affect routing.
        anim.playToClient(
            BlendSpaceOpenScreenPayload.TYPE,
            BlendSpaceOpenScreenPayload.STREAM_CODEC,
        ) { payload, context ->
            BlendSpaceOpenScreenPayload.handleInClient(payload, context)
        }
        // The last server-bound payload in the "animation" group. It is the fourth such payload in
        // that group, after the three IK payloads.
        anim.playToServer(
            PreviewControlPayload.TYPE,
            PreviewControlPayload.STREAM_CODEC,
        ) { payload, context ->
            PreviewControlPayload.handleInServer(payload, context)
        }

        // The "visual_effect" registrar carries a single client-bound payload.
        val visual = event.registrar("visual_effect")
        visual.playToClient(
            BladeTrailPayload.TYPE,
            BladeTrailPayload.STREAM_CODEC
        ) { payload, context ->
            BladeTrailPayload.handleInClient(payload, context)
        }

        // `ArrowShakeNetworkPayload` comes from a different package but shares the "particle"
        // version string with the particle payloads below.
        val particle = event.registrar("particle")
        particle.playToClient(
            ArrowShakeNetworkPayload.TYPE,
            ArrowShakeNetworkPayload.STREAM_CODEC
        ) { payload, context ->
            ArrowShakeNetworkPayload.handleInClient(payload, context)
        }
        particle.playToClient(
            ParticleEffectPlayPayload.TYPE,
            ParticleEffectPlayPayload.STREAM_CODEC
        ) { payload, context ->
            ParticleEffectPlayPayload.handleInClient(payload, context)
        }
        particle.playToClient(
            VanillaParticlePlayPayload.TYPE,
            VanillaParticlePlayPayload.STREAM_CODEC
        ) { payload, context ->
            VanillaParticlePlayPayload.handleInClient(payload, context)
        }
        particle.playToClient(
            ParticleEffectStopPayload.TYPE,
            ParticleEffectStopPayload.STREAM_CODEC
        ) { payload, context ->
            ParticleEffectStopPayload.handleInClient(payload, context)
        }
        particle.playToClient(
            ParticleEffectStopEmittingPayload.TYPE,
            ParticleEffectStopEmittingPayload.STREAM_CODEC
        ) { payload, context ->
            ParticleEffectStopEmittingPayload.handleInClient(payload, context)
        }
        particle.playToClient(
            ParticleEffectTransformPayload.TYPE,
            ParticleEffectTransformPayload.STREAM_CODEC
        ) { payload, context ->
            ParticleEffectTransformPayload.handleInClient(payload, context)
        }

        // The handlers in this group are named `handler` rather than `handleInClient`, and the
        // lambdas adapt them to the same `(payload, context)` shape. The two sound payloads below
        // share the "physics" version.
        val physics = event.registrar("physics")
        physics.playToClient(
            PhysicsTerrainUpdatePayload.TYPE,
            PhysicsTerrainUpdatePayload.STREAM_CODEC
        ) { payload, context ->
            PhysicsTerrainUpdatePayload.handler(payload, context)
        }
        physics.playToClient(
            SpreadingSoundPayload.TYPE,
            SpreadingSoundPayload.STREAM_CODEC
        ) { payload, context ->
            SpreadingSoundPayload.handler(payload, context)
        }
        physics.playToClient(
            ImmediateSoundPayload.TYPE,
            ImmediateSoundPayload.STREAM_CODEC
        ) { payload, context ->
            ImmediateSoundPayload.handler(payload, context)
        }

        // Of the ten payloads in this group, only `TryActivateAbilityLocalPayload` and
        // `EndAbilityLocalPayload` travel from client to server. The other eight are client-bound.
        val gas = event.registrar("gas_asset_ids_v2")
        gas.playToClient(
            GiveAbilityEntityPayload.TYPE,
            GiveAbilityEntityPayload.STREAM_CODEC
        ) { payload, context ->
            GiveAbilityEntityPayload.handleInClient(payload, context)
        }
        gas.playToClient(
            ClearAbilityEntityPayload.TYPE,
            ClearAbilityEntityPayload.STREAM_CODEC
        ) { payload, context ->
            ClearAbilityEntityPayload.handleInClient(payload, context)
        }
        gas.playToClient(
            TryActivateAbilityEntityPayload.TYPE,
            TryActivateAbilityEntityPayload.STREAM_CODEC
        ) { payload, context ->
            TryActivateAbilityEntityPayload.handleInClient(payload, context)
        }
        // One of the two server-bound messages in this group; the server decides what to do with
        // the request it carries.
        gas.playToServer(
            TryActivateAbilityLocalPayload.TYPE,
            TryActivateAbilityLocalPayload.STREAM_CODEC
        ) { payload, context ->
            TryActivateAbilityLocalPayload.handleInServer(payload, context)
        }
        gas.playToClient(
            RejectAbilityLocalPayload.TYPE,
            RejectAbilityLocalPayload.STREAM_CODEC
        ) { payload, context ->
            RejectAbilityLocalPayload.handleInClient(payload, context)
        }
        gas.playToClient(
            CancelAbilityEntityPayload.TYPE,
            CancelAbilityEntityPayload.STREAM_CODEC
        ) { payload, context ->
            CancelAbilityEntityPayload.handleInClient(payload, context)
        }
        gas.playToClient(
            EndAbilityEntityPayload.TYPE,
            EndAbilityEntityPayload.STREAM_CODEC
        ) { payload, context ->
            EndAbilityEntityPayload.handleInClient(payload, context)
        }
        gas.playToClient(
            EndAllAbilitiesEntityPayload.TYPE,
            EndAllAbilitiesEntityPayload.STREAM_CODEC
        ) { payload, context ->
            EndAllAbilitiesEntityPayload.handleInClient(payload, context)
        }
        // The second server-bound message in this group, handled on the server with the sender
        // taken from `context`.
        gas.playToServer(
            EndAbilityLocalPayload.TYPE,
            EndAbilityLocalPayload.STREAM_CODEC
        ) { payload, context ->
            EndAbilityLocalPayload.handleInServer(payload, context)
        }
        // `HitboxWindowDebugSyncPayload` is declared in the same package as the other gas payloads
        // and shares the "gas_asset_ids_v2" version.
        gas.playToClient(
            HitboxWindowDebugSyncPayload.TYPE,
            HitboxWindowDebugSyncPayload.STREAM_CODEC
        ) { payload, context ->
            HitboxWindowDebugSyncPayload.handleInClient(payload, context)
        }

        // The tag and attribute payloads use `handle`, with no side suffix. The registration
        // method alone (`playToClient` or `playToServer`) fixes which side runs each one.
        val entity = event.registrar("entity")
        entity.playToClient(
            ManagedTagSnapshotPayload.TYPE,
            ManagedTagSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            ManagedTagSnapshotPayload.handle(payload, context)
        }
        // The only server-bound payload in the "entity" group; the matching snapshot below flows
        // in the opposite direction.
        entity.playToServer(
            AttributeBindingRequest.TYPE,
            AttributeBindingRequest.STREAM_CODEC
        ) { payload, context ->
            AttributeBindingRequest.handle(payload, context)
        }
        entity.playToClient(
            AttributeSnapshotPayload.TYPE,
            AttributeSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            AttributeSnapshotPayload.handle(payload, context)
        }
        entity.playToClient(
            EntityHeightOverridePayload.TYPE,
            EntityHeightOverridePayload.STREAM_CODEC
        ) { payload, context ->
            EntityHeightOverridePayload.handleInClient(payload, context)
        }

        // `configurationToClient` and `configurationToServer` register payloads only for the
        // configuration phase, which runs before a player enters play. Sending them during play is
        // not accepted.
        val pack = event.registrar("package")
        pack.configurationToClient(
            PackSyncPayload.TYPE,
            PackSyncPayload.STREAM_CODEC
        ) { payload, context ->
            PackSyncPayload.handleInClient(payload, context)
        }
        // The server-bound reply is nested in `PackSendingTask`, the same task class that `task`
        // registers. While a configuration task is running, the connection stays in configuration
        // until that task is marked finished.
        pack.configurationToServer(
            PackSendingTask.Return.TYPE,
            PackSendingTask.Return.STREAM_CODEC
        ) { payload, context ->
            PackSendingTask.Return.onAct(payload, context)
        }
        // Unlike `PackSyncPayload`, this pack payload is registered for play, so the server can
        // send it after the player has joined.
        pack.playToClient(
            PackReloadPayload.TYPE,
            PackReloadPayload.STREAM_CODEC
        ) { payload, context ->
            PackReloadPayload.handleInClient(payload, context)
        }
    }

    /**
     * NeoForge fires this event on the server for each connection being configured. Creating a new
     * `PackSendingTask` each time gives every connection its own task instance.
     */
    private fun task(event: RegisterConfigurationTasksEvent) {
        event.register(PackSendingTask())
    }
}
