/*
 * Outputs the path carried by a step-up template slice, or a newly built default PathData when the
 * slice input is absent or of another type.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.execution.GraphContext

class StepUpTemplatePathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        return NodeOutput.fromAny(slice?.path ?: PathData())
    }
}
