package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

open class ClipNode : NodeInstance() {

    companion object {
        /**
         * The single required input is marked as the clip selector, so the clip this node plays is
         * chosen through the "clip" port.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(
                name = "clip",
                type = PortType.CLIP,
                required = true,
                isClipSelector = true
            )
        )

        /**
         * The single output port carries a pose, so this node turns the selected clip into a pose
         * for downstream nodes.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(
                name = "output",
                type = PortType.POSE,
                required = true
            )
        )

        val METADATA: Map<String, Any> = mapOf(
            "displayName" to "片段",
            "category" to "动画",
            "icon" to "movie",
            "color" to "#ac742d"
        )

    }

    // Formats one combo attack weight as "index=weight".
    private fun comboWeightsSummary(context: GraphContext, index: Int): String {
        // The key is built from the index, so index 2 reads "spark.combo.attack2_weight".
        val weError = diagnosticFloat(context, "spark.combo.attack${index}_weight")
        return "$index=${formatTraceFloat(weError)}"
    }

}
