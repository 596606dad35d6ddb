/*
 * Turns editor JSON into StateMachineDefinition values. fromDynamic converts any Dynamic to a Gson
 * tree and hands it to fromJson, which parses the states, then the transitions, then the machine
 * fields. The private JsonObject readers share one key lookup that tries the snake_case key and
 * then its camelCase form. They return null or an empty array when a key is missing or holds the
 * wrong kind of value, so most fields fall back to defaults instead of failing.
 * IllegalArgumentException is thrown only for structural problems: a non-object where an object is
 * needed, no states, a state without an id, a transition without endpoints, or an unknown or
 * incomplete rule.
 */
package cn.velvatec.animation_graph.definition

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.util.Locale

/**
 * Reads a state machine from the JSON the state machine editor writes: `id`, `entry_state_id`,
 * `max_transitions_per_frame`, `states` and `transitions`. Keys are snake_case; camelCase is read
 * too. A transition rule is an object with a `type` (always, never, param_comparison,
 * time_remaining, and, or, not) or the string "always"/"never"; a missing rule is "always".
 */
object StateMachineDefinitionParser {

    /**
     * Accepts a Dynamic in any ops; converting it to JsonOps first lets every reader below work on
     * Gson trees.
     */
    fun fromDynamic(dynamic: Dynamic<*>): StateMachineDefinition {
        val json = dynamic.convert(JsonOps.INSTANCE).value
        require(json is JsonObject) { "state machine must be a JSON object" }
        return fromJson(json)
    }

    fun fromJson(json: JsonObject): StateMachineDefinition {
        val states = json.array("states").mapIndexed { index, element ->
            parseState(element.asObject("states[$index]"))
        }
        // Checked before transitions are parsed; the entry state falls back to the first state's
        // id, so at least one state must exist.
        require(states.isNotEmpty()) { "state machine has no states" }
        // Transitions are not checked against the state ids here, so a transition that names an
        // unknown state still parses.
        val transitions = json.array("transitions").mapIndexed { index, element ->
            parseTransition(element.asObject("transitions[$index]"), index)
        }
        // max_transitions_per_frame is truncated to an Int and raised to at least 1: 0 or -3
        // become 1, and 2.7 becomes 2.
        return StateMachineDefinition(
            id = json.string("id") ?: "state_machine",
            entryStateId = json.string("entry_state_id") ?: states.first().id,
            states = states,
            transitions = transitions,
            maxTransitionsPerFrame = (json.number("max_transitions_per_frame")?.toInt() ?: 1).coerceAtLeast(1)
        )
    }

    private fun parseState(json: JsonObject): StateDefinition {
        // string() reads any primitive, so a numeric id 5 becomes "5"; a blank or missing id
        // throws.
        val id = json.string("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("state without id")
        // Blank optional strings become null, the same as an absent key, while pose_port_name
        // stays an empty string; isResult stays null when absent rather than false. A malformed
        // resource id makes ResourceLocation.parse throw, which fails the whole parse.
        return StateDefinition(
            id = id,
            poseGraphId = json.string("pose_graph_id")?.takeIf { it.isNotBlank() }?.let(ResourceLocation::parse),
            posePortName = json.string("pose_port_name").orEmpty(),
            isConduit = json.bool("is_conduit") ?: false,
            subStateMachineId = json.string("sub_state_machine_id")?.takeIf { it.isNotBlank() },
            animTag = json.string("anim_tag")?.takeIf { it.isNotBlank() },
            onEnterEvents = parseEvents(json.array("on_enter_events")),
            onExitEvents = parseEvents(json.array("on_exit_events")),
            playRate = json.number("play_rate")?.toFloat(),
            alwaysResetOnEntry = json.bool("always_reset_on_entry") ?: false,
            entryRule = json.get("entry_rule")?.let(::parseRule),
            isResult = json.bool("is_result")
        )
    }

    /**
     * Objects without a string id, arrays and JSON nulls are dropped instead of failing the parse.
     */
    private fun parseEvents(array: JsonArray): List<StateEventDefinition> = array.mapNotNull { element ->
        when {
            element.isJsonPrimitive -> StateEventDefinition(element.asString)
            element.isJsonObject -> element.asJsonObject.string("id")?.let(::StateEventDefinition)
            else -> null
        }
    }

    /**
     * index keeps the error messages and the generated ids apart; e.g. unnamed transition 2 from
     * idle to run gets the id "idle->run#2".
     */
    private fun parseTransition(json: JsonObject, index: Int): TransitionDefinition {
        val from = json.string("from_state_id") ?: throw IllegalArgumentException("transitions[$index] without from_state_id")
        val to = json.string("to_state_id") ?: throw IllegalArgumentException("transitions[$index] without to_state_id")
        // Enum fields fall back to their defaults on absent or unknown names instead of throwing;
        // a missing duration gives 0.2 seconds and a negative duration becomes 0.
        return TransitionDefinition(
            id = json.string("id")?.takeIf { it.isNotBlank() } ?: "$from->$to#$index",
            fromStateId = from,
            toStateId = to,
            priority = json.number("priority")?.toInt() ?: 0,
            rule = json.get("rule")?.let(::parseRule) ?: TransitionRule.Always,
            blendMode = json.enum("blend_mode", TransitionBlendMode.LINEAR),
            duration = (json.number("duration")?.toFloat() ?: 0.2f).coerceAtLeast(0.0f),
            logicType = json.enum("logic_type", TransitionLogicType.STANDARD),
            rootMotionSource = json.enum("root_motion_source", TransitionRootMotionSource.BLEND),
            customAlphaParam = json.string("custom_alpha_param")?.takeIf { it.isNotBlank() },
            blendProfileId = json.string("blend_profile_id")?.takeIf { it.isNotBlank() },
            customTransitionGraphId = json.string("custom_transition_graph_id")?.takeIf { it.isNotBlank() }?.let(ResourceLocation::parse),
            customPoseGraphId = json.string("custom_pose_graph_id")?.takeIf { it.isNotBlank() }?.let(ResourceLocation::parse),
            switchMode = json.enum("switch_mode", StateTransitionSwitchMode.NATURAL),
            switchAtTime = json.number("switch_at_time")?.toFloat()
        )
    }

    /**
     * Public and recursive: and, or and not parse their children through this same method.
     */
    fun parseRule(element: JsonElement): TransitionRule {
        // JSON null counts as Always, the same as an absent rule.
        if (element.isJsonNull) return TransitionRule.Always
        // Every primitive other than "never" or "false" (trimmed, any case) gives Always, so the
        // number 0 or the string "nevr" also means Always.
        if (element.isJsonPrimitive) {
            return when (element.asString.trim().lowercase(Locale.ROOT)) {
                "never", "false" -> TransitionRule.Never
                else -> TransitionRule.Always
            }
        }
        // A JSON array reaches this point and throws "rule must be an object".
        val json = element.asObject("rule")
        // The type is lowercased but not trimmed; an object with no type, or a non-primitive type,
        // is Always.
        return when (val type = json.string("type")?.lowercase(Locale.ROOT)) {
            null, "always" -> TransitionRule.Always
            "never" -> TransitionRule.Never
            "param_comparison" -> TransitionRule.ParamComparison(
                paramName = json.string("param_name") ?: throw IllegalArgumentException("param_comparison without param_name"),
                op = json.string("op") ?: "==",
                threshold = json.number("threshold")?.toFloat() ?: 0.0f
            )
            "time_remaining" -> TransitionRule.TimeRemaining(json.number("trigger_time")?.toFloat() ?: 0.0f)
            "and" -> TransitionRule.And(json.array("children").map(::parseRule))
            "or" -> TransitionRule.Or(json.array("children").map(::parseRule))
            "not" -> TransitionRule.Not(json.get("child")?.let(::parseRule) ?: throw IllegalArgumentException("not without child"))
            else -> throw IllegalArgumentException("unknown rule type '$type'")
        }
    }

    /**
     * where names the failing spot in the message, e.g. "states[3] must be an object".
     */
    private fun JsonElement.asObject(where: String): JsonObject {
        require(isJsonObject) { "$where must be an object" }
        return asJsonObject
    }

    /** The value under [key] or under its camelCase form. */
    private fun JsonObject.field(key: String): JsonElement? =
        get(key) ?: get(key.split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar(Char::uppercaseChar) }.joinToString(""))

    /**
     * Any primitive is read as its text, so true or 3 become "true" or "3". A snake_case key that
     * holds JSON null hides its camelCase twin, because field only falls back when get returns
     * Kotlin null.
     */
    private fun JsonObject.string(key: String): String? =
        field(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only JSON numbers count; a quoted "5" gives null, so the caller's default applies.
     */
    private fun JsonObject.number(key: String): Number? =
        field(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber

    /**
     * Only JSON booleans count; the string "true" gives null, so the caller's default applies.
     */
    private fun JsonObject.bool(key: String): Boolean? =
        field(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /**
     * An absent or non-array value reads as an empty array, so a machine with no "states" key is
     * rejected by the isNotEmpty check rather than failing here.
     */
    private fun JsonObject.array(key: String): JsonArray =
        field(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    /**
     * Matches the exact constant name after trimming and uppercasing: "ease_in_out" gives
     * EASE_IN_OUT, while "ease-in-out" gives the default. reified is needed for enumValues.
     */
    private inline fun <reified E : Enum<E>> JsonObject.enum(key: String, default: E): E {
        val raw = string(key)?.trim()?.uppercase(Locale.ROOT) ?: return default
        return enumValues<E>().firstOrNull { it.name == raw } ?: default
    }
}
