/*
 * Turns animation notify events into particle effects. A "ParticleEffect" notify at the POINT
 * phase spawns a one-shot burst, while "ParticleEffectState" spawns a tracked emitter at BEGIN,
 * moves it on each TICK and stops it at END. Every setting comes from the event payload, top-level
 * or nested, with defaults, and an optional per-entity-type alias can supply the effect id and a
 * locator. Spawn transforms combine an anchor matrix (world origin, locator, socket, bone or
 * entity position) with payload offset, rotation and scale. Running emitters live in a concurrent
 * map keyed by entity and instance, so register must run before any events are handled, and BEGIN
 * must come before TICK and END for the same key.
 */
package cn.velvatec.effect.particle.client

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.effect.particle.api.ParticleEffects
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

object AnimationNotifyParticleBridge {
    private val logger = DbeCore.logger("ParticleNotify")
    /**
     * Maps a state key from stateKey to the emitter id returned by burst; beginState adds entries,
     * and endState or a restart removes them.
     */
    private val activeStateEmitters = ConcurrentHashMap<String, UUID>()

    private var subscription: AutoCloseable? = null

    @JvmStatic
    fun register() {
        // Repeated calls return early, so the listener is added once per subscription.
        if (subscription != null) return
        subscription = AnimationNotifyEventBus.addListener(::onNotify)
    }

    private fun onNotify(event: AnimationNotifyDispatchEvent) {
        val point = event.notifyType.equals("ParticleEffect", ignoreCase = true)
        val state = event.notifyType.equals("ParticleEffectState", ignoreCase = true)
        if (!point && !state) return

        val entity = event.entity ?: return
        // A "ParticleEffect" notify in any other phase reaches the state check below and returns,
        // and a state notify in the POINT phase falls to the else branch.
        if (point && event.phase == AnimationNotifyPhase.POINT) {
            spawn(entity, event)
            return
        }

        if (!state) return
        when (event.phase) {
            AnimationNotifyPhase.BEGIN -> beginState(entity, event)
            AnimationNotifyPhase.TICK -> tickState(entity, event)
            AnimationNotifyPhase.END -> endState(entity, event)
            else -> Unit
        }
    }

    private fun beginState(entity: Entity, event: AnimationNotifyDispatchEvent) {
        val key = stateKey(entity, event)
        // "ignore_if_active" and "reuse_existing" both keep the running emitter; any other value,
        // including the default "restart", stops it and spawns a fresh one.
        val restartPolicy = string(event, "restartPolicy", "restart").lowercase()
        val existing = activeStateEmitters[key]
        if (existing != null) {
            when (restartPolicy) {
                "ignore_if_active" -> return
                "reuse_existing" -> return
                else -> {
                    ParticleEffects.stop(entity.level(), existing)
                    activeStateEmitters.remove(key)
                }
            }
        }

        // If spawning fails the key stays absent, so later TICK and END events for it do nothing.
        val id = spawn(entity, event) ?: return
        activeStateEmitters[key] = id
    }

    private fun tickState(entity: Entity, event: AnimationNotifyDispatchEvent) {
        // The alias is resolved again on each tick so an alias locator keeps tracking the model.
        if (!boolean(event, "updateTransform", true)) return
        val id = activeStateEmitters[stateKey(entity, event)] ?: return
        val alias = resolveAlias(entity, event)
        val transform = resolveTransform(entity, event, alias?.locator)
        ParticleEffects.updateTransform(entity.level(), id, transform.position, transform.rotation, transform.scale)
    }

    private fun endState(entity: Entity, event: AnimationNotifyDispatchEvent) {
        // With stopOnEnd false the entry stays in the map, so a later BEGIN with the same key
        // treats the emitter as already active.
        if (!boolean(event, "stopOnEnd", true)) return
        val key = stateKey(entity, event)
        val id = activeStateEmitters.remove(key) ?: return
        // "let_particles_finish" only forgets the id, "stop_emitting" calls stopEmitting, and
        // every other value calls stop.
        when (string(event, "stopMode", "remove_immediately").lowercase()) {
            "let_particles_finish" -> Unit
            "stop_emitting" -> ParticleEffects.stopEmitting(entity.level(), id)
            else -> ParticleEffects.stop(entity.level(), id)
        }
    }

    private fun spawn(entity: Entity, event: AnimationNotifyDispatchEvent): UUID? {
        val alias = resolveAlias(entity, event)
        // An explicit effectId in the payload beats the alias effect id; if neither is present the
        // method returns null without logging.
        val effectId = resourceLocation(event, "effectId") ?: alias?.effectId ?: return null
        val transform = resolveTransform(entity, event, alias?.locator)
        val id = ParticleEffects.burst(entity.level(), effectId, transform.position, transform.rotation, transform.scale)
        if (id == null) {
            logger.warn(
                "[ParticleNotify] spawn failed entity={} notify={} effect={} pos={} scale={}",
                entity.id,
                event.notifyName,
                effectId,
                transform.position,
                transform.scale,
            )
            return null
        }
        // Every anchor except "world" binds the emitter to the entity with a key from
        // anchorBindingKey; world-anchored emitters stay where they were spawned.
        if (!string(event, "anchorType", "entity").equals("world", ignoreCase = true)) {
            ParticleEmitterManager.getInstance().bindEntity(id, entity, anchorBindingKey(event, alias?.locator))
        }
        return id
    }

    private fun resolveTransform(entity: Entity, event: AnimationNotifyDispatchEvent, aliasLocator: String? = null): ResolvedTransform {
        val anchorType = string(event, "anchorType", "entity").lowercase()
        val offset = vec3(event, "offset", Vec3.ZERO)
        val scale = vec3(event, "scale", Vec3(1.0, 1.0, 1.0))
        val anchorMatrix = resolveAnchorMatrix(entity, event, anchorType, aliasLocator)

        // A "world" anchor uses the offset as an absolute position. An offset of (0,1,0) on an
        // unrotated entity root at (10,64,5) gives (10,65,5) in either offset space; under a
        // rotated or scaled bone, "anchor" space rotates and scales the offset, while "world"
        // space adds it unchanged to the bone origin.
        val position = if (anchorType == "world") {
            offset
        } else if (string(event, "offsetSpace", "anchor").equals("world", ignoreCase = true)) {
            val origin = anchorMatrix.transformPosition(Vector3f())
            Vec3(origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble()).add(offset)
        } else {
            val transformed = anchorMatrix.transformPosition(Vector3f(offset.x.toFloat(), offset.y.toFloat(), offset.z.toFloat()))
            Vec3(transformed.x.toDouble(), transformed.y.toDouble(), transformed.z.toDouble())
        }

        // Rotation and scale are taken from the anchor too. For example, a payload scale of
        // (2,2,2) on a bone with scale 0.5 yields (1,1,1); the entity root matrix adds no rotation
        // and a scale of 1.
        val anchorRotation = anchorMatrix.getNormalizedRotation(Quaternionf())
        val rotation = resolveRotation(event, anchorRotation)
        val anchorScale = anchorMatrix.getScale(Vector3f())
        val resolvedScale = Vec3(
            scale.x * anchorScale.x,
            scale.y * anchorScale.y,
            scale.z * anchorScale.z,
        )
        return ResolvedTransform(position, rotation, resolvedScale)
    }

    private fun resolveAnchorMatrix(
        entity: Entity,
        event: AnimationNotifyDispatchEvent,
        anchorType: String,
        aliasLocator: String?,
    ): Matrix4f {
        // The identity matrix keeps world-anchored offsets absolute and leaves rotation and scale
        // neutral.
        if (anchorType == "world") return Matrix4f()
        // An entity anchor with an alias locator is resolved through ParticleAnchorResolver
        // instead of the model pose.
        if (anchorType == "entity" && !aliasLocator.isNullOrBlank()) {
            return ParticleAnchorResolver.resolveMatrix(entity, aliasLocator)
        }

        val animatable = entity as? AnimationAnimatable<*>
        val model = animatable?.modelController?.model
        val pose = model?.pose

        // Locator and socket read different payload fields but use the same locator lookup, while
        // bone uses the pivot matrix. A blank name, a non-animatable entity, a missing pose or a
        // null lookup all fall back to the entity root.
        return when (anchorType) {
            "locator" -> {
                val name = string(event, "locator", "")
                    .takeIf { it.isNotBlank() }
                name?.let { pose?.getWorldBoneLocatorMatrix(it, 1.0f) }
            }
            "socket" -> {
                val socket = string(event, "socketName", "").takeIf { it.isNotBlank() }
                socket?.let { pose?.getWorldBoneLocatorMatrix(it, 1.0f) }
            }
            "bone" -> {
                val boneName = string(event, "boneName", "").takeIf { it.isNotBlank() }
                boneName?.let { pose?.getBonePose(it)?.getWorldBonePivotMatrix(1.0f) }
            }
            else -> null
        } ?: entityRootMatrix(entity)
    }

    private fun entityRootMatrix(entity: Entity): Matrix4f {
        // Only the entity position is applied; the entity's facing is not part of this matrix.
        return Matrix4f().translate(entity.x.toFloat(), entity.y.toFloat(), entity.z.toFloat())
    }

    private fun resolveRotation(event: AnimationNotifyDispatchEvent, anchorRotation: Quaternionf): Quaternionf {
        // "none" gives identity, "custom" uses only the payload Euler degrees, "anchor" only the
        // anchor rotation, and any other value multiplies anchor by custom. For example, rotation
        // (0,90,0) on an identity anchor is a 90 degree turn about Y.
        val mode = string(event, "rotationMode", "anchor_plus_custom").lowercase()
        if (mode == "none") return Quaternionf()
        val customDegrees = vec3(event, "rotation", Vec3.ZERO)
        val customRadians = Quaternionf().rotateXYZ(
            customDegrees.x.degreesToRadians().toFloat(),
            customDegrees.y.degreesToRadians().toFloat(),
            customDegrees.z.degreesToRadians().toFloat(),
        )
        return when (mode) {
            "custom" -> customRadians
            "anchor" -> Quaternionf(anchorRotation)
            else -> Quaternionf(anchorRotation).mul(customRadians)
        }
    }

    private fun stateKey(entity: Entity, event: AnimationNotifyDispatchEvent): String {
        // Precedence is payload instanceKey, then notifyInstanceId, then name, track index and
        // start time. For example, a notify "trail" on track 2 starting at 0.5 becomes
        // "<uuid>:trail:2:0.5"; a missing payload entry prints as "null".
        val explicit = string(event, "instanceKey", "").takeIf { it.isNotBlank() }
        val fallback = event.notifyInstanceId?.takeIf { it.isNotBlank() }
            ?: "${event.notifyName}:${event.payload["trackIndex"]}:${event.payload["startTime"]}"
        return "${entity.uuid}:${explicit ?: fallback}"
    }

    private fun anchorBindingKey(event: AnimationNotifyDispatchEvent, aliasLocator: String? = null): String? {
        // Prefixed keys keep locator, socket and bone names with the same text distinct; other
        // anchor types fall back to the alias locator.
        return when (string(event, "anchorType", "entity").lowercase()) {
            "locator" -> string(event, "locator", "").takeIf { it.isNotBlank() }?.let { "locator:$it" }
            "socket" -> string(event, "socketName", "").takeIf { it.isNotBlank() }?.let { "socket:$it" }
            "bone" -> string(event, "boneName", "").takeIf { it.isNotBlank() }?.let { "bone:$it" }
            else -> aliasLocator
        }
    }

    private fun resolveAlias(entity: Entity, event: AnimationNotifyDispatchEvent): BedrockClientEntityParticleAliases.ParticleAlias? {
        // Three field names are tried in order, and the first non-blank value wins; the alias is
        // looked up under the entity type's registry key.
        val alias = string(event, "effectAlias", "")
            .ifBlank { string(event, "particleEffectAlias", "") }
            .ifBlank { string(event, "particleEffect", "") }
        if (alias.isBlank()) return null
        return BedrockClientEntityParticleAliases.resolve(BuiltInRegistries.ENTITY_TYPE.getKey(entity.type), alias)
    }

    private fun resourceLocation(event: AnimationNotifyDispatchEvent, name: String): ResourceLocation? {
        val raw = string(event, name, "").takeIf { it.isNotBlank() } ?: return null
        // Parse failures are logged and treated as if the field were absent.
        return try {
            ResourceLocation.parse(raw)
        } catch (e: Exception) {
            logger.warn("Invalid particle notify resource location field={} value={}", name, raw, e)
            null
        }
    }

    private fun string(event: AnimationNotifyDispatchEvent, name: String, default: String): String {
        // Blank values count as missing, so the default applies.
        return payloadValue(event, name)?.toString()?.takeIf { it.isNotBlank() } ?: default
    }

    private fun boolean(event: AnimationNotifyDispatchEvent, name: String, default: Boolean): Boolean {
        // Numbers are true when non-zero; strings must be exactly "true" or "false", so "TRUE" or
        // "yes" falls back to the default.
        return when (val value = payloadValue(event, name)) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            else -> value?.toString()?.toBooleanStrictOrNull() ?: default
        }
    }

    private fun double(event: AnimationNotifyDispatchEvent, name: String, default: Double): Double {
        val value = when (val raw = payloadValue(event, name)) {
            is Number -> raw.toDouble()
            null -> null
            else -> raw.toString().toDoubleOrNull()
        }
        // NaN and infinite values fall back to the default just as unparseable ones do.
        return value?.takeIf { it.isFinite() } ?: default
    }

    private fun vec3(event: AnimationNotifyDispatchEvent, name: String, default: Vec3): Vec3 {
        val raw = payloadValue(event, name) ?: return default
        // Accepts a list, an array, a map with x/y/z, or text split on commas, spaces or
        // semicolons, and drops entries that do not parse. "1, 2,3" yields (1,2,3), while "1,2" or
        // "1,a,2" has fewer than three numbers and returns the default.
        val values = when (raw) {
            is Iterable<*> -> raw.mapNotNull { it.doubleOrNull() }
            is Array<*> -> raw.mapNotNull { it.doubleOrNull() }
            is Map<*, *> -> listOf(raw["x"], raw["y"], raw["z"]).mapNotNull { it.doubleOrNull() }
            else -> raw.toString().split(',', ' ', ';').filter { it.isNotBlank() }.mapNotNull { it.toDoubleOrNull() }
        }
        return if (values.size == 3) Vec3(values[0], values[1], values[2]) else default
    }

    // Top-level payload entries win; otherwise look inside the nested "customPayload" map.
    private fun payloadValue(event: AnimationNotifyDispatchEvent, name: String): Any? {
        event.payload[name]?.let { return it }
        return (event.payload["customPayload"] as? Map<*, *>)?.get(name)
    }

    private fun Any?.doubleOrNull(): Double? {
        // Strings are trimmed before parsing, so " 4 " reads as 4.0.
        return when (this) {
            is Number -> toDouble()
            is String -> trim().toDoubleOrNull()
            else -> null
        }
    }

    /**
     * For example, 90 degrees becomes π/2 radians.
     */
    private fun Double.degreesToRadians(): Double = this / 180.0 * Math.PI

    /**
     * Carries a resolved transform into burst and updateTransform.
     */
    private data class ResolvedTransform(
        val position: Vec3,
        val rotation: Quaternionf,
        val scale: Vec3,
    )
}
