/*
 * Picks the IK target payload for one side out of a step-down slice's typed commands.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext

class StepDownTemplateIkTargetNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
        val side = inputString("side", context)
        // The first SetIkTarget whose side matches wins. A blank side takes the first SetIkTarget
        // for any side, and no match or no slice yields null.
        val ikTarget: IkTargetData? = slice
            ?.typedCommands
            ?.asSequence()
            ?.filterIsInstance<GraphCommand.SetIkTarget>()
            ?.firstOrNull { it.payload.side == side || side.isBlank() }
            ?.payload
        return NodeOutput.fromAny(ikTarget)
    }
}
