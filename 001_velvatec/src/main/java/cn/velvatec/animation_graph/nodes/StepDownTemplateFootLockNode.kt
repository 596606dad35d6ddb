/*
 * Picks the foot lock payload for one side out of a step-down slice's typed commands.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext

class StepDownTemplateFootLockNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
        val side = inputString("side", context)
        // The first SetFootLock whose side matches wins. A blank side takes the first SetFootLock
        // for any side, and no match or no slice yields null.
        val footLock: FootLockData? = slice
            ?.typedCommands
            ?.asSequence()
            ?.filterIsInstance<GraphCommand.SetFootLock>()
            ?.firstOrNull { it.payload.side == side || side.isBlank() }
            ?.payload
        return NodeOutput.fromAny(footLock)
    }
}
