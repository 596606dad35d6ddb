/*
 * Smooths an input value across update ticks by blending it with the value this node stored on the
 * previous tick. The result is stored back under this node's id and output. Plain evaluation
 * passes the input through unchanged.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class EmaFilterNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Alpha defaults to 0.2 and is clamped to 0..1, so an input of 1.5 behaves as 1.0 and -0.3
        // behaves as 0.0.
        val alpha = inputFloat("alpha", context, 0.2f).coerceIn(0.0f, 1.0f)
        val currentValue = inputAny("value", context)
        val previousValue = updateContext.memoryStore.read(id, "value")
        val blended = blendAny(previousValue, currentValue, alpha)
        updateContext.memoryStore.write(id, "value", blended)
        return NodeOutput.fromAny(blended)
    }
}
