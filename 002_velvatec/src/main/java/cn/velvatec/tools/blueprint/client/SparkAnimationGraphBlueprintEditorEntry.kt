/*
 * Holds the values for opening one animation graph blueprint in an editor; only the first four
 * fields must be given.
 */
package cn.velvatec.tools.blueprint.client

import com.google.gson.JsonObject

data class SparkAnimationGraphBlueprintEditorEntry(
    val entityId: Int,
    val blueprintName: String,
    val config: JsonObject,
    val graphRole: String,
    val graphId: String? = null,
    val returnBlueprintName: String? = null,
    val packId: String = "default",
    val authoringBlueprintJson: String = ""
)
