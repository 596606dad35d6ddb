package cn.velvatec.tools.blueprint.client.mgmc

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * The parameter name list of the damaged animation player node: a JSON array of names, edited as
 * one text row per name. It is read the way the node reads it at run time.
 */
object DamagedAnimationParameterListPayloads {
    /** The names the node falls back to when the port holds no value. */
    private val DEFAULT_NAMES = listOf("damaged_type", "damaged_strength")

    /** The stored names as editable rows: an array by its entries, a text by its commas. */
    fun valuesFrom(element: JsonElement?): MutableList<String> = when {
        // A missing value gives the default names, not an empty list.
        element == null || element.isJsonNull -> DEFAULT_NAMES.toMutableList()
        element.isJsonArray -> element.asJsonArray.map { if (it.isJsonPrimitive) it.asString else it.toString() }.toMutableList()
        // Commas split without trimming; build trims later. An empty text gives one empty row.
        element.isJsonPrimitive -> element.asString.split(',').toMutableList()
        else -> mutableListOf()
    }

    /** The rows as the stored array; blank rows are dropped and repeated names kept once. */
    fun build(rows: List<String>): JsonArray = JsonArray().apply {
        // Trimmed before distinct, so " a" and "a" are kept once, at the first one's place.
        rows.map(String::trim).filter(String::isNotEmpty).distinct().forEach(::add)
    }
}
