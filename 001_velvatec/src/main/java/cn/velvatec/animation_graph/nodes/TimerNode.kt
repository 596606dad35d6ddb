package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Counts the seconds "running" has been true; "reset" (or "running" false) sets it back to 0.
 * Outputs the elapsed time, and "done" once it reaches "duration" (when a duration is given).
 */
class TimerNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Without an update, elapsed is always 0.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = output(0f, context)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val running = inputBool("running", context, true)
        // Reset wins even while running. Stopping also clears the time, so the timer cannot pause.
        val elapsed = if (!running || inputBool("reset", context, false)) {
            0f
        } else {
            (updateContext.memoryStore.read<Float>(id, "elapsed") ?: 0f) + updateContext.deltaTime.coerceAtLeast(0f)
        }
        updateContext.memoryStore.write(id, "elapsed", elapsed)
        return output(elapsed, context)
    }

    private fun output(elapsed: Float, context: GraphContext): NodeOutput {
        // A duration of 0 or less means never done and a progress of 0. For example, elapsed 1.5
        // with duration 2 gives progress 0.75.
        val duration = inputFloat("duration", context, 0f)
        return NodeOutput.fromAny(
            linkedMapOf(
                "elapsed" to elapsed,
                "done" to (duration > 0f && elapsed >= duration),
                "progress" to if (duration > 0f) (elapsed / duration).coerceIn(0f, 1f) else 0f,
            )
        )
    }
}
