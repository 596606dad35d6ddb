/*
 * Turns action-window events for the two particle window types into server-side particle playback
 * for a single owner entity. consume filters the window events and sends ENTER, UPDATE and EXIT to
 * handlers that share two maps keyed by window id and cycle. Custom effects are tracked by the
 * instance id that ParticleEffects.burst returns, while vanilla particles keep their config so
 * that UPDATE can send them again. The owner is held weakly so that clear can still reach its
 * level and stop any custom effect that no EXIT removed.
 */
package cn.velvatec.action.notifications.particle

import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import cn.velvatec.effect.particle.api.ParticleEffects
import cn.velvatec.effect.particle.internal.createParticleByString
import cn.velvatec.effect.particle.network.VanillaParticlePlayPayload
import cn.velvatec.tags.runtime.GameplayTagRuntimeService
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.lang.ref.WeakReference
import java.util.UUID

class ActionParticleWindowRuntime {
    /**
     * Holds custom effects started by enter, until exit or clear removes them.
     */
    private val active = LinkedHashMap<PlaybackKey, ActiveParticle>()
    private val vanillaActive = LinkedHashMap<PlaybackKey, ActiveVanillaParticle>()
    /**
     * Held weakly so that a removed entity can be collected; it lets consume run with a null owner
     * and lets clear reach the level.
     */
    private var ownerReference: WeakReference<Entity>? = null

    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        // Falls back to the last owner seen; with neither owner, the events are dropped.
        val entity = owner ?: ownerReference?.get() ?: return
        // Client levels are ignored, so all tracking happens on the server.
        if (entity.level().isClientSide) return
        ownerReference = WeakReference(entity)
        events.filterIsInstance<ActionWindowEvent>().filter { isParticleWindow(it.window.typeId) }.forEach { event ->
            when (event.phase) {
                ActionWindowPhase.ENTER -> enter(entity, event)
                ActionWindowPhase.UPDATE -> update(entity, event)
                ActionWindowPhase.EXIT -> exit(entity, event)
            }
        }
    }

    fun clear() {
        ownerReference?.get()?.let { entity ->
            active.values.forEach { ParticleEffects.stop(entity.level(), it.instanceId) }
        }
        active.clear()
        vanillaActive.clear()
        ownerReference = null
    }

    private fun enter(entity: Entity, event: ActionWindowEvent) {
        // Only the vanilla window type forces the VANILLA source; the other type passes null to
        // fromParameters.
        val source = if (event.window.typeId == "dbe:vanilla_particle_window") ActionParticleWindowConfig.Source.VANILLA else null
        val config = ActionParticleWindowConfig.fromParameters(event.window.parameters, source) ?: return
        // A blank tag means there is no restriction.
        val tagAllowed = config.requiredTag.isBlank() || GameplayTagRuntimeService.has(entity, config.requiredTag, false)
        // Any earlier playback of this window, from any cycle, is stopped before a new one starts,
        // so effects never stack. This runs even when the tag check then fails.
        val oldKeys = active.keys.filter { it.windowId == event.window.id }
        oldKeys.forEach { key ->
            active.remove(key)?.let { ParticleEffects.stop(entity.level(), it.instanceId) }
        }
        vanillaActive.keys.filter { it.windowId == event.window.id }.forEach(vanillaActive::remove)
        if (!tagAllowed) return
        if (config.vanilla) {
            // If the vanilla options fail to parse, nothing is spawned or tracked; only the
            // success of the parse matters here.
            parseVanillaOptions(entity, config) ?: return
            spawnVanilla(entity, config)
            vanillaActive[PlaybackKey(event.window.id, event.cycle)] = ActiveVanillaParticle(config)
            return
        }
        val position = config.finalPosition
        val rotation = config.finalRotation()
        // A window whose end time is before its start time gives 0.0 rather than a negative
        // duration.
        val duration = (event.window.endTime - event.window.startTime).coerceAtLeast(0.0).toFloat()
        val instanceId = when {
            config.boneRelative -> ParticleEffects.burst(entity.level(), config.effectId, position, rotation, config.range, "bone:${config.bone}", entity.uuid, config.follow, config.continuous, config.count, true, config.glowOverride, duration)
            else -> ParticleEffects.burst(entity.level(), config.effectId, position, rotation, config.range, config.continuous, config.count, true, config.glowOverride, duration)
        } ?: return
        active[PlaybackKey(event.window.id, event.cycle)] = ActiveParticle(instanceId, config.endMode, config.continuous)
    }

    private fun update(entity: Entity, event: ActionWindowEvent) {
        // Only vanilla windows react to UPDATE.
        val particle = vanillaActive[PlaybackKey(event.window.id, event.cycle)] ?: return
        // Continuous vanilla particles are sent again on every update; one-shot ones spawn only on
        // enter.
        if (particle.config.continuous) {
            spawnVanilla(entity, particle.config)
        }
    }

    private fun exit(entity: Entity, event: ActionWindowEvent) {
        // Vanilla particles are fire-and-forget, so there is nothing to stop
        if (vanillaActive.remove(PlaybackKey(event.window.id, event.cycle)) != null) return
        val particle = active.remove(PlaybackKey(event.window.id, event.cycle)) ?: return
        // A null reason counts as natural; any other reason stops the effect at once, whatever its
        // end mode.
        if (event.exitReason != null && event.exitReason != ActionWindowExitReason.NATURAL) {
            ParticleEffects.stop(entity.level(), particle.instanceId)
            return
        }
        when {
            // On a natural exit, REMOVE stops the effect at once. Otherwise shouldStopEmitting
            // decides whether to halt only new emission. If neither case applies, the effect is
            // left to end by itself.
            particle.endMode == ActionParticleWindowPlayback.EndMode.REMOVE -> ParticleEffects.stop(entity.level(), particle.instanceId)
            ActionParticleWindowPlayback.shouldStopEmitting(particle.continuous, particle.endMode) -> ParticleEffects.stopEmitting(entity.level(), particle.instanceId)
        }
    }

    private fun parseVanillaOptions(entity: Entity, config: ActionParticleWindowConfig): ParticleOptions? {
        val level = entity.level() as? ServerLevel ?: return null
        // Parse failures become null instead of throwing.
        return runCatching {
            createParticleByString(level.registryAccess(), config.effectId.toString(), config.vanillaOptions)
        }.getOrNull()
    }

    private fun spawnVanilla(entity: Entity, config: ActionParticleWindowConfig) {
        val level = entity.level() as? ServerLevel ?: return
        // Spread is scaled by range on each axis; for example, spread (0.5, 1, 0) with range (2,
        // 2, 2) gives a delta of (1, 2, 0).
        val delta = Vec3(config.spread.x * config.range.x, config.spread.y * config.range.y, config.spread.z * config.range.z)
        VanillaParticlePlayPayload.send(level, config.effectId, config.vanillaOptions, config.finalPosition, config.finalRotation(), config.count, delta, config.speed, if (config.boneRelative) "bone:${config.bone}" else null, entity)
    }

    private fun isParticleWindow(typeId: String): Boolean {
        return typeId == "dbe:particle_effect_window" || typeId == "dbe:vanilla_particle_window"
    }

    /**
     * The cycle keeps repeated runs of the same window apart.
     */
    private data class PlaybackKey(val windowId: UUID, val cycle: Long)
    private data class ActiveParticle(val instanceId: UUID, val endMode: ActionParticleWindowPlayback.EndMode, val continuous: Boolean)
    private data class ActiveVanillaParticle(val config: ActionParticleWindowConfig)
}
