/*
 * Keeps per-thread hitbox damage fields for as long as a damage action runs, so code called from
 * inside that action can read the payload fields for the same attacker and target. `hurt` builds
 * the custom fields and a flat snapshot of simple values, stores them in a ThreadLocal, runs the
 * action, and then puts back whatever was stored before. The readers return defaults (an empty
 * map, 1, or the fallback) when nothing is stored on the thread or the entities do not match the
 * stored UUIDs. The fields can only be seen during the action and on the calling thread.
 */
package cn.velvatec.combat.hitbox

import cn.velvatec.gas.hitbox.HitboxCustomFields
import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import java.util.Collections
import java.util.UUID
import java.util.function.BooleanSupplier

object HitboxDamageFieldContext {
    /**
     * `logged` is mutable so the trace line is written at most once per `hurt` scope, even if
     * `currentFields` is read many times.
     */
    private data class DamageFields(
        val attackerId: UUID,
        val targetId: UUID,
        val fields: Map<String, Any?>,
        val actionFields: Map<String, Any?>,
        var logged: Boolean = false
    )

    private val logger = DbeNpc.logger("HitboxDamageFields")
    private val current = ThreadLocal<DamageFields?>()

    @JvmStatic
    fun hurt(attacker: Entity, target: Entity, payload: Any?, action: BooleanSupplier): Boolean =
        hurt(attacker, target, payload, emptyMap(), action)

    @JvmStatic
    fun hurt(
        attacker: Entity,
        target: Entity,
        payload: Any?,
        builtInFields: Map<String, Any?>,
        action: BooleanSupplier
    ): Boolean {
        /**
         * The outer value is saved so that nested `hurt` calls on one thread hand back the
         * enclosing context when they unwind.
         */
        val previous = current.get()
        val payloadMap = payload as? Map<*, *>
        val fields = HitboxCustomFields.fromPayload(payloadMap)
        val actionFields = snapshotActionFields(payloadMap, fields, builtInFields)
        current.set(DamageFields(attacker.uuid, target.uuid, fields, actionFields))
        try {
            return action.asBoolean
        } finally {
            // With no outer context the ThreadLocal is removed rather than set to null, so no
            // entry is left on the thread.
            if (previous == null) {
                current.remove()
            } else {
                current.set(previous)
            }
        }
    }

    @JvmStatic
    fun currentFields(attacker: Entity?, target: Entity?): Map<String, Any?> {
        val fields = current.get() ?: return emptyMap()
        // If either UUID does not match, other damage dealt inside the same action sees no fields.
        if (attacker == null || target == null || attacker.uuid != fields.attackerId || target.uuid != fields.targetId) {
            return emptyMap()
        }
        // Tracing needs the JVM system property set to true, and it skips empty field maps.
        if (!fields.logged && fields.fields.isNotEmpty() && java.lang.Boolean.getBoolean("dbe_npc.hitbox_field_trace")) {
            fields.logged = true
            logger.info("[AttackHitboxFields] damaged attacker={} target={} fieldCount={} fields={}", attacker.id, target.id, fields.fields.size, fields.fields)
        }
        return fields.fields
    }

    fun knockbackMultiplier(target: Entity): Float {
        val fields = current.get() ?: return 1f
        // Only the target is checked here, not the attacker.
        if (fields.targetId != target.uuid) return 1f
        val value = (fields.actionFields["knockback_multiplier"] as? Number)?.toFloat() ?: return 1f
        // Examples: -2 becomes 0, NaN or infinity becomes 1, and 1.5 stays 1.5.
        return if (value.isFinite()) value.coerceAtLeast(0f) else 1f
    }

    fun damageType(attacker: Entity?, target: Entity?, fallback: String): String {
        val value = currentActionFields(attacker, target)["damage_type"]?.toString()?.trim()
        // A missing, blank or whitespace-only `damage_type` gives the fallback.
        return value?.takeIf(String::isNotBlank) ?: fallback
    }

    @JvmStatic
    fun currentActionFields(attacker: Entity?, target: Entity?): Map<String, Any?> {
        val fields = current.get() ?: return emptyMap()
        if (attacker == null || target == null || attacker.uuid != fields.attackerId || target.uuid != fields.targetId) return emptyMap()
        return fields.actionFields
    }

    internal fun snapshotActionFields(payload: Map<*, *>?, customFields: Map<String, Any?> = HitboxCustomFields.fromPayload(payload), builtInFields: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        if (payload.isNullOrEmpty() && customFields.isEmpty() && builtInFields.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, Any?>()
        payload?.forEach { (key, value) ->
            val name = key?.toString()?.trim().orEmpty()
            // Top-level payload keys are trimmed; the two nested field containers and any
            // non-simple value (maps, lists, entities) are skipped.
            if (name.isNotEmpty() && name != "custom_fields" && name != "customPayload" && value.isSimpleFieldValue()) result[name] = value
        }
        // Later loops overwrite earlier ones on the same key, so precedence is built-in over
        // custom over top-level payload.
        customFields.forEach { (key, value) ->
            if (key.isNotBlank() && value.isSimpleFieldValue()) result[key] = value
        }
        builtInFields.forEach { (key, value) ->
            if (key.isNotBlank() && value.isSimpleFieldValue()) result[key] = value
        }
        return Collections.unmodifiableMap(result)
    }

    private fun Any?.isSimpleFieldValue(): Boolean = this == null || this is String || this is Number || this is Boolean || this is Char || this is Enum<*>
}
