package cn.velvatec.animation_graph.serialization

import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.definition.BlendProfileDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.ParameterDef
import cn.velvatec.animation_graph.definition.PortReference
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation

/** Writes a graph definition as the JSON [GraphDefinitionParser] reads. */
object SparkGraphAssetCodec {
    /** Format written by this codec. */
    const val FORMAT_VERSION = 5

    /**
     * The JSON of [definition], under [graphId] when given; [formatVersion] and [savedAtMillis]
     * are recorded in the document.
     */
    fun encode(
        definition: ParallelGraphDefinition,
        graphId: ResourceLocation? = null,
        formatVersion: Int = FORMAT_VERSION,
        savedAtMillis: Long = 0L
    ): JsonObject {
        val json = JsonObject()
        json.addProperty("format_version", formatVersion)
        json.addProperty("saved_at", savedAtMillis)
        json.addProperty("id", (graphId ?: definition.id).toString())
        json.addProperty("version", definition.version)
        definition.skeletonId?.let { json.addProperty("skeleton_id", it) }
        json.add("nodes", encodeList(definition.nodes, NodeDefinition.CODEC))
        json.add("connections", encodeList(definition.connections, ConnectionDefinition.CODEC))
        json.add("output_port", encode(PortReference.CODEC, definition.outputPort))
        val parameters = JsonObject()
        definition.parameters.forEach { (name, parameter) -> parameters.add(name, encode(ParameterDef.CODEC, parameter)) }
        json.add("parameters", parameters)
        val metadata = JsonObject()
        definition.metadata.forEach { (key, value) -> metadata.addProperty(key, value) }
        json.add("metadata", metadata)
        definition.debugName?.let { json.addProperty("debug_name", it) }
        json.add("parallelism", encode(GraphParallelismMode.CODEC, definition.parallelism))
        json.add("blend_profiles", encodeList(definition.blendProfiles, BlendProfileDefinition.CODEC))
        json.add("blend_spaces", encodeList(definition.blendSpaces, BlendSpaceDefinition.CODEC))
        definition.rigPassGraphId?.let { json.addProperty("rig_pass_graph_id", it.toString()) }
        json.addProperty("rig_pass_enabled", definition.rigPassEnabled)
        return json
    }

    private fun <A> encodeList(values: List<A>, codec: Codec<A>): JsonArray {
        val array = JsonArray()
        values.forEach { array.add(encode(codec, it)) }
        return array
    }

    private fun <A> encode(codec: Codec<A>, value: A): JsonElement =
        codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow { message -> IllegalStateException(message) }
}
