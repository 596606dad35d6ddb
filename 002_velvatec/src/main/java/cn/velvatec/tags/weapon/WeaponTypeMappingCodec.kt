/*
 * Converts weapon-type mapping assets to and from pretty-printed JSON. decode delegates to
 * decodeDocument, which parses the root object and reads fields through lenient helpers that yield
 * null or an empty list for mismatched JSON types. A schema 1 asset is upgraded through
 * withRequiredVanillaItems, then validated, then trimmed and de-duplicated. runCatching turns
 * every parse, cast or validation exception into a failed Result. encode always writes schema 2,
 * so its output decodes without migration.
 */
package cn.velvatec.tags.weapon

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 武器类型映射 JSON 编解码。
 * 格式：{@code schemaVersion + defaultWeaponType + migratedToTags + mappings[]}
 * schemaVersion 1 在解码时升级为 2。
 */
object WeaponTypeMappingCodec {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun decode(raw: String): Result<WeaponTypeMappingAsset> =
        decodeDocument(raw).map { it.asset }

    internal fun decodeDocument(raw: String): Result<WeaponTypeMappingDecodeResult> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing or non-numeric version counts as 2, so {"schemaVersion": "1"} skips migration.
        val storedSchemaVersion = int(root, "schemaVersion") ?: 2
        require(
            storedSchemaVersion in 1..2,
        ) { "不支持的武器映射版本：$storedSchemaVersion" }
        val migratedToTags = root.get("migratedToTags")?.asBoolean ?: false
        val asset = WeaponTypeMappingAsset(
            schemaVersion = storedSchemaVersion,
            defaultWeaponType = string(root, "defaultWeaponType") ?: "unarmed",
            mappings = root.getAsJsonArray("mappings")
                ?.map { element ->
                    val item = element.asJsonObject
                    // A missing or non-string weaponType or gameplayTag becomes an empty string
                    // for the validator to judge. A missing priority becomes 0.
                    WeaponTypeMappingEntry(
                        weaponType = string(item, "weaponType").orEmpty(),
                        gameplayTag = string(item, "gameplayTag").orEmpty(),
                        items = strings(item, "items"),
                        itemTags = strings(item, "itemTags"),
                        priority = int(item, "priority") ?: 0,
                    )
                }
                ?: emptyList(),
            migratedToTags = migratedToTags,
        )
        // The range check above leaves version 1 as the only legacy case.
        val migratedLegacySnapshot = storedSchemaVersion < 2
        val currentAsset = if (migratedLegacySnapshot) {
            // The version is set after withRequiredVanillaItems, so the validator only ever sees
            // version 2.
            WeaponTypeMappingAsset.withRequiredVanillaItems(asset).copy(
                schemaVersion = 2,
            )
        } else {
            asset
        }
        // Validation runs before trimming, so it sees untrimmed strings. Its joined errors become
        // the failure message.
        val result = WeaponTypeMappingValidator.validate(currentAsset)
        require(result.valid) { result.errors.joinToString("；") }
        // Trimming precedes distinct, so items [" a", "a"] become ["a"].
        WeaponTypeMappingDecodeResult(
            asset = currentAsset.copy(
                defaultWeaponType = currentAsset.defaultWeaponType.trim(),
                mappings = currentAsset.mappings.map { entry ->
                    entry.copy(
                        weaponType = entry.weaponType.trim(),
                        gameplayTag = entry.gameplayTag.trim(),
                        items = entry.items.map(String::trim).distinct(),
                        itemTags = entry.itemTags.map(String::trim).distinct(),
                    )
                },
            ),
            migratedLegacySnapshot = migratedLegacySnapshot,
        )
    }

    /**
     * Writes the fields in a fixed order and stamps version 2 whatever asset.schemaVersion holds.
     * Values are written as given, with no validation or trimming.
     */
    fun encode(asset: WeaponTypeMappingAsset): String {
        val root = JsonObject().apply {
            addProperty("schemaVersion", 2)
            addProperty("defaultWeaponType", asset.defaultWeaponType)
            addProperty("migratedToTags", asset.migratedToTags)
            add(
                "mappings",
                JsonArray().apply {
                    asset.mappings.forEach { entry ->
                        add(
                            JsonObject().apply {
                                addProperty("weaponType", entry.weaponType)
                                addProperty("gameplayTag", entry.gameplayTag)
                                add("items", JsonArray().apply { entry.items.forEach(::add) })
                                add("itemTags", JsonArray().apply { entry.itemTags.forEach(::add) })
                                addProperty("priority", entry.priority)
                            },
                        )
                    }
                },
            )
        }
        return gson.toJson(root)
    }

    /**
     * Only JSON strings count, so 5 or true yields null instead of "5" or "true".
     */
    private fun string(obj: JsonObject, key: String): String? {
        val element = obj.get(key) ?: return null
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            element.asString
        } else {
            null
        }
    }

    /**
     * Only JSON numbers count, so "2" yields null.
     */
    private fun int(obj: JsonObject, key: String): Int? {
        val element = obj.get(key) ?: return null
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            element.asInt
        } else {
            null
        }
    }

    /**
     * Unlike string, this accepts any primitive, so numbers and booleans become text. Nested
     * arrays, objects and JSON null are dropped. A missing key gives an empty list. A non-array
     * value throws, which decodeDocument reports as a failure.
     */
    private fun strings(obj: JsonObject, key: String): List<String> =
        obj.getAsJsonArray(key)?.mapNotNull { element ->
            element.takeIf(JsonElement::isJsonPrimitive)?.asString
        }.orEmpty()
}
