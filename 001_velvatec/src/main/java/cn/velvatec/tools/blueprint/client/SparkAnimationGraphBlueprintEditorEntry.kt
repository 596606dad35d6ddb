/*
 * Immutable bundle of entity id, blueprint name, config JSON, graph role and optional graph and
 * return details.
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
)
