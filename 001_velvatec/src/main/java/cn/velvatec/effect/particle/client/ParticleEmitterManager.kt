package cn.velvatec.effect.particle.client

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.effect.particle.common.ParticleEmitterInstance
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import org.joml.Matrix4f

/**
 * The client's running particle emitters. Each emitter has its own instance id and the id of the
 * effect group it belongs to (the id the particle API hands out); stop, stopEmitting and
 * updateTransform address either. Emitters bound to an entity follow its anchor each tick.
 */
class ParticleEmitterManager private constructor() {
    /**
     * Insertion order is kept, so ticking and listing follow the order emitters were added.
     */
    private val emitters = LinkedHashMap<UUID, ParticleEmitterInstance>()
    /**
     * Guarded by its own lock, unlike the other collections.
     */
    private val pending = ArrayList<ParticleEmitterInstance>()
    private val bindings = HashMap<UUID, Binding>()

    /** Collects child emitters spawned by events; they join on the next tick. */
    val childSink: Consumer<ParticleEmitterInstance> = Consumer { child -> synchronized(pending) { pending += child } }

    val activeEmitters: List<ParticleEmitterInstance>
        get() = emitters.values.filter { !it.isExpired }

    fun getEmitter(instanceId: UUID): ParticleEmitterInstance? = emitters[instanceId]

    fun add(emitter: ParticleEmitterInstance) {
        // An emitter with the same instance id is stopped and replaced.
        emitters.remove(emitter.instanceId)?.stop()
        emitters[emitter.instanceId] = emitter
    }

    /** Emitters whose instance id or group id is [id]. */
    fun find(id: UUID): List<ParticleEmitterInstance> =
        emitters.values.filter { it.instanceId == id || it.effectGroupId == id }

    fun stop(id: UUID) {
        // find returns a new list, so removing entries while iterating it is allowed.
        find(id).forEach {
            it.stop()
            emitters.remove(it.instanceId)
            bindings.remove(it.instanceId)
        }
    }

    fun stopEmitting(id: UUID) {
        find(id).forEach { it.stopEmitting() }
    }

    fun updateTransform(id: UUID, transform: Matrix4f) {
        find(id).forEach { emitter ->
            val binding = bindings[emitter.instanceId]
            if (binding != null) {
                // A bound emitter keeps following its anchor, at the new offset from it.
                binding.offset.set(Matrix4f(anchorMatrix(binding.entity, binding.anchor)).invert().mul(transform))
            }
            emitter.setFollowTransform(Matrix4f(transform))
        }
    }

    /**
     * Makes every emitter of [id] follow [entity] at the anchor [anchorKey] names ("locator:x",
     * "socket:x", "bone:x", a bare locator, or null for the entity's feet), keeping its present
     * offset from that anchor.
     */
    fun bindEntity(id: UUID, entity: Entity, anchorKey: String?) {
        // Offset times anchor inverse times present transform means anchor times offset reproduces
        // the emitter's transform at the moment of binding.
        find(id).forEach { emitter ->
            val anchor = anchorMatrix(entity, anchorKey)
            val offset = Matrix4f(anchor).invert().mul(emitter.transform)
            bindings[emitter.instanceId] = Binding(entity, anchorKey, offset)
            emitter.boundEntity = entity
            emitter.boundAnchor = anchorKey
        }
    }

    /** Follows bindings, ticks every emitter by [dt] seconds, and drops the expired ones. */
    fun tick(level: Level, dt: Float) {
        // Pending children are added before iterating. Adding while the iterator runs would break
        // it.
        synchronized(pending) {
            pending.forEach { add(it) }
            pending.clear()
        }
        val iterator = emitters.values.iterator()
        while (iterator.hasNext()) {
            val emitter = iterator.next()
            val binding = bindings[emitter.instanceId]
            if (binding != null) {
                // When the entity is removed or has left this level, the emitter stops emitting
                // and is unbound. Its remaining particles stay at the last followed transform.
                if (binding.entity.isRemoved || binding.entity.level() !== level) {
                    emitter.stopEmitting()
                    bindings.remove(emitter.instanceId)
                } else {
                    emitter.setFollowTransform(Matrix4f(anchorMatrix(binding.entity, binding.anchor)).mul(binding.offset))
                }
            }
            val emitterLevel = emitter.level
            // An emitter with no level is ticked in whatever level is current.
            if (emitterLevel != null && emitterLevel !== level) {
                // The player changed level: this emitter's world is gone.
                emitter.stop()
            } else {
                emitter.tick(level, dt)
            }
            if (emitter.isExpired) {
                // Expired emitters are removed through the iterator in the same pass, together
                // with their binding.
                iterator.remove()
                bindings.remove(emitter.instanceId)
            }
        }
    }

    fun clear() {
        emitters.values.forEach { it.stop() }
        emitters.clear()
        bindings.clear()
        synchronized(pending) { pending.clear() }
    }

    private fun anchorMatrix(entity: Entity, key: String?): Matrix4f {
        // Every caller wraps the result in a new Matrix4f before invert or mul. A bone key on an
        // entity without an animated pose falls back to a locator of the same name.
        if (key != null && key.startsWith("bone:")) {
            val pose = (entity as? AnimationAnimatable<*>)?.modelController?.model?.pose
            if (pose != null) return pose.getBonePose(key.removePrefix("bone:")).getWorldBonePivotMatrix(1.0f)
        }
        // substringAfter returns the whole key when there is no colon. "socket:hand" and
        // "locator:hand" both become "hand", and a bare "hand" stays "hand".
        val locator = key?.substringAfter(':')
        return ParticleAnchorResolver.resolveMatrix(entity, locator)
    }

    private class Binding(val entity: Entity, val anchor: String?, val offset: Matrix4f)

    companion object {
        private val INSTANCE = ParticleEmitterManager()

        @JvmStatic
        fun getInstance(): ParticleEmitterManager = INSTANCE
    }
}
