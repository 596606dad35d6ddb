/*
 * Integrates a float input over update time, keeping the running total in the update memory store
 * under this node's id and the key "value" so it carries across updates. Plain evaluation only
 * reports "initial" and neither reads nor writes that state.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Adds "rate" × deltaTime to a running total each update, between "min" and "max"; "reset" sets the
 * total back to "initial".
 */
class IntegratorNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromFloat(inputFloat("initial", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val initial = inputFloat("initial", context)
        val min = inputFloat("min", context, Float.NEGATIVE_INFINITY)
        // max is raised to min when set below it, so the clamp below never gets an empty range.
        val max = inputFloat("max", context, Float.POSITIVE_INFINITY).coerceAtLeast(min)
        val previous = if (inputBool("reset", context, false)) {
            initial
        } else {
            updateContext.memoryStore.read<Float>(id, "value") ?: initial
        }
        // A non-finite sum falls back to initial before clamping; previous 2, rate 3 and deltaTime
        // 0.5 give 3.5.
        val next = finiteOr(initial, previous + inputFloat("rate", context) * updateContext.deltaTime).coerceIn(min, max)
        updateContext.memoryStore.write(id, "value", next)
        return NodeOutput.fromFloat(next)
    }
}
