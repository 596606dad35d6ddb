/*
 * Holds one blueprint's name, kind string and string metadata map.
 */
package cn.velvatec.tools.blueprint.client

data class MgmcBlueprintEditorEntry(
    val blueprintName: String,
    val kind: String,
    val metadata: Map<String, String> = emptyMap()
)
