/*
 * Turns a float into a latched on/off state stored per node id in the update memory store. Each
 * update compares value against the enter threshold (default 1.0) and the exit threshold (default
 * 0.0), and writes the new state back. Plain evaluation returns false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class HysteresisNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val value = inputFloat("value", context)
        val enter = inputFloat("enter_threshold", context, 1.0f)
        val exit = inputFloat("exit_threshold", context, 0.0f)
        // With nothing stored yet, the node starts inactive.
        val previous = updateContext.memoryStore.read(id, "state") as Boolean? ?: false
        // Once active, stay active until the value drops to the exit threshold
        val state = if (previous) value > exit else value >= enter
        updateContext.memoryStore.write(id, "state", state)
        // entered and exited are true only on the tick the state flips. Example with enter=1 and
        // exit=0: 1.0 enters, 0.5 stays active, and 0.0 exits.
        return NodeOutput.fromAny(
            linkedMapOf(
                "active" to state,
                "entered" to (state && !previous),
                "exited" to (!state && previous),
            )
        )
    }
}
