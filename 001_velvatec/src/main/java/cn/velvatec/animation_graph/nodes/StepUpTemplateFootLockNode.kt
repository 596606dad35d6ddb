/*
 * Finds the first SetFootLock command in a step-up slice and outputs its payload, optionally
 * restricted to one side.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext

class StepUpTemplateFootLockNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        val sideFilter = inputString("side", context)
        return NodeOutput.fromAny(
            slice?.typedCommands
                ?.asSequence()
                ?.filterIsInstance<GraphCommand.SetFootLock>()
                ?.firstOrNull { command ->
                    sideFilter.isBlank() || command.payload.side == sideFilter
                }
                ?.payload
        )
    }
}
