/*
 * Turns NpcTemplateMetadata into pretty-printed JSON text and back, using the snake_case keys
 * schema_version, id, display_name, saved_by and saved_at. Encoding writes all five fields.
 * Decoding treats only id as required.
 */
package cn.velvatec.npc.server.preset

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reads and writes [NpcTemplateMetadata] as a JSON object. Decoding needs an id; the other fields
 * fall back to empty text, version 0 and time 0 when missing.
 */
object NpcTemplateMetadataCodec {
    /**
     * One shared Gson instance with pretty printing, so saved metadata files are indented and
     * multi-line.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun encode(metadata: NpcTemplateMetadata): String {
        val json = JsonObject()
        json.addProperty("schema_version", metadata.schemaVersion)
        json.addProperty("id", metadata.id)
        json.addProperty("display_name", metadata.displayName)
        json.addProperty("saved_by", metadata.savedBy)
        json.addProperty("saved_at", metadata.savedAtMillis)
        return gson.toJson(json)
    }

    /**
     * Text that is not a JSON object makes asJsonObject throw before any field is read. A missing
     * id, or an id stored as an array, object or JSON null, throws IllegalArgumentException. Any
     * other field that is absent or not a primitive falls back to its default. A primitive with
     * the wrong kind, such as "abc" under saved_at, still reaches asLong, which throws.
     */
    fun decode(text: String): NpcTemplateMetadata {
        val json = JsonParser.parseString(text).asJsonObject
        val id = json.get("id")?.takeIf { it.isJsonPrimitive }?.asString
            ?: throw IllegalArgumentException("NPC template metadata has no id")
        return NpcTemplateMetadata(
            schemaVersion = json.get("schema_version")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            id = id,
            displayName = json.get("display_name")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            savedBy = json.get("saved_by")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            savedAtMillis = json.get("saved_at")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L,
        )
    }
}
