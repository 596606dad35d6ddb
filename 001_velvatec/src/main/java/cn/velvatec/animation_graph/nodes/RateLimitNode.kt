/*
 * Moves a stored value toward the current input by at most rate_per_second times deltaTime on each
 * update, keeping it in memoryStore under this node's id.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class RateLimitNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val value = inputAny("value", context)
        // On the first update nothing is stored yet, so the previous value starts as the input.
        val prev = updateContext.memoryStore.read(id, "value") ?: value
        // A negative rate clamps to zero; for example, 2.0 at deltaTime 0.05 allows a step of 0.1.
        val limit = inputFloat("rate_per_second", context, 1.0f).coerceAtLeast(0.0f) * updateContext.deltaTime
        val next = limitAny(prev, value, limit)
        updateContext.memoryStore.write(id, "value", next)
        return NodeOutput.fromAny(next)
    }
}
