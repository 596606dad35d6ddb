/*
 * Reads collision-contact lists from a hitbox payload map to decide which entity IDs an attack
 * reaches and how much damage each one takes after defense-box immunity. `contacts` collects the
 * contact maps from several list keys, and both public methods then filter them to `defense_box`
 * entries by `object_type` and `entity_id`. `number` accepts both numbers and numeric strings, so
 * IDs and immunities may arrive as either.
 */
package cn.velvatec.combat.hitbox

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object HitboxDefenseDamagePolicy {
    private const val COLLISION_CONTACTS = "collision_contacts"
    private const val OBSERVED_COLLISION_CONTACTS = "observed_collision_contacts"
    private const val CURRENT_DEFENSE_CONTACTS = "current_defense_contacts"
    private const val COLLECTED_OBSERVED_COLLISION_CONTACTS = "collected_observed_collision_contacts"
    private const val ENTITY_ID = "entity_id"
    private const val OBJECT_TYPE = "object_type"
    private const val CUSTOM_FIELDS = "custom_fields"
    private const val DEFENSE_BOX = "defense_box"
    private const val DAMAGE_IMMUNITY = "damage_immunity"

    /**
     * If the payload carries an "entity_ids" key, only the distinct body entities are targeted.
     * Otherwise the entities of all touched defense boxes are added after the body entities.
     */
    @JvmStatic
    fun targetEntityIds(payload: Any?, bodyEntityIds: List<Int>): List<Int> {
        val payloadMap = payload as? Map<*, *>
        if (payloadMap?.containsKey("entity_ids") == true) return bodyEntityIds.distinct()
        // The LinkedHashSet keeps the body order first and drops IDs that appear more than once.
        val targets = LinkedHashSet(bodyEntityIds)
        contacts(payload)
            .filter { it[OBJECT_TYPE]?.toString() == DEFENSE_BOX }
            .forEach { contact -> number(contact[ENTITY_ID])?.toInt()?.let(targets::add) }
        return targets.toList()
    }

    /**
     * Scales the damage for the supplied entity by the highest matching defense-box immunity.
     * Non-finite or non-positive damage yields zero; without a matching immunity the damage is unchanged.
     */
    @JvmStatic
    @JvmOverloads
    fun damageForTarget(payload: Any?, entityId: Int, originalDamage: Float, damageType: String = (payload as? Map<*, *>)?.get("damage_type")?.toString().orEmpty()): Float {
        if (!originalDamage.isFinite() || originalDamage <= 0f) return 0f
        val immunity = contacts(payload)
            .asSequence()
            .filter { contact ->
                number(contact[ENTITY_ID])?.toInt() == entityId &&
                    contact[OBJECT_TYPE]?.toString() == DEFENSE_BOX
            }
            .mapNotNull { contact ->
                val fields = contact[CUSTOM_FIELDS] as? Map<*, *> ?: return@mapNotNull null
                if (!matchesDamageType(fields, damageType)) return@mapNotNull null
                // Each immunity is clamped to 0–1 and the highest one wins: with 0.3 and 0.8
                // matching, damage 10 becomes 10 × 0.2 = 2.
                number(fields[DAMAGE_IMMUNITY])?.toDouble()?.coerceIn(0.0, 1.0)
            }
            .maxOrNull() ?: 0.0
        return (originalDamage * (1.0 - immunity)).toFloat().coerceAtLeast(0f)
    }

    fun matchesDamageType(fields: Map<*, *>, damageType: String): Boolean {
        // An empty `immune_damage_type` makes the immunity apply to every damage type.
        val exempt = fields["immune_damage_type"]?.toString()?.trim().orEmpty()
        if (exempt.isEmpty()) return true
        val matches = exempt == damageType.trim()
        // Only the exact string "true" inverts. Example: exempt "fire", inverted, type "magic"
        // gives a match, so the immunity applies to everything except fire.
        val inverted = fields["invert_damage_type"]?.toString()?.toBooleanStrictOrNull() == true
        return if (inverted) !matches else matches
    }

    private fun contacts(payload: Any?): List<Map<*, *>> {
        val map = payload as? Map<*, *> ?: return emptyList()
        return listOfNotNull(
            COLLISION_CONTACTS,
            OBSERVED_COLLISION_CONTACTS,
            CURRENT_DEFENSE_CONTACTS,
            COLLECTED_OBSERVED_COLLISION_CONTACTS.takeIf {
                // The collected list is read only when neither the observed nor the
                // current-defense key is present.
                !map.containsKey(OBSERVED_COLLISION_CONTACTS) && !map.containsKey(CURRENT_DEFENSE_CONTACTS)
            }
        )
            .asSequence()
            .flatMap { key -> (map[key] as? Iterable<*>)?.asSequence() ?: emptySequence() }
            .filterIsInstance<Map<*, *>>()
            .toList()
    }

    private fun number(value: Any?): Number? = when (value) {
        is Number -> value
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
}
