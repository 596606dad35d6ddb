/*
 * Describes one graph node by its id, type, implementation id, ports, default parameters and LOD
 * threshold, plus a codec that maps it to and from serialized data. Optional fields fall back to
 * the same defaults as the constructor.
 */
package cn.velvatec.animation_graph.definition

import cn.velvatec.animation_graph.GraphNodeType
import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic
import com.mojang.serialization.codecs.RecordCodecBuilder

data class NodeDefinition(
    val id: String,
    val type: GraphNodeType,
    val implId: String,
    val inputPorts: List<PortDefinition> = emptyList(),
    val outputPorts: List<PortDefinition> = emptyList(),
    val defaultParams: Map<String, Dynamic<*>> = emptyMap(),
    val lodThreshold: Int = -1
) {
    companion object {
        val CODEC: Codec<NodeDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter(NodeDefinition::id),
                GraphNodeType.CODEC.fieldOf("type").forGetter(NodeDefinition::type),
                Codec.STRING.fieldOf("implId").forGetter(NodeDefinition::implId),
                PortDefinition.CODEC.listOf().optionalFieldOf("input_ports", emptyList()).forGetter(NodeDefinition::inputPorts),
                PortDefinition.CODEC.listOf().optionalFieldOf("output_ports", emptyList()).forGetter(NodeDefinition::outputPorts),
                Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH)
                    .optionalFieldOf("default_params", emptyMap())
                    .forGetter(NodeDefinition::defaultParams),
                Codec.INT.optionalFieldOf("lod_threshold", -1).forGetter(NodeDefinition::lodThreshold)
            ).apply(instance) { id, type, implId, inputPorts, outputPorts, defaultParams, lodThreshold ->
                NodeDefinition(id, type, implId, inputPorts, outputPorts, defaultParams, lodThreshold)
            }
        }
    }
}
