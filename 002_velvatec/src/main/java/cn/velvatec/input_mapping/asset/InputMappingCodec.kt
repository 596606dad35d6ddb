/*
 * Converts an input-mapping asset to and from pretty-printed JSON holding three arrays: events,
 * key or mouse bindings, and tag-combination rules. encode normalizes the asset first and then
 * writes every field of every entry explicitly. decode reads each field with a default when it is
 * missing, normalizes each key binding and combination rule, and then normalizes the assembled
 * asset. Any parse or validation exception raised while decoding is returned as a failed Result
 * rather than thrown. Private helpers read typed primitives with fallbacks and match enum names
 * without regard to case.
 */
package cn.velvatec.input_mapping.asset

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.network.chat.Component

object InputMappingCodec {
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: InputMappingAsset): String {
        // What gets written is the normalized copy, not the caller's asset as passed in.
        val normalized = asset.normalized()
        val root = JsonObject().apply {
            addProperty("schema_version", normalized.schemaVersion)
            add(
                "events",
                JsonArray().apply {
                    normalized.events.forEach { binding ->
                        add(
                            JsonObject().apply {
                                addProperty("id", binding.id)
                                addProperty("enabled", binding.enabled)
                                addProperty("event", binding.event)
                                addProperty("output_tag", binding.outputTag)
                                add(
                                    "conditions",
                                    JsonArray().apply {
                                        binding.conditions.forEach { condition ->
                                            add(
                                                JsonObject().apply {
                                                    addProperty("field", condition.field)
                                                    // The operator is written as its enum name without
                                                    // lowercasing, unlike device and trigger below;
                                                    // decode matches names ignoring case, so both forms
                                                    // read back.
                                                    addProperty("operator", condition.operator.name)
                                                    addProperty("value", condition.value)
                                                },
                                            )
                                        }
                                    },
                                )
                            },
                        )
                    }
                },
            )
            add(
                "bindings",
                JsonArray().apply {
                    normalized.bindings.forEach { binding ->
                        add(
                            JsonObject().apply {
                                addProperty("id", binding.id)
                                addProperty("enabled", binding.enabled)
                                // For example, MOUSE_WHEEL is stored as "mouse_wheel", which
                                // enumValue matches again when decoding.
                                addProperty("device", binding.device.name.lowercase())
                                addProperty("key_code", binding.keyCode)
                                addProperty("control", binding.modifiers.control)
                                addProperty("shift", binding.modifiers.shift)
                                addProperty("alt", binding.modifiers.alt)
                                addProperty("order_independent", binding.orderIndependent)
                                addProperty("trigger", binding.trigger.name.lowercase())
                                addProperty("hold_seconds", binding.holdSeconds)
                                addProperty("output_tag", binding.outputTag)
                            },
                        )
                    }
                },
            )
            add(
                "combinations",
                JsonArray().apply {
                    normalized.combinations.forEach { rule ->
                        add(
                            JsonObject().apply {
                                addProperty("id", rule.id)
                                addProperty("enabled", rule.enabled)
                                add(
                                    "input_tags",
                                    JsonArray().apply {
                                        rule.inputTags.forEach { add(it) }
                                    },
                                )
                                addProperty("ordered", rule.ordered)
                                addProperty("max_interval_seconds", rule.maxIntervalSeconds)
                                addProperty("require_previous_held", rule.requirePreviousHeld)
                                addProperty("consume_final_input", rule.consumeFinalInput)
                                addProperty("priority", rule.priority)
                                add(
                                    "cancel_tags",
                                    JsonArray().apply {
                                        rule.cancelTags.forEach { add(it) }
                                    },
                                )
                                addProperty("output_tag", rule.outputTag)
                            },
                        )
                    }
                },
            )
        }
        return gson.toJson(root)
    }

    /**
     * Any exception inside this block fails the Result, including malformed JSON, a non-object
     * entry, a failed require or error call, and a primitive that cannot be read as the requested
     * type.
     */
    fun decode(raw: String): Result<InputMappingAsset> = runCatching {
        // A top-level value that is not a JSON object throws here.
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing schema_version counts as 1; anything outside 1..4 fails with a translated
        // message, and the literal text is used when no translation exists.
        val schemaVersion = root.int("schema_version", 1)
        require(schemaVersion in 1..4) {
            Component.translatableWithFallback(
                "message.dbe_npc.editor.unsupported_version",
                "按键映射文件版本不受支持：%s",
                schemaVersion,
            ).string
        }
        // A missing or non-array "bindings" value gives an empty list rather than an error. This
        // differs from "events" below, which must be an array whenever it is present.
        val bindings = root.get("bindings")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.map { element ->
                val obj = element.asJsonObject
                // The device is read first because the key_code default depends on it: 1 for
                // MOUSE_WHEEL, otherwise 32.
                val device = enumValue(obj.string("device", "keyboard"), InputDeviceType.KEYBOARD)
                InputMappingBinding(
                    id = obj.string("id"),
                    enabled = obj.boolean("enabled", false),
                    device = device,
                    keyCode = obj.int("key_code", if (device == InputDeviceType.MOUSE_WHEEL) 1 else 32),
                    modifiers = InputModifiers(
                        control = obj.boolean("control", false),
                        shift = obj.boolean("shift", false),
                        alt = obj.boolean("alt", false),
                    ),
                    orderIndependent = obj.boolean("order_independent", false),
                    trigger = enumValue(obj.string("trigger", "press"), InputTriggerType.PRESS),
                    holdSeconds = obj.double("hold_seconds", 0.35),
                    outputTag = obj.string("output_tag"),
                ).normalized()
            }
            ?: emptyList()
        val combinations = root.get("combinations")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.map { element ->
                val obj = element.asJsonObject
                // Defaults differ from key bindings: ordered and consumeFinalInput default to
                // true, and priority defaults to 0.
                InputTagCombinationRule(
                    id = obj.string("id"),
                    enabled = obj.boolean("enabled", false),
                    inputTags = obj.get("input_tags")
                        ?.takeIf { it.isJsonArray }
                        ?.asJsonArray
                        ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                        ?: emptyList(),
                    ordered = obj.boolean("ordered", true),
                    maxIntervalSeconds = obj.double("max_interval_seconds", 0.35),
                    requirePreviousHeld = obj.boolean("require_previous_held", false),
                    consumeFinalInput = obj.boolean("consume_final_input", true),
                    priority = obj.int("priority", 0),
                    cancelTags = obj.get("cancel_tags")
                        ?.takeIf { it.isJsonArray }
                        ?.asJsonArray
                        ?.mapNotNullTo(linkedSetOf()) { if (it.isJsonPrimitive) it.asString else null }
                        ?: emptySet(),
                    outputTag = obj.string("output_tag"),
                ).normalized()
            }
            ?: emptyList()
        // When present, "events" must be an array, or the whole decode fails. An absent key gives
        // an empty list.
        val events = root.get("events")?.let { eventsElement ->
            require(eventsElement.isJsonArray) { "事件映射必须为数组" }
            eventsElement.asJsonArray.map { element ->
                val obj = element.asJsonObject
                val conditions = obj.get("conditions")?.let { conditionsElement ->
                    when {
                        // Legacy form: an object of field -> value pairs, using the default operator
                        conditionsElement.isJsonObject -> conditionsElement.asJsonObject.entrySet().map { (field, value) ->
                            EventInputCondition(field = field, value = value.asString)
                        }
                        // The array form reads an explicit operator per condition, with EQUAL when
                        // it is missing or blank.
                        conditionsElement.isJsonArray -> conditionsElement.asJsonArray.map { conditionElement ->
                            val condition = conditionElement.asJsonObject
                            EventInputCondition(
                                field = condition.string("field"),
                                operator = enumValue(
                                    condition.string("operator", EventComparison.EQUAL.name),
                                    EventComparison.EQUAL,
                                ),
                                value = condition.string("value"),
                            )
                        }
                        else -> error("事件条件必须为数组或旧版对象")
                    }
                }.orEmpty()
                // Unlike key bindings and combination rules, event bindings get no per-entry
                // normalized() call here. They only pass through the asset-level call below.
                EventInputBinding(
                    id = obj.string("id"),
                    enabled = obj.boolean("enabled", false),
                    event = obj.string("event"),
                    outputTag = obj.string("output_tag"),
                    conditions = conditions,
                )
            }
        }.orEmpty()
        // The final normalized() runs on entries that were already normalized individually above.
        InputMappingAsset(bindings = bindings, combinations = combinations, events = events).normalized()
    }

    /**
     * Blank or whitespace-only input returns the fallback. Otherwise the trimmed text is compared
     * case-insensitively with each constant's name, so " press " resolves to PRESS. An unmatched
     * value raises an error that fails the surrounding decode.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String, fallback: T): T {
        val clean = raw.trim()
        if (clean.isEmpty()) return fallback
        return enumValues<T>().firstOrNull { value -> value.name.equals(clean, ignoreCase = true) }
            ?: error(
                Component.translatableWithFallback(
                    "message.dbe_npc.editor.invalid_enum",
                    "按键映射枚举值无效：%s",
                    raw,
                ).string,
            )
    }

    /**
     * A missing key, JSON null, object or array falls back. Numbers and booleans are returned as
     * their string form.
     */
    private fun JsonObject.string(name: String, fallback: String = ""): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: fallback

    /**
     * Only absent, null or non-primitive values use the fallback. A present primitive is always
     * converted by Gson, never defaulted.
     */
    private fun JsonObject.boolean(name: String, fallback: Boolean): Boolean =
        get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: fallback

    /**
     * A present primitive that is not numeric, such as "abc", throws NumberFormatException, which
     * fails the decode instead of using the fallback.
     */
    private fun JsonObject.int(name: String, fallback: Int): Int =
        get(name)?.takeIf { it.isJsonPrimitive }?.asInt ?: fallback

    /**
     * Same rule as int: a present primitive is parsed as a number, and only a missing or
     * non-primitive value gets the fallback.
     */
    private fun JsonObject.double(name: String, fallback: Double): Double =
        get(name)?.takeIf { it.isJsonPrimitive }?.asDouble ?: fallback
}
