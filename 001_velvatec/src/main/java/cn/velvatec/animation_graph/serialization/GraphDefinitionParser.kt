/*
 * parse first requires a JSON object, then sends authoring blueprints to the authoring codec.
 * Otherwise it unwraps an optional "graph" object, resolves the id, and builds the definition
 * field by field. Mojang codecs decode lists and nested records through decode, which turns codec
 * errors into GraphLoadException messages prefixed with their location. Any other exception raised
 * while building is wrapped with the graph id. Missing optional fields fall back to empty lists or
 * maps, version 1, AUTO parallelism, and rig pass off.
 */
package cn.velvatec.animation_graph.serialization

import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.definition.BlendProfileDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.ParameterDef
import cn.velvatec.animation_graph.definition.PortReference
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation

/**
 * Reads a graph definition from the JSON [SparkGraphAssetCodec] writes, or from an MGMC authoring
 * blueprint through [ForMcAnimationGraphAuthoringCodec]. A document that wraps the graph under
 * "graph" is unwrapped first.
 */
object GraphDefinitionParser {

    /**
     * Parses [json] as a graph; [graphId], when given, wins over the id in the document.
     * Throws [GraphLoadException] when the document is not a graph.
     */
    fun parse(graphId: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        val root = json.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw GraphLoadException("graph document must be a JSON object")
        // The codec converts the blueprint into a plain graph object with no "execution" array and
        // calls parse again, so the second call takes the plain path below.
        if (ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(root)) return ForMcAnimationGraphAuthoringCodec.decode(graphId, root)
        // The "graph" key is used only when it holds an object; otherwise the document itself is
        // the graph.
        val graph = root.get("graph")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        // The caller's id wins. A present but unparsable id fails with its own message, and no id
        // at all is an error.
        val id = graphId
            ?: graph.string("id")?.let { raw ->
                try {
                    ResourceLocation.parse(raw)
                } catch (e: Exception) {
                    throw GraphLoadException("invalid graph id '$raw'", e)
                }
            }
            ?: throw GraphLoadException("graph document has no id")
        try {
            // A non-numeric version or a non-boolean rig_pass_enabled makes the primitive
            // accessors throw, which is wrapped below. skeleton_id uses tryParse, so an invalid
            // value becomes null, while an invalid rig_pass_graph_id fails the load. Non-primitive
            // metadata values are dropped.
            return ParallelGraphDefinition(
                id = id,
                version = graph.get("version")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1,
                skeletonId = graph.string("skeleton_id")?.let(ResourceLocation::tryParse),
                nodes = decodeList(graph, "nodes", NodeDefinition.CODEC),
                connections = decodeList(graph, "connections", ConnectionDefinition.CODEC),
                outputPort = graph.get("output_port")
                    ?.let { decode(PortReference.CODEC, it, "output_port") }
                    ?: throw GraphLoadException("graph $id has no output_port"),
                parameters = graph.get("parameters")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.entrySet()
                    ?.associate { (name, value) -> name to decode(ParameterDef.CODEC, value, "parameters.$name") }
                    .orEmpty(),
                metadata = graph.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.entrySet()
                    ?.filter { it.value.isJsonPrimitive }
                    ?.associate { it.key to it.value.asString }
                    .orEmpty(),
                debugName = graph.string("debug_name"),
                parallelism = graph.get("parallelism")
                    ?.let { decode(GraphParallelismMode.CODEC, it, "parallelism") }
                    ?: GraphParallelismMode.AUTO,
                blendProfiles = decodeList(graph, "blend_profiles", BlendProfileDefinition.CODEC),
                blendSpaces = decodeList(graph, "blend_spaces", BlendSpaceDefinition.CODEC),
                rigPassGraphId = graph.string("rig_pass_graph_id")?.takeIf { it.isNotBlank() }?.let(ResourceLocation::parse),
                rigPassEnabled = graph.get("rig_pass_enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            )
        } catch (e: GraphLoadException) {
            // Rethrown as-is so located messages from decode are not wrapped a second time.
            throw e
        } catch (e: Exception) {
            throw GraphLoadException("graph $id: ${e.message}", e)
        }
    }

    /**
     * Non-primitive values count as absent; numbers and booleans are read as their string form.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun <A> decodeList(graph: JsonObject, key: String, codec: Codec<A>): List<A> {
        // A missing key, or one holding something other than an array, yields an empty list rather
        // than an error.
        val array = graph.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return array.mapIndexed { index, element -> decode(codec, element, "$key[$index]") }
    }

    /**
     * The location names the failing element, for example "nodes[2]: ..." or "parameters.speed:
     * ...".
     */
    private fun <A> decode(codec: Codec<A>, element: JsonElement, where: String): A =
        codec.parse(JsonOps.INSTANCE, element).getOrThrow { message -> GraphLoadException("$where: $message") }
}
