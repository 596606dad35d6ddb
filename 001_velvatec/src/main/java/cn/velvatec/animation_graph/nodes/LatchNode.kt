/*
 * Holds a value across update ticks. When `condition` is true it captures `value` and restarts a
 * countdown of `timeout_seconds`. The value and remaining time are stored in the memory store
 * under this node's id, so each tick reads the previous pair and writes the next. Plain evaluation
 * just passes `value` through.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class LatchNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext,
    ): NodeOutput {
        val condition = inputBool("condition", context)
        // Teleporting clears the latch just like an explicit reset.
        val reset = inputBool("reset", context) || updateContext.isTeleporting
        val timeout = inputFloat("timeout_seconds", context, 0f)
        val value = inputAny("value", context)
        val prevValue = updateContext.memoryStore.read(id, "value")
        val prevRemaining = updateContext.memoryStore.read(id, "remaining") as Float? ?: 0f
        val (nextValue, nextRemaining) =
            when {
                reset -> null to 0f
                condition -> value to timeout
                else -> {
                    val remaining = (prevRemaining - updateContext.deltaTime).coerceAtLeast(0f)
                    // A timeout of zero or less holds the value until reset. For example, with
                    // timeout 0.5, remaining 0.2 and delta 0.3, remaining becomes 0 and the value
                    // is dropped.
                    val keep = timeout <= 0f || remaining > 0f
                    (if (keep) prevValue else null) to remaining
                }
            }
        updateContext.memoryStore.write(id, "value", nextValue)
        updateContext.memoryStore.write(id, "remaining", nextRemaining)
        // When nothing is latched, the reported value is the `fallback` input and `latched` is
        // false.
        return NodeOutput.fromAny(
            linkedMapOf(
                "value" to (nextValue ?: inputAny("fallback", context)),
                "latched" to (nextValue != null),
                "remaining_seconds" to nextRemaining,
            ),
        )
    }
}
