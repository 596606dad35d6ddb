package cn.velvatec.animation_graph.serialization

import cn.velvatec.animation_graph.catalog.classifyNodeType
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * The authoring form of an animation graph, as the blueprint editor stores it, and its decoding
 * into a graph definition. An authoring blueprint holds an `execution` array of nodes (`id`,
 * `type` = the node's implementation id, `inputs` by port: `{"type": "value", "value": ...}` for
 * a value typed in, `{"type": "link", "nodeId": ..., "socket": ...}` for a connection) and a `ui`
 * object with the editor's `nodes` (`id`, `defId`, `inputValues`) and `connections`. The `sparkcore:graph_settings`
 * node carries the graph's own settings (`graph_id`, `skeleton_id`); the final pose node (or the
 * rig pass output node) is the graph's result.
 */
object ForMcAnimationGraphAuthoringCodec {
    /**
     * These type ids appear in stored blueprints, so renaming any of them stops existing files
     * from decoding.
     */
    private const val SETTINGS_TYPE = "sparkcore:graph_settings"
    private const val FINAL_POSE_TYPE = "sparkcore:final_pose"
    private const val RIGPASS_OUTPUT_TYPE = "sparkcore:rigpass_output"
    private const val CLIP_TYPE = "sparkcore:clip"
    private val OUTPUT_TYPES = listOf(FINAL_POSE_TYPE, RIGPASS_OUTPUT_TYPE)

    fun isAuthoringBlueprint(root: JsonObject): Boolean {
        // It needs an execution array plus either a ui object or a settings node in the array. An
        // execution array alone is not enough.
        val execution = root.get("execution")?.takeIf { it.isJsonArray }?.asJsonArray ?: return false
        return root.get("ui")?.isJsonObject == true ||
            execution.any { it.isJsonObject && it.asJsonObject.get("type")?.asStringOrNull() == SETTINGS_TYPE }
    }

    /** A copy of [root] with its execution nodes in id order, so equal graphs compare equal. */
    fun canonicalizedAuthoringRoot(root: JsonObject): JsonObject {
        val copy = root.deepCopy()
        val execution = copy.get("execution")?.takeIf { it.isJsonArray }?.asJsonArray ?: return copy
        val sorted = JsonArray()
        // Nodes without a string id sort as if their id were empty, ahead of the rest. sortedBy is
        // stable, so their relative order is kept.
        execution.sortedBy { (it as? JsonObject)?.get("id")?.asStringOrNull().orEmpty() }.forEach(sorted::add)
        copy.add("execution", sorted)
        return copy
    }

    /** A new animation graph: its settings node and a clip with no animation yet feeding a final pose node. */
    fun createTemplate(graphId: ResourceLocation, modelPath: ResourceLocation? = null, metadata: JsonObject? = null): JsonObject =
        template(graphId, modelPath, metadata, FINAL_POSE_TYPE)

    /** A new rig pass graph: its settings node and a rig pass output node. */
    fun createRigPassTemplate(graphId: ResourceLocation, modelPath: ResourceLocation? = null, metadata: JsonObject? = null): JsonObject =
        template(graphId, modelPath, metadata, RIGPASS_OUTPUT_TYPE)

    /**
     * The graph definition [blueprint] describes, under [graphId] (else the settings' graph_id),
     * with the parameters, metadata, blend profiles, blend spaces and rig pass settings of the
     * sidecar [config].
     */
    fun decode(graphId: ResourceLocation?, blueprint: JsonObject, config: JsonObject? = null): ParallelGraphDefinition {
        // Parsing and decoding call each other. The graph built below has no execution array, so
        // the final parse never comes back here.
        if (!isAuthoringBlueprint(blueprint)) return GraphDefinitionParser.parse(graphId, blueprint)
        val execution = blueprint.getAsJsonArray("execution").mapNotNull { it as? JsonObject }
        val settings = settingsValues(blueprint, execution)
        val nodes = JsonArray()
        val connections = JsonArray()
        var output: JsonObject? = null
        for (node in execution) {
            // Nodes without a string id or type are dropped. Links that name them stay and are
            // reported by the validator.
            val id = node.get("id")?.asStringOrNull() ?: continue
            val type = node.get("type")?.asStringOrNull() ?: continue
            if (type == SETTINGS_TYPE) continue
            val params = JsonObject()
            // Precedence for a parameter: a typed-in execution value overrides default_params, and
            // a ui inputValue only fills a port that neither set.
            node.get("default_params")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) -> params.add(k, v.deepCopy()) }
            node.get("inputs")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (port, raw) ->
                val input = raw as? JsonObject ?: return@forEach
                when (input.get("type")?.asStringOrNull()) {
                    "value" -> input.get("value")?.let { params.add(port, it.deepCopy()) }
                    "link" -> {
                        val source = input.get("nodeId")?.asStringOrNull() ?: return@forEach
                        connections.add(JsonObject().apply {
                            addProperty("source_node", source)
                            // A link without a socket is read from the source's "out" port.
                            addProperty("source_port", input.get("socket")?.asStringOrNull() ?: "out")
                            addProperty("target_node", id)
                            addProperty("target_port", port)
                        })
                    }
                }
            }
            uiInputValues(blueprint, id)?.entrySet()?.forEach { (port, value) -> if (!params.has(port)) params.add(port, value.deepCopy()) }
            nodes.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("type", nodeType(type))
                addProperty("implId", type)
                add("default_params", params)
            })
            // The first final pose or rig pass output node in execution order becomes the output,
            // always through its "pose" port. Later ones stay as ordinary nodes.
            if (type in OUTPUT_TYPES && output == null) {
                output = JsonObject().apply {
                    addProperty("node", id)
                    addProperty("port", "pose")
                }
            }
        }
        val graph = JsonObject()
        // A graphId passed in wins over the settings' graph_id. With neither, the parser rejects
        // the graph for having no id.
        val resolvedId = graphId?.toString() ?: settings.get("graph_id")?.asStringOrNull()
        resolvedId?.let { graph.addProperty("id", it) }
        // A blank skeleton id counts as none.
        settings.get("skeleton_id")?.asStringOrNull()?.takeIf { it.isNotBlank() }?.let { graph.addProperty("skeleton_id", it) }
        graph.add("nodes", nodes)
        graph.add("connections", connections)
        output?.let { graph.add("output_port", it) }
        val sidecar = SparkAnimationGraphSidecarConfig.normalize(config ?: JsonObject())
        // Only these sidecar keys are copied. Anything else in the sidecar is ignored here.
        listOf("parameters", "metadata", "blend_profiles", "blend_spaces", "rig_pass_enabled", "rig_pass_graph_id")
            .forEach { key -> sidecar.get(key)?.let { graph.add(key, it.deepCopy()) } }
        sidecar.get("display_name")?.asStringOrNull()?.let { graph.addProperty("debug_name", it) }
        return GraphDefinitionParser.parse(graphId, graph)
    }

    private fun template(graphId: ResourceLocation, modelPath: ResourceLocation?, metadata: JsonObject?, outputType: String): JsonObject {
        val clip = outputType == FINAL_POSE_TYPE
        val settingsInputs = JsonObject().apply {
            add("graph_id", valueInput(graphId.toString()))
            modelPath?.let { add("skeleton_id", valueInput(it.toString())) }
            // Metadata is an object, so it cannot go through valueInput, which writes only
            // strings.
            metadata?.let { add("metadata", JsonObject().apply { addProperty("type", "value"); add("value", it.deepCopy()) }) }
        }
        val execution = JsonArray().apply {
            add(JsonObject().apply {
                // The execution ids match the ui node ids, because decode looks up a node's
                // inputValues by its execution id.
                addProperty("id", "graph_settings")
                addProperty("type", SETTINGS_TYPE)
                add("inputs", settingsInputs)
            })
            if (clip) add(JsonObject().apply {
                addProperty("id", "clip")
                addProperty("type", CLIP_TYPE)
                add("inputs", JsonObject().apply { add("animationName", valueInput("")) })
            })
            add(JsonObject().apply {
                addProperty("id", "output")
                addProperty("type", outputType)
                add("inputs", JsonObject().apply {
                    if (clip) add("inputPose", JsonObject().apply { addProperty("type", "link"); addProperty("nodeId", "clip"); addProperty("socket", "output") })
                })
            })
        }
        val ui = JsonObject().apply {
            add("nodes", JsonArray().apply {
                if (clip) add(JsonObject().apply { addProperty("id", "clip"); addProperty("defId", CLIP_TYPE); add("inputValues", JsonObject().apply { addProperty("animationName", "") }) })
                add(JsonObject().apply { addProperty("id", "graph_settings"); addProperty("defId", SETTINGS_TYPE); add("inputValues", JsonObject()) })
                add(JsonObject().apply { addProperty("id", "output"); addProperty("defId", outputType); add("inputValues", JsonObject()) })
            })
            // decode reads links only from execution inputs; it never reads these ui connections.
            if (clip) add("connections", JsonArray().apply {
                add(JsonObject().apply { addProperty("fromNode", "clip"); addProperty("fromSocket", "output"); addProperty("toNode", "output"); addProperty("toSocket", "inputPose") })
            })
        }
        return JsonObject().apply {
            add("execution", execution)
            add("ui", ui)
        }
    }

    private fun valueInput(value: String): JsonObject = JsonObject().apply {
        addProperty("type", "value")
        addProperty("value", value)
    }

    /** The settings node's values: the editor's typed-in values, then its execution value inputs. */
    private fun settingsValues(root: JsonObject, execution: List<JsonObject>): JsonObject {
        val values = JsonObject()
        val settings = execution.firstOrNull { it.get("type")?.asStringOrNull() == SETTINGS_TYPE } ?: return values
        // For settings the ui values win, and execution value inputs only fill keys the ui lacks.
        // This is the opposite of the order used for node parameters.
        settings.get("id")?.asStringOrNull()?.let { uiInputValues(root, it) }?.entrySet()?.forEach { (k, v) -> values.add(k, v.deepCopy()) }
        settings.get("inputs")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (key, raw) ->
            val input = raw as? JsonObject ?: return@forEach
            if (!values.has(key) && input.get("type")?.asStringOrNull() == "value") input.get("value")?.let { values.add(key, it.deepCopy()) }
        }
        return values
    }

    private fun uiInputValues(root: JsonObject, nodeId: String): JsonObject? =
        root.get("ui")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("nodes")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.get("id")?.asStringOrNull() == nodeId }
            ?.get("inputValues")?.takeIf { it.isJsonObject }?.asJsonObject

    /** The graph node kind of an implementation id (the catalog's kinds folded into the graph's). */
    private fun nodeType(implId: String): String = when (val kind = classifyNodeType(implId)) {
        "source", "blend", "output", "subgraph" -> kind
        else -> "modifier"
    }

    /**
     * Objects, arrays and JSON null give null instead of throwing.
     */
    private fun JsonElement.asStringOrNull(): String? = if (isJsonPrimitive) asString else null
}
