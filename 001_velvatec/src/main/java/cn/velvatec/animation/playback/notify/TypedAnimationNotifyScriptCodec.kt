/*
 * Converts typed animation notify data to and from a one-line script header, a fixed prefix
 * followed by a JSON object, and converts field and payload maps to and from editor text. encode
 * clamps and normalizes values before writing, and decodeTypedMetadata applies the same clamps and
 * catalog normalization on the way back in. Whenever AnimationNotifyCatalog has a descriptor for
 * the type, fields are passed through its normalizeFields. Editor parsing turns any failure into
 * null.
 */
package cn.velvatec.animation.playback.notify

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object TypedAnimationNotifyScriptCodec {
    /**
     * decodeTypedMetadata rejects any header whose version differs, so changing this makes headers
     * written with the old value decode to nothing.
     */
    private const val VERSION = 2
    const val TYPED_NOTIFY_PREFIX = "// typed_notify:"

    // Serializes the notify as a single JSON header line prefixed with TYPED_NOTIFY_PREFIX.
    fun encode(data: TypedAnimationNotifyData): String {
        val descriptor = data.descriptor
        // Clamps out-of-range values, so trackIndex -3 is written as 0 and duration 0 as the
        // minimum; the maps are copied into new LinkedHashMaps so the caller's maps are not
        // written through.
        val normalizedData = data.copy(
            trackIndex = data.trackIndex.coerceAtLeast(0),
            startTime = data.startTime.coerceAtLeast(0f),
            duration = data.duration.coerceAtLeast(0.033333335f),
            fields = descriptor?.normalizeFields(data.fields) ?: LinkedHashMap(data.fields),
            customPayload = LinkedHashMap(data.customPayload)
        )
        val meta = JsonObject().apply {
            addProperty("version", VERSION)
            addProperty("type", normalizedData.type)
            addProperty("notifyName", normalizedData.notifyName)
            addProperty("guid", normalizedData.guid.toString())
            addProperty("track", normalizedData.trackIndex)
            addProperty("start", normalizedData.startTime)
            addProperty("duration", normalizedData.duration)
            addProperty("branching", normalizedData.branching)
            add("fields", AnimationNotifyPayloadJson.toJsonObject(normalizedData.fields))
            add("customPayload", AnimationNotifyPayloadJson.toJsonObject(normalizedData.customPayload))
        }
        // The result is the prefix, a space, then the JSON text; decoding trims after removing the
        // prefix, so the space is not required there.
        return TYPED_NOTIFY_PREFIX + " " + meta
    }

    fun decodeAll(script: String, fallbackKey: String): List<TypedAnimationNotifyData> {
        // Only the script's first line is read, so the list holds at most one entry and is empty
        // when that header is absent or invalid.
        val data = decodeTypedMetadata(script) ?: return emptyList()
        return listOf(data)
    }

    fun fieldsToEditorText(type: String, fields: Map<String, Any?>): String {
        val descriptor = AnimationNotifyCatalog.descriptor(type)
        val normalizedFields = descriptor?.normalizeFields(fields) ?: LinkedHashMap(fields)
        return AnimationNotifyPayloadJson.toJsonString(normalizedFields)
    }

    /**
     * An exception from parsing or normalizing gives null instead of propagating, so callers can
     * treat null as rejected editor input.
     */
    fun parseEditorFields(type: String, value: String): LinkedHashMap<String, Any?>? = runCatching {
        val parsed = AnimationNotifyPayloadJson.parseObject(value)
        val descriptor = AnimationNotifyCatalog.descriptor(type)
        descriptor?.normalizeFields(parsed) ?: parsed
    }.getOrNull()

    fun payloadToEditorText(payload: Map<String, Any?>): String {
        return AnimationNotifyPayloadJson.toJsonString(payload)
    }

    fun parseEditorPayload(value: String): LinkedHashMap<String, Any?>? = runCatching {
        AnimationNotifyPayloadJson.parseObject(value)
    }.getOrNull()

    private fun decodeTypedMetadata(script: String): TypedAnimationNotifyData? {
        // The first line is trimmed, so leading whitespace before the prefix is accepted; an empty
        // script yields one empty line and fails the prefix check.
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith(TYPED_NOTIFY_PREFIX)) {
            return null
        }

        val json = firstLine.removePrefix(TYPED_NOTIFY_PREFIX).trim()
        val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return null
        // A missing version counts as 0 and can never match VERSION.
        val version = root.int("version") ?: 0
        if (version != VERSION) {
            return null
        }

        // type, notifyName, guid and start are required; track, duration, branching and the maps
        // fall back to defaults.
        val type = root.string("type")?.takeIf { it.isNotBlank() } ?: return null
        val notifyName = root.string("notifyName")?.takeIf { it.isNotBlank() } ?: return null
        val rawGuid = root.string("guid") ?: return null
        val guid = runCatching { UUID.fromString(rawGuid) }.getOrNull() ?: return null
        val fields = root.objectMap("fields")
        val customPayload = root.objectMap("customPayload")
        val descriptor = AnimationNotifyCatalog.descriptor(type)
        val trackIndex = root.int("track")?.coerceAtLeast(0) ?: 0
        // A negative start is clamped, so -0.5 becomes 0, but a missing start rejects the whole
        // header.
        val startTime = root.float("start")?.coerceAtLeast(0f) ?: return null
        // A missing duration takes the minimum, and a smaller stored value such as 0.01 is raised
        // to it.
        val duration = (root.float("duration") ?: 0.033333335f).coerceAtLeast(0.033333335f)
        val normalizedFields = descriptor?.normalizeFields(fields) ?: LinkedHashMap(fields)
        val branching = root.boolean("branching") ?: false

        return TypedAnimationNotifyData(
            type = type,
            notifyName = notifyName,
            guid = guid,
            trackIndex = trackIndex,
            startTime = startTime,
            duration = duration,
            fields = normalizedFields,
            customPayload = customPayload,
            branching = branching
        )
    }

    /**
     * An absent key and an explicit JSON null both give null here.
     */
    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.float(name: String): Float? = get(name)?.takeIf { !it.isJsonNull }?.asFloat
    private fun JsonObject.int(name: String): Int? = get(name)?.takeIf { !it.isJsonNull }?.asInt
    private fun JsonObject.boolean(name: String): Boolean? = get(name)?.takeIf { !it.isJsonNull }?.asBoolean
    /**
     * A missing key, or a value that is not a JSON object, gives an empty map.
     */
    private fun JsonObject.objectMap(name: String): LinkedHashMap<String, Any?> =
        get(name)?.takeIf { it.isJsonObject }?.asJsonObject
            ?.let(AnimationNotifyPayloadJson::jsonObjectToMap) ?: LinkedHashMap()
}
