/*
 * Converts a tag library asset to and from a pretty-printed JSON document using Gson's tree model.
 * decode walks the root object's "tags" and "redirects" arrays into definitions and redirects, and
 * hands each nested "rule" object to decodeRule, which recurses through "children". encode builds
 * the same tree shape by hand except for rules, which Gson serializes directly. Every string read
 * through the string helper comes back trimmed.
 */
package cn.velvatec.tags.asset

import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GameplayTagLibraryCodec {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Any failure inside is captured as a failed Result instead of being thrown. That includes
     * malformed JSON, a non-object root or element, an unknown enum name, a missing rule
     * operation, or excessive nesting.
     */
    fun decode(raw: String): Result<GameplayTagLibraryAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        val tags = root.getAsJsonArray("tags")?.map { element ->
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                GameplayTagDefinition(name = element.asString.trim())
            } else {
                val objectValue = element.asJsonObject
                val name = objectValue.string("name").orEmpty()
                GameplayTagDefinition(
                    name = name,
                    displayName = objectValue.string("displayName").orEmpty(),
                    description = objectValue.string("description").orEmpty(),
                    category = objectValue.string("category")?.let(GameplayTagCategory::valueOf)
                        ?: GameplayTagCategory.infer(objectValue.string("name").orEmpty()),
                    rule = objectValue.get("rule")
                        ?.takeIf { !it.isJsonNull }
                        ?.asJsonObject
                        ?.let { decodeRule(it, depth = 0) }
                )
            }
        }.orEmpty()

        val redirects = root.getAsJsonArray("redirects")?.map { element ->
            val objectValue = element.asJsonObject
            GameplayTagRedirect(
                from = objectValue.string("from").orEmpty(),
                to = objectValue.string("to").orEmpty()
            )
        }.orEmpty()

        GameplayTagLibraryAsset(
            schemaVersion = root.int("schemaVersion") ?: 1,
            id = root.string("id").orEmpty(),
            tags = tags,
            redirects = redirects
        )
    }

    fun encode(asset: GameplayTagLibraryAsset): String {
        val root = JsonObject().apply {
            // Always writes 1, whatever the asset's schemaVersion holds.
            addProperty("schemaVersion", 1)
            addProperty("id", asset.id.trim())
            val tags = JsonArray()
            asset.tags.forEach { definition ->
                val objectValue = JsonObject().apply {
                    addProperty("name", definition.name.trim())
                    // Blank display names and descriptions are left out of the output.
                    if (definition.displayName.isNotBlank()) addProperty("displayName", definition.displayName.trim())
                    if (definition.description.isNotBlank()) addProperty("description", definition.description.trim())
                    addProperty("category", definition.category.name)
                    definition.rule?.let { rule -> add("rule", gson.toJsonTree(rule)) }
                }
                tags.add(objectValue)
            }
            add("tags", tags)
            val redirects = JsonArray()
            asset.redirects.forEach { redirect ->
                redirects.add(JsonObject().apply {
                    addProperty("from", redirect.from.trim())
                    addProperty("to", redirect.to.trim())
                })
            }
            add("redirects", redirects)
        }
        return gson.toJson(root)
    }

    private fun decodeRule(objectValue: JsonObject, depth: Int): ManagedTagRule {
        // The top-level rule is depth 0, so up to 17 nested levels pass. A child at depth 17
        // throws.
        require(depth <= 16) { "标签规则嵌套过深" }
        val operation = ManagedTagOperation.valueOf(
            requireNotNull(objectValue.string("operation"))
        )
        val rule = ManagedTagRule(
            operation = operation,
            value = objectValue.string("value").orEmpty(),
            items = objectValue.getAsJsonArray("items")
                ?.map { it.asString }
                .orEmpty(),
            itemTags = objectValue.getAsJsonArray("itemTags")
                ?.map { it.asString }
                .orEmpty(),
            children = objectValue.getAsJsonArray("children")
                ?.map { child -> decodeRule(child.asJsonObject, depth + 1) }
                .orEmpty()
        )
        // Children are built and validated before their parent, so validation runs bottom-up.
        rule.validate(depth)
        return rule
    }

    /**
     * A value that is present but not a string, such as "name": 5, reads as null.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()

    private fun JsonObject.int(key: String): Int? =
        get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
}
