/*
 * Builds a fixed catalog of state-tree event member ports, mapping each event name to an ordered
 * list of port ids and each port id to an EventMember with a translation key, value type and
 * payload key names. Both tables are built once, when the object is initialized, and the merged
 * list of all event ports is derived from the event table afterwards. Lookups trim a raw event
 * name, pass it through StateTreeEventAliases and resolve its ports to definitions.
 * nodeDefinitionSchema exposes the same tables as nested maps.
 */
package cn.velvatec.state_tree.event

import java.util.Locale

object StateTreeEventMemberCatalog {
    const val SCHEMA_PROPERTY: String = "state_tree.event_member_schema"

    private const val ENTITY: String = "entity"
    private const val STATE_ID: String = "state_id"

    private const val EVENT_NAME: String = "event_name"
    private const val EVENT_PAYLOAD: String = "event_payload"
    private const val EVENT_TARGET: String = "event_target"
    private const val EVENT_NEW_TARGET: String = "event_new_target"
    private const val EVENT_OLD_TARGET: String = "event_old_target"
    private const val EVENT_TARGET_ID: String = "event_target_id"
    private const val EVENT_ATTACKER: String = "event_attacker"
    private const val EVENT_VICTIM: String = "event_victim"
    private const val EVENT_PLAYER: String = "event_player"
    private const val EVENT_KILLER: String = "event_killer"
    private const val EVENT_PROJECTILE: String = "event_projectile"
    private const val EVENT_DAMAGE: String = "event_damage"
    private const val EVENT_DISTANCE: String = "event_distance"
    private const val EVENT_KNOCKBACK_STRENGTH: String = "event_knockback_strength"
    private const val EVENT_VELOCITY_Y: String = "event_velocity_y"
    private const val EVENT_TYPE: String = "event_type"
    private const val EVENT_REASON: String = "event_reason"
    private const val EVENT_DAMAGE_SOURCE: String = "event_damage_source"
    private const val EVENT_DAMAGE_TYPE: String = "event_damage_type"
    private const val EVENT_ATTACK_DIRECTION: String = "event_attack_direction"
    private const val EVENT_CUSTOM_FIELDS: String = "event_custom_fields"
    private const val EVENT_HAND: String = "event_hand"
    private const val EVENT_ITEM_ID: String = "event_item_id"

    private const val EVENT_INPUT_KEY: String = "event_input_key"
    private const val EVENT_INPUT_DEVICE: String = "event_input_device"
    private const val EVENT_INPUT_PHASE: String = "event_input_phase"
    private const val EVENT_REPEAT_COUNT: String = "event_repeat_count"

    private const val EVENT_HAS_ATTACKER: String = "event_has_attacker"
    private const val EVENT_IS_PROJECTILE: String = "event_is_projectile"
    private const val EVENT_IS_FIRE: String = "event_is_fire"
    private const val EVENT_IS_EXPLOSION: String = "event_is_explosion"
    private const val EVENT_IS_MAGIC: String = "event_is_magic"
    private const val EVENT_IS_UNBLOCKABLE: String = "event_is_unblockable"

    /**
     * These two ports are in no event's list, so they reach managedEventEntryPorts and the schema
     * but never visiblePortsForEvent.
     */
    private val LEGACY_CONTEXT_PORTS: List<String> = listOf(ENTITY, STATE_ID)

    /**
     * Object properties are initialized in declaration order, so these two tables must stay above
     * ALL_EVENT_MEMBER_PORTS, which reads EVENT_PORTS while it is being built.
     */
    private val MEMBER_DEFINITIONS: Map<String, EventMember> = createDefinitions()

    private val EVENT_PORTS: Map<String, List<String>> = createEventPorts()

    /**
     * flatten keeps the order in which events were declared, and distinct keeps only the first
     * occurrence. For example, event_damage comes first from entity.attack, and its later
     * appearances under entity.damaged and entity.melee_attack are dropped.
     */
    private val ALL_EVENT_MEMBER_PORTS: List<String> = EVENT_PORTS.values.flatten().distinct()

    @JvmStatic
    fun basePorts(): List<String> = emptyList()

    /**
     * Legacy ports come first, then event ports. Since entity.tick has no ports and entity.init
     * has only event_reason, the list starts entity, state_id, event_reason.
     */
    @JvmStatic
    fun managedEventEntryPorts(): List<String> =
        (LEGACY_CONTEXT_PORTS + ALL_EVENT_MEMBER_PORTS).distinct()

    /**
     * Returns the shared precomputed list rather than building a new one.
     */
    @JvmStatic
    fun allEventMemberPorts(): List<String> = ALL_EVENT_MEMBER_PORTS

    /**
     * Follows the order of ALL_EVENT_MEMBER_PORTS, so event_name and event_payload are left out
     * even though they are registered. They appear in no event list. mapNotNull drops any port id
     * that has no definition.
     */
    @JvmStatic
    fun allEventMemberDefinitions(): List<EventMember> =
        ALL_EVENT_MEMBER_PORTS.mapNotNull(MEMBER_DEFINITIONS::get)

    /**
     * The keys are the full names from createEventPorts, including the device suffix on input
     * events, in declaration order.
     */
    @JvmStatic
    fun knownEventNames(): Set<String> = EVENT_PORTS.keys

    /**
     * Exact key lookup with no trimming or alias resolution; unknown ids give null. Unlike the
     * event-based lookups, it also resolves entity, state_id, event_name and event_payload.
     */
    @JvmStatic
    fun member(portId: String): EventMember? = MEMBER_DEFINITIONS[portId]

    /**
     * The members keep the port order of the event's list, so callers can rely on that order for
     * display.
     */
    @JvmStatic
    fun membersForEvent(rawEvent: String?): List<EventMember> =
        visiblePortsForEvent(rawEvent).mapNotNull(MEMBER_DEFINITIONS::get)

    @JvmStatic
    fun visiblePortsForEvent(rawEvent: String?): List<String> {
        // Null or blank input becomes an empty name rather than ending early, so both lookups
        // below still run on it.
        val eventName = rawEvent
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let(StateTreeEventAliases::canonicalName)
            .orEmpty()
        // A direct key match wins. Otherwise the name is passed to inputKeyDevicePath and that
        // result is looked up. If either step yields null, the event has no ports.
        val eventSpecificPorts = EVENT_PORTS[eventName]
            ?: StateTreeEventAliases.inputKeyDevicePath(eventName)?.let(EVENT_PORTS::get)
            ?: emptyList()
        // The lists built in createEventPorts hold no duplicates, so distinct here only guards
        // against repeated ids and returns a fresh list.
        return eventSpecificPorts.distinct()
    }

    /**
     * Repeats the full trim, alias and lookup sequence on every call. As a result, entity and
     * state_id are false for any event.
     */
    @JvmStatic
    fun isVisibleForEvent(rawEvent: String?, portId: String): Boolean =
        portId in visiblePortsForEvent(rawEvent)

    /**
     * The linked map keeps the five sections in this order. The members section covers every
     * registered port, including event_name and event_payload, which all_member_ports lacks.
     */
    @JvmStatic
    fun nodeDefinitionSchema(): Map<String, Any> = linkedMapOf(
        "base_ports" to basePorts(),
        "legacy_context_ports" to LEGACY_CONTEXT_PORTS,
        "all_member_ports" to ALL_EVENT_MEMBER_PORTS,
        "events" to EVENT_PORTS,
        "members" to MEMBER_DEFINITIONS.mapValues { (_, member) -> member.toSchema() },
    )

    /**
     * A linked map keeps registration order, and that order carries into the members schema.
     * Registering the same port id twice would keep the later definition.
     */
    private fun createDefinitions(): Map<String, EventMember> {
        val definitions = linkedMapOf<String, EventMember>()

        // The payload key names are stored in the order passed. Some members take none, such as
        // state_id and event_payload, and these get an empty list.
        fun register(
            portId: String,
            translationKey: String,
            valueType: ValueType,
            vararg payloadKeys: String,
        ) {
            // description is never passed, so every definition keeps the default empty
            // description.
            definitions[portId] = EventMember(portId, translationKey, valueType, payloadKeys.toList())
        }

        // entity uses its own port id as its single payload key.
        register(ENTITY, "node.mgmc.port.entity", ValueType.ENTITY, ENTITY)
        register(STATE_ID, "node.npc.port.state_id", ValueType.STRING)
        register(EVENT_NAME, "node.npc.port.event_name", ValueType.STRING, EVENT_NAME)
        register(EVENT_PAYLOAD, "node.npc.port.event_payload", ValueType.ANY)

        register(EVENT_TARGET, "node.npc.port.event_target", ValueType.ENTITY, "target")
        // The same payload key can feed several members: "target" is listed for event_target,
        // event_new_target and event_victim.
        register(EVENT_NEW_TARGET, "node.npc.port.event_new_target", ValueType.ENTITY, "new_target", "target")
        register(EVENT_OLD_TARGET, "node.npc.port.event_old_target", ValueType.ENTITY, "old_target", "pre_target")
        register(EVENT_TARGET_ID, "node.npc.port.event_target_id", ValueType.STRING, "target_id", "target_uuid")
        register(EVENT_ATTACKER, "node.npc.port.event_attacker", ValueType.ENTITY, "attacker")
        register(EVENT_VICTIM, "node.npc.port.event_victim", ValueType.ENTITY, "victim", "target")
        register(EVENT_PLAYER, "node.npc.port.event_player", ValueType.ENTITY, "player")
        register(EVENT_KILLER, "node.npc.port.event_killer", ValueType.ENTITY, "killer")
        register(EVENT_PROJECTILE, "node.npc.port.event_projectile", ValueType.ENTITY, "projectile")

        register(EVENT_DAMAGE, "node.npc.port.event_damage", ValueType.NUMBER, "damage", "damage_amount")
        register(EVENT_DISTANCE, "node.npc.port.event_distance", ValueType.NUMBER, "distance")
        register(
            EVENT_KNOCKBACK_STRENGTH,
            "node.npc.port.event_knockback_strength",
            ValueType.NUMBER,
            "strength",
            "knockback_strength",
        )
        register(EVENT_VELOCITY_Y, "node.npc.port.event_velocity_y", ValueType.NUMBER, "velocity_y")

        register(EVENT_TYPE, "node.npc.port.event_type", ValueType.STRING, "event_type")
        register(EVENT_REASON, "node.npc.port.event_reason", ValueType.STRING, "reason")
        register(
            EVENT_DAMAGE_SOURCE,
            "node.npc.port.event_damage_source",
            ValueType.STRING,
            "damage_source",
            "source",
            "death_cause",
        )
        register(EVENT_DAMAGE_TYPE, "node.npc.port.event_damage_type", ValueType.STRING, "damage_type")
        register(
            EVENT_ATTACK_DIRECTION,
            "node.npc.port.event_attack_direction",
            ValueType.STRING,
            "attack_direction",
        )
        register(EVENT_CUSTOM_FIELDS, "node.npc.port.event_custom_fields", ValueType.ANY, "custom_fields")
        register(EVENT_HAND, "node.npc.port.event_hand", ValueType.STRING, "hand")
        register(EVENT_ITEM_ID, "node.npc.port.event_item_id", ValueType.STRING, "item_id")

        register(EVENT_INPUT_KEY, "node.npc.port.event_input_key", ValueType.STRING, "key", "input_key")
        register(
            EVENT_INPUT_DEVICE,
            "node.npc.port.event_input_device",
            ValueType.STRING,
            "device",
            "input_device",
        )
        register(
            EVENT_INPUT_PHASE,
            "node.npc.port.event_input_phase",
            ValueType.STRING,
            "phase",
            "input_phase",
        )
        // Both the snake_case and camelCase spellings of the repeat count are recorded as payload
        // keys.
        register(EVENT_REPEAT_COUNT, "node.npc.port.event_repeat_count", ValueType.NUMBER, "repeat_count", "repeatCount")

        register(EVENT_HAS_ATTACKER, "node.npc.port.event_has_attacker", ValueType.BOOLEAN, "has_attacker")
        register(EVENT_IS_PROJECTILE, "node.npc.port.event_is_projectile", ValueType.BOOLEAN, "is_projectile")
        register(EVENT_IS_FIRE, "node.npc.port.event_is_fire", ValueType.BOOLEAN, "is_fire")
        register(EVENT_IS_EXPLOSION, "node.npc.port.event_is_explosion", ValueType.BOOLEAN, "is_explosion")
        register(EVENT_IS_MAGIC, "node.npc.port.event_is_magic", ValueType.BOOLEAN, "is_magic")
        register(EVENT_IS_UNBLOCKABLE, "node.npc.port.event_is_unblockable", ValueType.BOOLEAN, "is_unblockable")
        return definitions
    }

    /**
     * Each event name maps to its ordered member ports, and an empty list means the event exposes
     * none. Input events are declared once per action and device, e.g. input.key.press.Mouse.
     */
    private fun createEventPorts(): Map<String, List<String>> = linkedMapOf(
        "entity.tick" to emptyList(),
        "entity.init" to listOf(EVENT_REASON),
        "entity.spawn" to emptyList(),
        "entity.despawn" to emptyList(),

        "entity.interacted" to listOf(EVENT_PLAYER, EVENT_HAND, EVENT_ITEM_ID),
        "entity.attack" to listOf(EVENT_VICTIM, EVENT_DAMAGE, EVENT_DAMAGE_SOURCE),
        "entity.attack_prepare" to listOf(EVENT_TARGET, EVENT_TARGET_ID, EVENT_DISTANCE),
        "entity.damaged" to listOf(
            EVENT_ATTACKER,
            EVENT_DAMAGE,
            EVENT_DAMAGE_SOURCE,
            EVENT_DAMAGE_TYPE,
            EVENT_ATTACK_DIRECTION,
            EVENT_HAS_ATTACKER,
            EVENT_CUSTOM_FIELDS,
        ),
        "entity.knockback" to listOf(EVENT_KNOCKBACK_STRENGTH),
        "entity.melee_attack" to listOf(EVENT_VICTIM, EVENT_DAMAGE, EVENT_DAMAGE_SOURCE),
        "entity.ranged_attack" to listOf(EVENT_PROJECTILE, EVENT_VELOCITY_Y),
        "entity.target" to listOf(EVENT_NEW_TARGET, EVENT_OLD_TARGET, EVENT_TYPE),
        "entity.target_loss" to listOf(
            EVENT_NEW_TARGET,
            EVENT_OLD_TARGET,
            EVENT_TARGET_ID,
            EVENT_REASON,
            EVENT_TYPE,
        ),

        "entity.death" to listOf(EVENT_KILLER, EVENT_DAMAGE_SOURCE),

        "entity.kill" to listOf(EVENT_VICTIM),

        "entity.jump" to listOf(EVENT_VELOCITY_Y),
        "entity.fall" to listOf(EVENT_DISTANCE),
        "npc.jump_request" to listOf(EVENT_REASON),

        "input.key.press.Keyboard" to inputEventMembers(),
        "input.key.press.Mouse" to inputEventMembers(),
        "input.key.press.Gamepad" to inputEventMembers(),
        "input.key.release.Keyboard" to inputEventMembers(),
        "input.key.release.Mouse" to inputEventMembers(),
        "input.key.release.Gamepad" to inputEventMembers(),
        "input.key.repeat.Keyboard" to inputEventMembers(includeRepeatCount = true),
        "input.key.repeat.Mouse" to inputEventMembers(includeRepeatCount = true),
        "input.key.repeat.Gamepad" to inputEventMembers(includeRepeatCount = true),
    )

    /**
     * The repeat variants add event_repeat_count after the three shared input ports. Each call
     * builds a new list.
     */
    private fun inputEventMembers(includeRepeatCount: Boolean = false): List<String> =
        if (includeRepeatCount) {
            listOf(
                EVENT_INPUT_KEY,
                EVENT_INPUT_DEVICE,
                EVENT_INPUT_PHASE,
                EVENT_REPEAT_COUNT,
            )
        } else {
            listOf(EVENT_INPUT_KEY, EVENT_INPUT_DEVICE, EVENT_INPUT_PHASE)
        }

    /**
     * The value type is lowercased with Locale.ROOT, so NUMBER always becomes "number" whatever
     * the default locale is.
     */
    private fun EventMember.toSchema(): Map<String, Any> = linkedMapOf(
        "port_id" to portId,
        "translation_key" to translationKey,
        "value_type" to valueType.name.lowercase(Locale.ROOT),
        "payload_keys" to payloadKeys,
        "description" to description,
    )

    /**
     * Used only to label a port's value kind. In the schema it appears as the lowercased enum
     * name.
     */
    enum class ValueType {
        ENTITY,
        STRING,
        NUMBER,
        BOOLEAN,
        ANY,
    }

    /**
     * Equality and hashing come from all five fields, so two definitions that differ only in
     * payload key order are not equal.
     */
    data class EventMember(
        val portId: String,
        val translationKey: String,
        val valueType: ValueType,
        val payloadKeys: List<String> = emptyList(),
        val description: String = "",
    )
}
