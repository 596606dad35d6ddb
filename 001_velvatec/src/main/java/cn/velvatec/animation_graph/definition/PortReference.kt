/*
 * Names one node port, as the graph's output port does, and encodes it under the keys "node" and
 * "port".
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** A port of one node, named by node id and port name. */
data class PortReference(
    val nodeId: String,
    val portName: String
) {
    /**
     * Joins node id and port name with a dot, e.g. "blend.out".
     */
    override fun toString(): String = "$nodeId.$portName"

    companion object {
        val CODEC: Codec<PortReference> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("node").forGetter(PortReference::nodeId),
                Codec.STRING.fieldOf("port").forGetter(PortReference::portName)
            ).apply(instance, ::PortReference)
        }
    }
}
