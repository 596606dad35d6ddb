/*
 * Converts attribute profiles to and from pretty-printed JSON stamped with schemaVersion 1.
 * Encoding validates the profile before serializing it. Decoding checks the version, rebuilds each
 * definition field by field, and validates the result.
 */
package cn.velvatec.attributes

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object AttributeProfileCodec {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    fun encode(profile: AttributeProfile): String {
        profile.validate()
        // Gson's output is parsed back into a JSON tree so the version field can be added without
        // a schemaVersion property on the data class.
        val root = JsonParser.parseString(gson.toJson(profile)).asJsonObject
        root.addProperty("schemaVersion", 1)
        return gson.toJson(root)
    }
    fun decode(raw: String): AttributeProfile {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing schemaVersion gives null here, which fails the check just like any value other
        // than 1.
        require(root.get("schemaVersion")?.asInt == 1) { "不支持的属性方案版本" }
        return AttributeProfile(
            id = root.get("id").asString,
            name = root.get("name").asString,
            attributes = root.getAsJsonArray("attributes").map {
                val item = it.asJsonObject
                AttributeDefinition(
                    id = item.get("id").asString,
                    name = item.get("name").asString,
                    kind = AttributeKind.valueOf(item.get("kind").asString),
                    defaultValue = item.get("defaultValue").asDouble,
                    minimum = item.get("minimum").asDouble,
                    maximum = item.get("maximum").asDouble,
                    recovery = item.get("recovery").asDouble,
                    recoveryTicks = item.get("recoveryTicks").asInt,
                    displayLocations = item.getAsJsonArray("displayLocations")?.map(JsonElement::getAsString)
                )
            }
        ).also(AttributeProfile::validate)
    }
}
