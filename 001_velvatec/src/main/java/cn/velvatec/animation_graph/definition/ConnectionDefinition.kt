/*
 * Holds one graph edge and its codec, which reads and writes the four endpoint strings under
 * snake_case keys; every key is required, so decoding fails when any one is missing.
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** An edge of the graph: the output port of one node feeds the input port of another. */
data class ConnectionDefinition(
    val sourceNode: String,
    val sourcePort: String,
    val targetNode: String,
    val targetPort: String
) {
    companion object {
        /**
         * The codec takes node ids and port names as given and does not check that such nodes or
         * ports exist.
         */
        val CODEC: Codec<ConnectionDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("source_node").forGetter(ConnectionDefinition::sourceNode),
                Codec.STRING.fieldOf("source_port").forGetter(ConnectionDefinition::sourcePort),
                Codec.STRING.fieldOf("target_node").forGetter(ConnectionDefinition::targetNode),
                Codec.STRING.fieldOf("target_port").forGetter(ConnectionDefinition::targetPort)
            ).apply(instance, ::ConnectionDefinition)
        }
    }
}
