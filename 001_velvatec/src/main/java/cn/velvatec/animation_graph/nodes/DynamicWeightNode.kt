/*
 * Produces a weight that eases toward a target picked by "condition". Plain evaluation returns
 * that target at once, while update evaluation moves the weight toward it. The current value is
 * stored in the update memory store under this node's id, so it lasts from one update to the next.
 * A missing stored value, a teleport or a zero smooth time jumps straight to the target.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * A weight that moves to "true_weight" while "condition" holds and to "false_weight" otherwise,
 * taking "enter_smooth_time" / "exit_smooth_time" seconds for a full 0..1 change (0 snaps).
 */
class DynamicWeightNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromFloat(targetWeight(context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val target = targetWeight(context)
        val condition = inputBool("condition", context, false)
        val current = updateContext.memoryStore.read<Float>(id, "weight")
        val smoothTime = nonNegativeFloat(
            inputFloat(if (condition) "enter_smooth_time" else "exit_smooth_time", context, 0f)
        )
        val next = if (current == null || updateContext.isTeleporting || smoothTime <= 0f) {
            target
        } else {
            // The step limits the change per update to deltaTime over smoothTime, so a full 0..1
            // change takes smoothTime seconds. For example, deltaTime 0.05 and smoothTime 0.5
            // allow 0.1 per update, so 0 reaches 1 after ten updates. A negative deltaTime counts
            // as zero.
            val step = updateContext.deltaTime.coerceAtLeast(0f) / smoothTime
            current + (target - current).coerceIn(-step, step)
        }
        updateContext.memoryStore.write(id, "weight", next)
        return NodeOutput.fromFloat(next)
    }

    private fun targetWeight(context: GraphContext): Float =
        if (inputBool("condition", context, false)) {
            unitFloat(inputFloat("true_weight", context, 1f), 1f)
        } else {
            unitFloat(inputFloat("false_weight", context, 0f), 0f)
        }
}
