/*
 * Exposes the path of a step-down slice, or an empty PathData when the slice input is missing or
 * holds something other than slice data.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.execution.GraphContext

class StepDownTemplatePathNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
        val path = slice?.path ?: PathData()
        return NodeOutput.fromAny(path)
    }
}
