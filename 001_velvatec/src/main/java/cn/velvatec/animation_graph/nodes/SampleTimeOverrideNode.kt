/*
 * Gathers its inputs into an unnormalized SampleTimeCommandData and outputs it, for example to the
 * "command" input of SampleTimeOutputNode, which clamps any such command before emitting it.
 * Unlike that node, the source here defaults to this node's id, and the scope is passed on exactly
 * as given.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.execution.GraphContext

class SampleTimeOverrideNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(
        SampleTimeCommandData(
            scope = inputString("scope", context),
            sampleTime = inputAny("sample_time", context)?.let(UpdateNodeSupport::coerceFloat),
            phase = inputAny("phase", context)?.let(UpdateNodeSupport::coerceFloat),
            blendAlpha = inputFloat("blend_alpha", context, 1.0f),
            source = inputString("source", context, id),
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context),
        )
    )
}
