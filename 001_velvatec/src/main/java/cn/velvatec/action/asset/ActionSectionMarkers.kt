/*
 * Recognizes section markers by type id and reads their next-section name and end-of-action flag
 * from marker parameters. Each lookup tries a nested typedFields object first and falls back to
 * the top-level parameters.
 */
package cn.velvatec.action.asset

import com.google.gson.JsonObject

object ActionSectionMarkers {
    const val TYPE_ID: String = "dbe:section"
    const val NEXT_SECTION_FIELD: String = "nextSection"
    const val END_ACTION_FIELD: String = "endAction"

    private const val TYPED_FIELDS_FIELD: String = "typedFields"

    fun isSection(marker: ActionMarker): Boolean = marker.typeId == TYPE_ID

    fun normalizeName(name: String): String = name.trim().lowercase()

    /**
     * A typed string value wins even if it is blank after trimming; non-string values fall
     * through, and a missing value gives an empty name.
     */
    fun nextSectionName(marker: ActionMarker): String {
        val typedFields = marker.parameters.get(TYPED_FIELDS_FIELD)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        return stringField(typedFields, NEXT_SECTION_FIELD)
            ?: stringField(marker.parameters, NEXT_SECTION_FIELD)
            ?: ""
    }

    /**
     * Uses the same lookup order as nextSectionName; only JSON booleans count, so the string
     * "true" is skipped and the default is false.
     */
    fun endsAction(marker: ActionMarker): Boolean {
        val typedFields = marker.parameters.get(TYPED_FIELDS_FIELD)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        return booleanField(typedFields, END_ACTION_FIELD)
            ?: booleanField(marker.parameters, END_ACTION_FIELD)
            ?: false
    }

    private fun stringField(parameters: JsonObject?, name: String): String? =
        parameters
            ?.get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()

    private fun booleanField(parameters: JsonObject?, name: String): Boolean? =
        parameters
            ?.get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
}
