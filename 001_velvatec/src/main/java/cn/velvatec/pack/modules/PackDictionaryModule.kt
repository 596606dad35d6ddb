/*
 * Loads named string dictionaries from pack files into the static entries of `DictionaryRegistry`.
 * `onStart` clears those entries. `read` accepts only files named `spark_dictionary.json` and
 * passes their text through `parseBundle` and `parseEntries` to build a map from dictionary name
 * to a list of strings. Each non-empty list is registered, and a label built from the file's
 * location is used for logging. Malformed JSON is logged and skipped rather than thrown, so one
 * bad file does not stop the remaining reads.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.variable.dictionary.DictionaryRegistry
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.slf4j.Logger
import java.nio.charset.StandardCharsets

/**
 * 字典模块。
 *
 * 目录约定：`dictionary/spark_dictionary.json`
 * 文件格式：
 * - `{"dictionaries": { "<字典名>": [...] }}`
 * - 也兼容直接使用字典名为根键。
 */
internal class PackDictionaryModule : PackModule {

    override val id: String = "dictionary"
    private val logger: Logger = DbeCore.logger("字典模块")

    /**
     * Resets the registry's static entries; the `read` calls below only add to them.
     */
    override fun onStart(isClientSide: Boolean) {
        DictionaryRegistry.clearStaticEntries()
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean
    ) {
        if (fileName != "spark_dictionary.json") return

        val json = String(content, StandardCharsets.UTF_8)
        // This label is used only for logging: pack id `p` with path segments `["sub"]` gives
        // `p/dictionary/sub/spark_dictionary.json`.
        val source = "${pack.meta.id}/${id}/${(pathSegments + fileName).joinToString("/")}"
        val bundles = parseBundle(json, source)
        if (bundles.isEmpty()) return

        bundles.forEach { (dictionaryId, values) ->
            if (values.isNotEmpty()) {
                DictionaryRegistry.registerStaticEntries(dictionaryId, values)
                logger.debug("字典合并: {} +{} ({})", dictionaryId, values.size, source)
            }
        }
    }

    /**
     * Invalid JSON is logged and yields an empty map. A root that is not an object, or a
     * dictionaries node that is not an object, yields an empty map without a log entry.
     */
    private fun parseBundle(content: String, source: String): Map<String, List<String>> {
        val root: JsonElement = try {
            JsonParser.parseString(content)
        } catch (e: Exception) {
            logger.warn("字典文件解析失败({}): {}", source, e.message)
            return emptyMap()
        }

        if (!root.isJsonObject) return emptyMap()

        // Without a `dictionaries` key, the root itself is read as the name map, so `{"colors":
        // ["red"]}` yields `colors -> [red]`. If the key is present but is not an object, the
        // check on the next line returns an empty map and the root is not used.
        val dictNode = root.asJsonObject.get("dictionaries") ?: root
        if (!dictNode.isJsonObject) return emptyMap()

        val dicts = dictNode.asJsonObject
        return buildMap {
            for ((dictionaryId, value) in dicts.entrySet()) {
                val entries = parseEntries(value)
                if (entries.isNotEmpty()) {
                    put(dictionaryId, entries)
                }
            }
        }
    }

    /**
     * Takes either a plain array or an object whose array is found under the first present key,
     * checked in the order `values`, `tags`, `targets`. If `values` exists, `tags` is ignored. For
     * example, `{"tags": ["a", 1, "b"]}` gives `[a, b]`.
     */
    private fun parseEntries(value: JsonElement): List<String> {
        return when {
            value.isJsonArray -> value.asJsonArray.mapNotNull { asStringOrNull(it) }
            value.isJsonObject -> {
                val obj = value.asJsonObject
                val arr = obj.getAsJsonArray("values")
                    ?: obj.getAsJsonArray("tags")
                    ?: obj.getAsJsonArray("targets")
                if (arr != null) arr.mapNotNull { asStringOrNull(it) } else emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Numbers, booleans, nulls, arrays and objects are dropped here, not converted to text.
     */
    private fun asStringOrNull(element: JsonElement): String? {
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
    }
}
