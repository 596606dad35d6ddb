package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Outputs the value its input had in the previous update ("initial" before the first one), then
 * remembers the current value for the next update.
 */
class PrevValueNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("initial", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Nothing remembered yet (the first update) returns "initial" once.
        val previous = updateContext.memoryStore.read<Any>(id, "value") ?: inputAny("initial", context)
        // A teleport starts over: the current value becomes the remembered one without a jump.
        val current = inputAny("value", context)
        // Stored before returning in every case, so the memory always holds this update's value,
        // teleport or not.
        updateContext.memoryStore.write(id, "value", current)
        return NodeOutput.fromAny(if (updateContext.isTeleporting) current else previous)
    }
}
