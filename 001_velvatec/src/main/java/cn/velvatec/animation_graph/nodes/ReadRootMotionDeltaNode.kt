/*
 * Passes root motion delta data through. It prefers the root motion of a directly connected input,
 * then a RootMotionData input value, and otherwise ZERO.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext

class ReadRootMotionDeltaNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val direct = getInputOrNull("root_motion")?.rootMotion
        val input = direct
            ?: (inputAny("root_motion", context) as? RootMotionData ?: RootMotionData.ZERO)
        return NodeOutput.fromAny(input)
    }
}
