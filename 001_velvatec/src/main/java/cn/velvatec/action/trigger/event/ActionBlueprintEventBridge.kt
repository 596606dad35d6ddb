package cn.velvatec.action.trigger.event

import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity

/**
 * Lets a blueprint node send a named route event to a target entity's actions through the event
 * router; the event counts as sent only when a route submitted an action for it.
 */
object ActionBlueprintEventBridge {
    /**
     * Callable from Java as a static method.
     */
    @JvmStatic
    fun send(target: Entity?, source: Entity?, eventName: String, fields: Any?): Boolean {
        if (target == null) {
            return false
        }
        val result = ActionEventRouter.handle(
            owner = target,
            eventId = eventName,
            sourceEntityUuid = source?.uuid,
            fields = eventFields(fields),
        )
        // Any other decision returns false, including one where the event reached the router but
        // no action was submitted.
        return result.decision == ActionInputRoutingDecision.ACTION_SUBMITTED
    }

    /**
     * The blueprint's field value (a map or a JSON object) as string fields; null values and blank
     * names are left out, anything else gives no fields.
     */
    private fun eventFields(fields: Any?): Map<String, String> {
        // Insertion order follows the source. Names that trim to the same text keep the later
        // value, so " a " overwrites "a".
        val result = linkedMapOf<String, String>()
        when (fields) {
            is Map<*, *> -> fields.forEach { (key, value) ->
                val name = key?.toString()?.trim().orEmpty()
                if (name.isNotEmpty() && value != null) result[name] = value.toString()
            }
            is JsonObject -> fields.entrySet().forEach { (key, value) ->
                val name = key.trim()
                if (name.isNotEmpty() && !value.isJsonNull) result[name] = jsonText(value)
            }
        }
        return result
    }

    /**
     * A JSON string gives its text without quotes, so "x" becomes x. Arrays and objects give their
     * JSON text, such as [1,2].
     */
    private fun jsonText(value: JsonElement): String =
        if (value.isJsonPrimitive) value.asString else value.toString()
}
