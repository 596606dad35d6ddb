package cn.velvatec.tools.blueprint.client

import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import com.google.gson.JsonObject

/**
 * Groups animation graph parameters for the editors' suggestion lists: the group path of a
 * parameter name, the rank of a group, and the texts shown for groups and parameters.
 *
 * A dotted name (`spark.locomotion.turn`) is grouped by its leading segments (`spark/locomotion`);
 * an undotted standard parameter falls in [STANDARD_GROUP], any other name in [GRAPH_GROUP].
 */
object AnimationGraphParameterCatalog {
    const val STANDARD_GROUP = "standard"
    const val GRAPH_GROUP = "graph"

    /** Root groups in the order lists show them; any other root comes after these. */
    private val ROOT_ORDER = listOf(STANDARD_GROUP, "spark", GRAPH_GROUP)

    private val ROOT_NAMES = mapOf(
        STANDARD_GROUP to "标准参数",
        "spark" to "Spark",
        GRAPH_GROUP to "动画图参数",
    )

    private val standardByName: Map<String, AnimationGraphInputParameters.StandardParameter> by lazy {
        AnimationGraphInputParameters.STANDARD_PARAMETERS.associateBy { it.name }
    }

    fun categoryPath(name: String): String {
        // A leading "$" is dropped, so "$speed" and "speed" fall in the same group.
        val trimmed = name.trim().removePrefix("\$")
        // "spark.locomotion.turn" gives "spark/locomotion". ".turn" leaves nothing before the last
        // dot and falls in GRAPH_GROUP.
        return when {
            '.' in trimmed -> trimmed.substringBeforeLast('.').split('.').filter { it.isNotBlank() }.joinToString("/")
                .ifBlank { GRAPH_GROUP }
            trimmed in standardByName -> STANDARD_GROUP
            else -> GRAPH_GROUP
        }
    }

    fun groupOrder(group: String): Int {
        val root = group.substringBefore('/').trim()
        val index = ROOT_ORDER.indexOf(root)
        // Every unlisted root shares rank 3, so their order among themselves is left to the
        // caller.
        return if (index >= 0) index else ROOT_ORDER.size
    }

    /**
     * Only the root segment is translated: "spark/locomotion" becomes "Spark / locomotion".
     */
    fun localizedGroupPath(group: String): String =
        group.split('/').filter { it.isNotBlank() }.mapIndexed { index, segment ->
            if (index == 0) ROOT_NAMES[segment] ?: segment else segment
        }.joinToString(" / ")

    /** The parameter's own description, else the standard one of the same name, else empty. */
    fun localizedDescription(key: String, definition: JsonObject?): String {
        // Any JSON primitive is read as text; an object or array description counts as none.
        val own = definition?.get("description")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (own.isNotEmpty()) return own
        return standardByName[key.trim().removePrefix("\$")]?.let { localizedStandardDescription(it) }.orEmpty()
    }

    fun localizedStandardDescription(parameter: AnimationGraphInputParameters.StandardParameter): String =
        listOf(parameter.displayName, parameter.description).filter { it.isNotBlank() }.joinToString(" - ")
}
