/*
 * Converts a step-down slice into the map form that legacyStairPathState produces.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class StepDownTemplateStairPathStateNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing slice, or an input of another type, yields an empty map instead.
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        return NodeOutput.fromAny(legacyStairPathState(slice))
    }
}
