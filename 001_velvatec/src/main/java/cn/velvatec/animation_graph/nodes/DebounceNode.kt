/*
 * Reports whether a boolean signal has stayed true for at least a given duration, keeping the held
 * time in the memory store across update evaluations; plain evaluation always returns false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class DebounceNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val signal = inputBool("signal", context)
        val duration = inputFloat("duration_seconds", context, 0.0f)
        // Any false signal resets the timer to zero, so a short drop restarts the wait.
        val elapsed = if (signal) ((updateContext.memoryStore.read<Float>(id, "elapsed") ?: 0.0f) + updateContext.deltaTime)
        else 0.0f
        updateContext.memoryStore.write(id, "elapsed", elapsed)
        // With the default duration of 0 a true signal is active at once; with 0.5 s and 0.1 s
        // steps, around the fifth update.
        val active = signal && elapsed >= duration
        return NodeOutput.fromAny(
            linkedMapOf(
                "active" to active,
                "elapsed_seconds" to elapsed
            )
        )
    }
}
