/*
 * Describes one authoring field and decides its visibility from other fields' current values.
 */
package cn.velvatec.tools.common.authoring

data class AuthoringFieldSchema(
    val name: String,
    val type: AuthoringFieldType,
    val defaultValue: Any? = null,
    val options: List<String> = emptyList(),
    val editorPlacement: AuthoringFieldEditorPlacement = AuthoringFieldEditorPlacement.STANDARD,
    val visibleWhen: Map<String, Set<String>> = emptyMap()
) {
    fun isVisible(values: Map<String, Any?>): Boolean {
        // Every condition must match without regard to case, so an empty map is always visible; a
        // missing or null value matches only an empty expected entry.
        return visibleWhen.all { (fieldName, expectedValues) ->
            val actual = values[fieldName]?.toString().orEmpty()
            expectedValues.any { it.equals(actual, ignoreCase = true) }
        }
    }
}
