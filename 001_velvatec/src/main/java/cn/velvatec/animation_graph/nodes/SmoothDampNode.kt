/*
 * Smooths a float toward its target over successive updates, keeping its own position and velocity
 * under the node id in the memory store between calls. Plain evaluation just returns the target;
 * each update reads both stored values, advances the spring by the frame time and writes both
 * back.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Follows "target" like a critically damped spring that settles in about "smooth_time" seconds;
 * a teleport or the first update snaps to the target.
 */
class SmoothDampNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromFloat(inputFloat("target", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val target = inputFloat("target", context)
        val current = updateContext.memoryStore.read<Float>(id, "value")
        val velocity = updateContext.memoryStore.read<Float>(id, "velocity") ?: 0f
        // The floor keeps omega = 2 / smoothTime finite when smooth_time is zero or negative.
        val smoothTime = inputFloat("smooth_time", context, 0.1f).coerceAtLeast(1.0e-4f)
        val dt = updateContext.deltaTime.coerceAtLeast(0f)
        if (current == null || updateContext.isTeleporting || !current.isFinite()) {
            updateContext.memoryStore.write(id, "value", target)
            updateContext.memoryStore.write(id, "velocity", 0f)
            return NodeOutput.fromFloat(target)
        }
        // Critically damped spring step (the usual SmoothDamp approximation of exp).
        val omega = 2f / smoothTime
        val x = omega * dt
        // With smooth_time 0.1 (omega 20) and dt 0.05, x is 1 and decay is 1 / 2.715 ≈ 0.368,
        // close to exp(-1); with dt 0 decay is 1, so the value and velocity stay as they were.
        val decay = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x)
        val change = current - target
        val temp = (velocity + omega * change) * dt
        val nextVelocity = (velocity - omega * temp) * decay
        val next = target + (change + temp) * decay
        updateContext.memoryStore.write(id, "value", next)
        updateContext.memoryStore.write(id, "velocity", nextVelocity)
        return NodeOutput.fromFloat(next)
    }
}
