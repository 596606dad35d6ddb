/*
 * Outputs the named curve's value from the graph context, or the default input (0.0 unless set)
 * when the context has no such curve.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class ReadCurveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        val value = context.getCurve(name)
        if (value != null) {
            return NodeOutput.fromFloat(value)
        }
        return NodeOutput.fromFloat(inputFloat("default", context, 0.0f))
    }
}
