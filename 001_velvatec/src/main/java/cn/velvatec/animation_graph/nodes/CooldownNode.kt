package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Lets a "trigger" through at most once per "cooldown" seconds: outputs true on the update a
 * trigger passes, then blocks triggers until the cooldown has run out.
 */
class CooldownNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Plain evaluation has no elapsed time or stored state, so it never fires.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // This is the time left after this update. A negative deltaTime counts as 0, so it never
        // adds time. Example: 0.3 s left and dt 0.5 gives 0, so a trigger on this update fires.
        val remainingBefore = ((updateContext.memoryStore.read<Float>(id, "remaining") ?: 0f) -
            updateContext.deltaTime.coerceAtLeast(0f)).coerceAtLeast(0f)
        val fired = inputBool("trigger", context, false) && remainingBefore <= 0f
        // Firing restarts the full cooldown from this update; otherwise the reduced time carries
        // over.
        val remaining = if (fired) nonNegativeFloat(inputFloat("cooldown", context, 1f)) else remainingBefore
        updateContext.memoryStore.write(id, "remaining", remaining)
        return NodeOutput.fromBoolean(fired)
    }
}
