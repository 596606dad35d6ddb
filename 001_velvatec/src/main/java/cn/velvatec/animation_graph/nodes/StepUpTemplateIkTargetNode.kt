/*
 * Finds the IK target payload in a step-up template slice by keeping only its SetIkTarget commands
 * and taking the first one for the requested side.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext

class StepUpTemplateIkTargetNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        val side = inputString("side", context)
        val command = slice?.typedCommands
            ?.filterIsInstance<GraphCommand.SetIkTarget>()
            ?.firstOrNull { side.isBlank() || it.payload.side == side }
        return NodeOutput.fromAny(command?.payload)
    }
}
