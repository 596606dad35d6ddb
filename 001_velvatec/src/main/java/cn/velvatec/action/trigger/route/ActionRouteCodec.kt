/*
 * Converts an ActionRouteAsset to pretty-printed JSON and back. encode writes the normalized copy
 * of the asset with every route field. decode accepts schema versions 1 to 3, fills in defaults
 * for missing or wrongly typed fields, moves event ids out of inputTag for files older than
 * version 3, and normalizes the result. Decoding failures come back inside the Result and are not
 * thrown.
 */
package cn.velvatec.action.trigger.route

import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object ActionRouteCodec {

    fun encode(asset: ActionRouteAsset): String {
        // What gets stored is the normalized copy, not the asset as passed in.
        val normalized = asset.normalized()
        val root = JsonObject().apply {
            addProperty("schemaVersion", normalized.schemaVersion)
            add("routes", JsonArray().apply {
                normalized.routes.forEach { route ->
                    add(JsonObject().apply {
                        addProperty("id", route.id)
                        addProperty("enabled", route.enabled)
                        // Stored as the lowercased enum constant name, so INPUT is written as
                        // "input".
                        addProperty("triggerSource", route.triggerSource.name.lowercase())
                        addProperty("inputTag", route.inputTag)
                        addProperty("eventId", route.eventId)
                        addProperty("targetPack", route.targetPack)
                        addProperty("targetAction", route.targetAction)
                        addProperty("targetSlot", route.targetSlot)
                        addProperty("startingSection", route.startingSection)
                        addProperty("priority", route.priority)
                        addProperty("allowRetrigger", route.allowRetrigger)
                    })
                }
            })
        }
        return gson.toJson(root)
    }

    /**
     * runCatching turns malformed JSON, a non-object root, a non-array "routes", a non-object
     * route element or a failed version check into a failed Result.
     */
    fun decode(raw: String): Result<ActionRouteAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing schemaVersion counts as 1. A non-numeric one reads as 0 through int() and
        // fails the range check below.
        val schemaVersion = if (root.has("schemaVersion")) root.int("schemaVersion") else 1
        require(schemaVersion in 1..3) {
            "Action 路由文件版本不受支持"
        }
        ActionRouteAsset(
            routes = root.getAsJsonArray("routes")?.map { element ->
                val route = element.asJsonObject
                val source = ActionRouteTriggerSource.fromSerialized(route.string("triggerSource"))
                val legacyInputTag = route.string("inputTag")
                ActionRouteBinding(
                    id = route.string("id").ifBlank { UUID.randomUUID().toString() },
                    enabled = route.boolean("enabled"),
                    triggerSource = source,
                    inputTag = if (source == ActionRouteTriggerSource.INPUT) legacyInputTag else "",
                    // Before schema version 3 the event id was stored in inputTag.
                    eventId = if (source == ActionRouteTriggerSource.EVENT) {
                        // Example: a version 2 EVENT route with inputTag "x" gets eventId
                        // normalize("x"), and its inputTag becomes "".
                        ActionRouteEventCatalog.normalize(
                            if (schemaVersion >= 3) route.string("eventId") else legacyInputTag,
                        )
                    } else {
                        ""
                    },
                    targetPack = route.string("targetPack").ifBlank { "default" },
                    targetAction = route.string("targetAction"),
                    targetSlot = route.string("targetSlot"),
                    startingSection = route.string("startingSection"),
                    priority = route.int("priority"),
                    allowRetrigger = route.boolean("allowRetrigger"),
                )
            } ?: emptyList(),
        ).normalized()
    }

    /**
     * Pretty printing makes encode emit indented, multi-line JSON.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * A missing key or a non-string value reads as "". For example, "targetSlot": 3 yields "".
     */
    private fun JsonObject.string(name: String): String = get(name)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
        .orEmpty()

    /**
     * Only a real JSON boolean counts; the string "true" or a missing key reads as false.
     */
    private fun JsonObject.boolean(name: String): Boolean = get(name)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
        ?.asBoolean
        ?: false

    /**
     * Only a JSON number is read; "priority": "5" as a string yields 0.
     */
    private fun JsonObject.int(name: String): Int = get(name)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        ?.asInt
        ?: 0
}
