/*
 * Carries an action event id, an optional source entity UUID and string fields, and provides
 * normalization and validation. normalized() trims keys and values and drops keys that trim to
 * empty. validationError() returns the code of the first failing check, or null when all checks
 * pass. ActionEventRouter calls them in that order, normalizing before validating.
 */
package cn.velvatec.action.trigger.event

import cn.velvatec.input_mapping.asset.EventInputBinding
import java.util.UUID

data class ActionEventPayload(
    val eventId: String,
    val sourceEntityUuid: UUID? = null,
    val fields: Map<String, String> = emptyMap()
) {
    fun normalized(): ActionEventPayload {
        return copy(
            eventId = ActionRouteEventCatalog.normalize(eventId),
            fields = fields
                .mapNotNull { (key, value) ->
                    val normalizedKey = key.trim()
                    // Blank keys are dropped here; when two keys trim to the same text, toMap
                    // keeps the later entry, so " a"→"x" followed by "a "→"y" yields a=y.
                    if (normalizedKey.isEmpty()) {
                        null
                    } else {
                        normalizedKey to value.trim()
                    }
                }
                .toMap()
        )
    }

    fun validationError(): String? {
        // The id must be known to the route catalog or to the event input bindings, and this check
        // runs before the length check.
        if (!ActionRouteEventCatalog.contains(eventId) && !EventInputBinding.supportedEvent(eventId)) {
            return "event_unknown"
        }
        if (eventId.length > MAX_EVENT_ID_LENGTH) {
            return "event_id_too_long"
        }
        if (fields.size > MAX_FIELDS) {
            return "event_fields_too_many"
        }
        for ((key, value) in fields) {
            // isBlank can only fail here for payloads that were never normalized, since
            // normalized() already removes blank keys.
            if (key.isBlank() || key.length > MAX_FIELD_KEY_LENGTH) {
                return "event_field_key_invalid"
            }
            if (value.length > MAX_FIELD_VALUE_LENGTH) {
                return "event_field_value_too_long"
            }
        }
        return null
    }

    companion object {
        const val MAX_FIELDS = 64
        const val MAX_EVENT_ID_LENGTH = 64
        const val MAX_FIELD_KEY_LENGTH = 128
        const val MAX_FIELD_VALUE_LENGTH = 2048
    }
}
