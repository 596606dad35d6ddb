/*
 * Exposes a step-up slice's mesh envelope; if the slice input is missing or of another type, it
 * outputs an inactive buffer with zero vertical offset.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class StepUpTemplateMeshEnvelopeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        return NodeOutput.fromAny(slice?.meshEnvelope ?: mapOf("buffer_active" to false, "offset_y" to 0.0))
    }
}
