package cn.velvatec.animation_graph.definition

import cn.velvatec.animation_graph.GraphDataType
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** One input or output port of a node: its name, the data it carries and whether it must be connected. */
data class PortDefinition(
    val name: String,
    val dataType: GraphDataType = GraphDataType.ANY,
    val required: Boolean = false,
    /** Text the editor shows for the port; empty shows the name. */
    val label: String = ""
) {
    companion object {
        /**
         * The codec has no label field: decoded ports get an empty label, and encoding drops it.
         * type defaults to ANY and required to false.
         */
        val CODEC: Codec<PortDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("name").forGetter(PortDefinition::name),
                GraphDataType.CODEC.optionalFieldOf("type", GraphDataType.ANY).forGetter(PortDefinition::dataType),
                Codec.BOOL.optionalFieldOf("required", false).forGetter(PortDefinition::required)
            ).apply(instance) { name, dataType, required -> PortDefinition(name, dataType, required) }
        }

        /**
         * None of these helpers mark the port as required.
         */
        fun poseInput(name: String, label: String = ""): PortDefinition =
            PortDefinition(name, GraphDataType.POSE, false, label)

        /**
         * Typed ANY rather than POSE, unlike poseInput.
         */
        fun headLookInput(name: String, label: String = ""): PortDefinition =
            PortDefinition(name, GraphDataType.ANY, false, label)

        fun poseOutput(name: String, label: String = ""): PortDefinition =
            PortDefinition(name, GraphDataType.POSE, false, label)

        fun anyOutput(name: String, label: String = ""): PortDefinition =
            PortDefinition(name, GraphDataType.ANY, false, label)
    }
}
