/*
 * Holds the last valid input across update ticks and tracks how long the input has been invalid.
 * It outputs a map of value, freshness and age in seconds. Outside updates the input passes
 * straight through.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class ExpiryWindowNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val valid = inputBool("valid", context, true)
        val reset = inputBool("reset", context)
        val timeoutSeconds = inputFloat("timeout_seconds", context, 0.0f)

        // Age restarts at zero whenever the input is valid or reset is set. Otherwise it grows by
        // the tick's delta time from the stored age, starting from 0 when nothing is stored.
        val age = if (reset || valid) {
            0.0f
        } else {
            ((updateContext.memoryStore.read(id, "age") as Float?) ?: 0.0f) + updateContext.deltaTime
        }
        val heldValue = if (valid) inputAny("value", context) else updateContext.memoryStore.read(id, "value")
        updateContext.memoryStore.write(id, "age", age)
        updateContext.memoryStore.write(id, "value", heldValue)

        // A timeout of zero or less never expires. For example, a 0.5 timeout with 0.2 s ticks
        // goes stale on the third invalid tick (age 0.6), and then the fallback input is shown.
        val fresh = valid || timeoutSeconds <= 0.0f || age <= timeoutSeconds
        val visibleValue = if (fresh) heldValue else inputAny("fallback", context)
        return NodeOutput.fromAny(
            linkedMapOf<String, Any?>(
                "value" to visibleValue,
                "fresh" to fresh,
                "age_seconds" to age,
            )
        )
    }
}
