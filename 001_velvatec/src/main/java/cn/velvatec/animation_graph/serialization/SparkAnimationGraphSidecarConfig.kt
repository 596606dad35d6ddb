package cn.velvatec.animation_graph.serialization

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The sidecar config stored beside an animation graph blueprint: `parameters` and `metadata`
 * (objects), `blend_profiles` and `blend_spaces` (arrays), `rig_pass_enabled`,
 * `rig_pass_graph_id`, `rig_pass_budget` and `display_name`. A unified config carries
 * [UNIFIED_KEY] and replaces an older config outright instead of being merged with it.
 */
object SparkAnimationGraphSidecarConfig {
    /**
     * isUnified accepts only a JSON boolean true here; the string "true" or the number 1 reads as
     * not unified.
     */
    const val UNIFIED_KEY = "unified"

    private val OBJECT_KEYS = listOf("parameters", "metadata")
    private val ARRAY_KEYS = listOf("blend_profiles", "blend_spaces")

    /** An empty config whose metadata is a copy of [metadata]. */
    fun empty(metadata: JsonObject? = null): JsonObject {
        // Normalizing an empty object yields the two empty objects and two empty arrays, so
        // callers can read any section without null checks.
        val config = normalize(JsonObject())
        // The given metadata replaces the empty object; it is deep-copied so later edits by the
        // caller do not reach this config.
        metadata?.let { config.add("metadata", it.deepCopy()) }
        return config
    }

    /** A copy of [config] in which the object and array sections are present and well typed. */
    fun normalize(config: JsonObject): JsonObject {
        // Work on a deep copy so the caller's object is never changed.
        val copy = config.deepCopy()
        OBJECT_KEYS.forEach { key ->
            val value = copy.get(key)
            // A section of the wrong type, such as a string under parameters, is dropped and
            // replaced by an empty one.
            if (value == null || !value.isJsonObject) copy.add(key, JsonObject())
        }
        ARRAY_KEYS.forEach { key ->
            val value = copy.get(key)
            if (value == null || !value.isJsonArray) copy.add(key, JsonArray())
        }
        return copy
    }

    fun isUnified(config: JsonObject): Boolean {
        val value = config.get(UNIFIED_KEY)
        return value != null && value.isJsonPrimitive && value.asJsonPrimitive.isBoolean && value.asBoolean
    }

    /** A normalized copy of [config] marked unified, with the [metadataDefaults] it lacks added to its metadata. */
    fun markUnified(config: JsonObject, metadataDefaults: JsonObject? = null): JsonObject {
        val result = normalize(config)
        // Keys the metadata already holds win over the defaults.
        metadataDefaults?.let { addMissing(result.getAsJsonObject("metadata"), it) }
        result.addProperty(UNIFIED_KEY, true)
        return result
    }

    /**
     * A normalized copy of [config] with the top-level keys of [fallback] it lacks (or holds
     * empty) and the [metadataDefaults] its metadata lacks.
     */
    fun mergeMissing(config: JsonObject, fallback: JsonObject?, metadataDefaults: JsonObject? = null): JsonObject {
        val result = normalize(config)
        fallback?.let { previous ->
            normalize(previous).entrySet().forEach { (key, value) ->
                val current = result.get(key)
                when {
                    // Metadata is merged key by key, with the config's keys winning; it is never
                    // replaced whole.
                    key == "metadata" -> addMissing(result.getAsJsonObject("metadata"), value.asJsonObject)
                    // Any key the config lacks is copied, [UNIFIED_KEY] included, so a unified
                    // fallback makes the result unified.
                    current == null || current.isJsonNull -> result.add(key, value.deepCopy())
                    current.isJsonObject && current.asJsonObject.size() == 0 && value.isJsonObject -> result.add(key, value.deepCopy())
                    // An empty section is filled from the fallback: blend_spaces [] with fallback
                    // [a] gives [a]. Non-empty sections and present primitives are kept.
                    current.isJsonArray && current.asJsonArray.isEmpty && value.isJsonArray -> result.add(key, value.deepCopy())
                }
            }
        }
        // Defaults go in after the fallback's metadata, so fallback values win over defaults.
        metadataDefaults?.let { addMissing(result.getAsJsonObject("metadata"), it) }
        return result
    }

    /**
     * has() is true for a key holding JSON null, so such a key is kept, not defaulted.
     */
    private fun addMissing(target: JsonObject, defaults: JsonObject) {
        defaults.entrySet().forEach { (key, value) ->
            if (!target.has(key)) target.add(key, value.deepCopy())
        }
    }
}
