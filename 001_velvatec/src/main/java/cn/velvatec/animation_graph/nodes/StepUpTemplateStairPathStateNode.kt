/*
 * Passes on a step-up template slice's legacyStairPathState result; if the slice input is missing
 * or of another type, the output is an empty map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class StepUpTemplateStairPathStateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
            ?: return NodeOutput.fromAny(emptyMap<Any?, Any?>())
        return NodeOutput.fromAny(slice.legacyStairPathState())
    }
}
