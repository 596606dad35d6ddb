/*
 * Exposes a step-down slice's mesh envelope map to the graph.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class StepDownTemplateMeshEnvelopeNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
        // Without a slice, or when the envelope is null, the node reports an inactive buffer with
        // a zero y offset.
        val envelope = slice?.meshEnvelope ?: mapOf(
            "buffer_active" to false,
            "offset_y" to 0.0
        )
        return NodeOutput.fromAny(envelope)
    }
}
