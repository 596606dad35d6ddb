/*
 * Maps state-tree event names to the ports each event exposes, and describes every port with a
 * translation key, a value type and the payload keys it may be read from. Two ordered tables hold
 * this: memberDefinitions keys port definitions by port id, and eventPorts lists which of those
 * port ids belong to each event name. The derived list allEventMemberPorts and the query methods
 * read both tables, and nodeDefinitionSchema exports them as nested maps. Object properties
 * initialize in declaration order, so eventPorts must stay above allEventMemberPorts, which
 * flattens it.
 */
package cn.velvatec.state_tree.event

object StateTreeEventMemberCatalog {
    const val SCHEMA_PROPERTY = "state_tree.event_member_schema"

    private const val ENTITY = "entity"
    private const val STATE_ID = "state_id"

    private const val EVENT_NAME = "event_name"
    private const val EVENT_PAYLOAD = "event_payload"
    private const val EVENT_TARGET = "event_target"
    private const val EVENT_NEW_TARGET = "event_new_target"
    private const val EVENT_OLD_TARGET = "event_old_target"
    private const val EVENT_TARGET_ID = "event_target_id"
    private const val EVENT_ATTACKER = "event_attacker"
    private const val EVENT_VICTIM = "event_victim"
    private const val EVENT_PLAYER = "event_player"
    private const val EVENT_KILLER = "event_killer"
    private const val EVENT_PROJECTILE = "event_projectile"
    private const val EVENT_DAMAGE = "event_damage"
    private const val EVENT_DISTANCE = "event_distance"
    private const val EVENT_KNOCKBACK_STRENGTH = "event_knockback_strength"
    private const val EVENT_VELOCITY_Y = "event_velocity_y"
    private const val EVENT_TYPE = "event_type"
    private const val EVENT_REASON = "event_reason"
    private const val EVENT_DAMAGE_SOURCE = "event_damage_source"
    private const val EVENT_DAMAGE_TYPE = "event_damage_type"
    private const val EVENT_CUSTOM_FIELDS = "event_custom_fields"
    private const val EVENT_HAND = "event_hand"
    private const val EVENT_ITEM_ID = "event_item_id"
    private const val EVENT_INPUT_KEY = "event_input_key"
    private const val EVENT_INPUT_DEVICE = "event_input_device"
    private const val EVENT_INPUT_PHASE = "event_input_phase"
    private const val EVENT_REPEAT_COUNT = "event_repeat_count"
    private const val EVENT_HAS_ATTACKER = "event_has_attacker"
    private const val EVENT_IS_PROJECTILE = "event_is_projectile"
    private const val EVENT_IS_FIRE = "event_is_fire"
    private const val EVENT_IS_EXPLOSION = "event_is_explosion"
    private const val EVENT_IS_MAGIC = "event_is_magic"
    private const val EVENT_IS_UNBLOCKABLE = "event_is_unblockable"

    /**
     * These two ports appear in no event's list, so they reach callers only through
     * managedEventEntryPorts and the exported schema.
     */
    private val legacyContextPorts = listOf(ENTITY, STATE_ID)

    /**
     * Linked map, so definitions keep declaration order in the schema's members map. The trailing
     * arguments are payload keys, kept in the order given. One key can serve several members:
     * target is listed for event_target, event_new_target and event_victim.
     */
    private val memberDefinitions = linkedMapOf(
        ENTITY to member(ENTITY, "node.mgmc.port.entity", ValueType.ENTITY, ENTITY),
        STATE_ID to member(STATE_ID, "node.npc.port.state_id", ValueType.STRING),
        EVENT_NAME to member(EVENT_NAME, "node.npc.port.event_name", ValueType.STRING, "event_name"),
        EVENT_PAYLOAD to member(EVENT_PAYLOAD, "node.npc.port.event_payload", ValueType.ANY),
        EVENT_TARGET to member(EVENT_TARGET, "node.npc.port.event_target", ValueType.ENTITY, "target"),
        EVENT_NEW_TARGET to member(EVENT_NEW_TARGET, "node.npc.port.event_new_target", ValueType.ENTITY, "new_target", "target"),
        EVENT_OLD_TARGET to member(EVENT_OLD_TARGET, "node.npc.port.event_old_target", ValueType.ENTITY, "old_target", "pre_target"),
        EVENT_TARGET_ID to member(EVENT_TARGET_ID, "node.npc.port.event_target_id", ValueType.STRING, "target_id", "target_uuid"),
        EVENT_ATTACKER to member(EVENT_ATTACKER, "node.npc.port.event_attacker", ValueType.ENTITY, "attacker"),
        EVENT_VICTIM to member(EVENT_VICTIM, "node.npc.port.event_victim", ValueType.ENTITY, "victim", "target"),
        EVENT_PLAYER to member(EVENT_PLAYER, "node.npc.port.event_player", ValueType.ENTITY, "player"),
        EVENT_KILLER to member(EVENT_KILLER, "node.npc.port.event_killer", ValueType.ENTITY, "killer"),
        EVENT_PROJECTILE to member(EVENT_PROJECTILE, "node.npc.port.event_projectile", ValueType.ENTITY, "projectile"),
        EVENT_DAMAGE to member(EVENT_DAMAGE, "node.npc.port.event_damage", ValueType.NUMBER, "damage", "damage_amount"),
        EVENT_DISTANCE to member(EVENT_DISTANCE, "node.npc.port.event_distance", ValueType.NUMBER, "distance"),
        EVENT_KNOCKBACK_STRENGTH to member(EVENT_KNOCKBACK_STRENGTH, "node.npc.port.event_knockback_strength", ValueType.NUMBER, "strength", "knockback_strength"),
        EVENT_VELOCITY_Y to member(EVENT_VELOCITY_Y, "node.npc.port.event_velocity_y", ValueType.NUMBER, "velocity_y"),
        EVENT_TYPE to member(EVENT_TYPE, "node.npc.port.event_type", ValueType.STRING, "event_type"),
        EVENT_REASON to member(EVENT_REASON, "node.npc.port.event_reason", ValueType.STRING, "reason"),
        EVENT_DAMAGE_SOURCE to member(EVENT_DAMAGE_SOURCE, "node.npc.port.event_damage_source", ValueType.STRING, "damage_source", "source", "death_cause"),
        EVENT_DAMAGE_TYPE to member(EVENT_DAMAGE_TYPE, "node.npc.port.event_damage_type", ValueType.STRING, "damage_type"),
        EVENT_CUSTOM_FIELDS to member(EVENT_CUSTOM_FIELDS, "node.npc.port.event_custom_fields", ValueType.ANY, "custom_fields"),
        EVENT_HAND to member(EVENT_HAND, "node.npc.port.event_hand", ValueType.STRING, "hand"),
        EVENT_ITEM_ID to member(EVENT_ITEM_ID, "node.npc.port.event_item_id", ValueType.STRING, "item_id"),
        "event_input_key" to member("event_input_key", "node.npc.port.event_input_key", ValueType.STRING, "key", "input_key"),
        "event_input_device" to member("event_input_device", "node.npc.port.event_input_device", ValueType.STRING, "device", "input_device"),
        "event_input_phase" to member("event_input_phase", "node.npc.port.event_input_phase", ValueType.STRING, "phase", "input_phase"),
        "event_repeat_count" to member("event_repeat_count", "node.npc.port.event_repeat_count", ValueType.NUMBER, "repeat_count", "repeatCount"),
        "event_has_attacker" to member("event_has_attacker", "node.npc.port.event_has_attacker", ValueType.BOOLEAN, "has_attacker"),
        "event_is_projectile" to member("event_is_projectile", "node.npc.port.event_is_projectile", ValueType.BOOLEAN, "is_projectile"),
        "event_is_fire" to member("event_is_fire", "node.npc.port.event_is_fire", ValueType.BOOLEAN, "is_fire"),
        "event_is_explosion" to member("event_is_explosion", "node.npc.port.event_is_explosion", ValueType.BOOLEAN, "is_explosion"),
        "event_is_magic" to member("event_is_magic", "node.npc.port.event_is_magic", ValueType.BOOLEAN, "is_magic"),
        "event_is_unblockable" to member("event_is_unblockable", "node.npc.port.event_is_unblockable", ValueType.BOOLEAN, "is_unblockable"),
    )

    /**
     * Each event name maps to the port ids it exposes, in display order; an empty list means the
     * event exposes no member ports. Every id here must have an entry in memberDefinitions, or
     * membersForEvent silently drops it.
     */
    private val eventPorts = linkedMapOf(
        "entity.tick" to emptyList(),
        "entity.init" to listOf(EVENT_REASON),
        "entity.spawn" to emptyList(),
        "entity.despawn" to emptyList(),
        "entity.interacted" to listOf(EVENT_PLAYER, EVENT_HAND, EVENT_ITEM_ID),
        "entity.attack" to listOf(EVENT_VICTIM, EVENT_DAMAGE, EVENT_DAMAGE_SOURCE),
        "entity.attack_prepare" to listOf(EVENT_TARGET, EVENT_TARGET_ID, EVENT_DISTANCE),
        "entity.damaged" to listOf(EVENT_ATTACKER, EVENT_DAMAGE, EVENT_DAMAGE_SOURCE, EVENT_DAMAGE_TYPE, EVENT_HAS_ATTACKER, EVENT_CUSTOM_FIELDS),
        "entity.knockback" to listOf(EVENT_KNOCKBACK_STRENGTH),
        "entity.melee_attack" to listOf(EVENT_VICTIM, EVENT_DAMAGE, EVENT_DAMAGE_SOURCE),
        "entity.ranged_attack" to listOf(EVENT_PROJECTILE, EVENT_VELOCITY_Y),
        "entity.target" to listOf(EVENT_NEW_TARGET, EVENT_OLD_TARGET, EVENT_TYPE),
        "entity.target_loss" to listOf(EVENT_NEW_TARGET, EVENT_OLD_TARGET, EVENT_TARGET_ID, EVENT_REASON, EVENT_TYPE),
        "entity.death" to listOf(EVENT_KILLER, EVENT_DAMAGE_SOURCE),
        "entity.kill" to listOf(EVENT_VICTIM),
        "entity.jump" to listOf(EVENT_VELOCITY_Y),
        "entity.fall" to listOf(EVENT_DISTANCE),
        "npc.jump_request" to listOf(EVENT_REASON),
        "input.key.press.Keyboard" to inputKeyPorts(),
        "input.key.press.Mouse" to inputKeyPorts(),
        "input.key.press.Gamepad" to inputKeyPorts(),
        "input.key.release.Keyboard" to inputKeyPorts(),
        "input.key.release.Mouse" to inputKeyPorts(),
        "input.key.release.Gamepad" to inputKeyPorts(),
        "input.key.repeat.Keyboard" to inputKeyPorts(repeat = true),
        "input.key.repeat.Mouse" to inputKeyPorts(repeat = true),
        "input.key.repeat.Gamepad" to inputKeyPorts(repeat = true),
    )

    /**
     * Flattens the per-event lists and keeps the first occurrence of each id, in eventPorts order.
     * Ports defined but used by no event, such as event_payload or event_is_fire, are not in this
     * list.
     */
    private val allEventMemberPorts = eventPorts.values
        .asSequence()
        .flatten()
        .distinct()
        .toList()

    @JvmStatic
    fun basePorts(): List<String> = emptyList()

    /**
     * Legacy context ports come first; distinct removes any id that also appears among the event
     * member ports.
     */
    @JvmStatic
    fun managedEventEntryPorts(): List<String> = (legacyContextPorts + allEventMemberPorts).distinct()

    @JvmStatic
    fun allEventMemberPorts(): List<String> = allEventMemberPorts

    /**
     * Follows allEventMemberPorts order, not memberDefinitions order, and covers only ports some
     * event uses.
     */
    @JvmStatic
    fun allEventMemberDefinitions(): List<EventMember> = allEventMemberPorts.mapNotNull(memberDefinitions::get)

    /**
     * Returns the key view of the private map. The declared type is read-only, and nothing here
     * changes the map after initialization.
     */
    @JvmStatic
    fun knownEventNames(): Set<String> = eventPorts.keys

    @JvmStatic
    fun member(portId: String): EventMember? = memberDefinitions[portId]

    /**
     * Resolves the visible port ids to their definitions; ids without a definition are skipped
     * rather than failing.
     */
    @JvmStatic
    fun membersForEvent(rawEvent: String?): List<EventMember> {
        return visiblePortsForEvent(rawEvent).mapNotNull(memberDefinitions::get)
    }

    @JvmStatic
    fun visiblePortsForEvent(rawEvent: String?): List<String> {
        // Null or blank input becomes an empty name. Otherwise the trimmed name is passed through
        // StateTreeEventAliases.canonicalName before lookup.
        val canonical = rawEvent?.trim()?.takeIf { it.isNotBlank() }?.let(StateTreeEventAliases::canonicalName).orEmpty()
        // When the canonical name is not a key, falls back to the path from inputKeyDevicePath, if
        // any, and looks that up. If both lookups miss, the result is an empty list. Example:
        // input.key.repeat.Mouse yields key, device, phase and repeat count.
        val eventSpecific = eventPorts[canonical]
            ?: StateTreeEventAliases.inputKeyDevicePath(canonical)?.let(eventPorts::get)
        // The ordered set keeps list order and drops duplicate ids, and toList returns a fresh
        // list each call.
        val result = LinkedHashSet<String>()
        if(eventSpecific != null) {
            result += eventSpecific
        }
        return result.toList()
    }

    @JvmStatic
    fun isVisibleForEvent(rawEvent: String?, portId: String): Boolean {
        // Recomputes the full port list on every call, including alias resolution.
        return portId in visiblePortsForEvent(rawEvent)
    }

    /**
     * The members entry includes every definition, including ports outside all_member_ports. The
     * events entry is the port table itself, not a copy.
     */
    @JvmStatic
    fun nodeDefinitionSchema(): Map<String, Any?> {
        return linkedMapOf(
            "base_ports" to basePorts(),
            "legacy_context_ports" to legacyContextPorts,
            "all_member_ports" to allEventMemberPorts,
            "events" to eventPorts,
            "members" to memberDefinitions.mapValues { (_, member) -> member.toSchema() },
        )
    }

    /**
     * Private overload of the public member lookup. The vararg parameter makes calls with three or
     * more arguments resolve here. Description is left at its default.
     */
    private fun member(
        portId: String,
        translationKey: String,
        valueType: ValueType,
        vararg payloadKeys: String,
    ): EventMember {
        return EventMember(
            portId = portId,
            translationKey = translationKey,
            valueType = valueType,
            payloadKeys = payloadKeys.toList(),
        )
    }

    /**
     * Press and release events get three ports; repeat events add the repeat count. Each call
     * builds a new list, so every event entry holds its own instance. The literals must match the
     * private input constants and the memberDefinitions keys.
     */
    private fun inputKeyPorts(repeat: Boolean = false): List<String> {
        return if(repeat) {
            listOf("event_input_key", "event_input_device", "event_input_phase", "event_repeat_count")
        } else {
            listOf("event_input_key", "event_input_device", "event_input_phase")
        }
    }

    /**
     * Value type is exported as its lowercase enum name, for example NUMBER becomes number.
     * Description is empty for every member built by the private member helper.
     */
    private fun EventMember.toSchema(): Map<String, Any?> {
        return linkedMapOf(
            "port_id" to portId,
            "translation_key" to translationKey,
            "value_type" to valueType.name.lowercase(),
            "payload_keys" to payloadKeys,
            "description" to description,
        )
    }

    /**
     * Declared kind of value a port carries; only the lowercased name leaves this object, through
     * the schema.
     */
    enum class ValueType {
        ENTITY,
        STRING,
        NUMBER,
        BOOLEAN,
        ANY,
    }

    /**
     * Data class, so two members with the same fields compare equal. payloadKeys and description
     * default to empty.
     */
    data class EventMember(
        val portId: String,
        val translationKey: String,
        val valueType: ValueType,
        val payloadKeys: List<String> = emptyList(),
        val description: String = "",
    )
}
