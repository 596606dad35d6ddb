/*
 * Passes the "value" input through. During update evaluation it also stores that value in the
 * memory store under this node's id and the "key" input, which defaults to "value".
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/** Explicitly persists a value for the owning instance during update evaluation. */
class WriteRuntimeStateNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Outside update evaluation nothing is written, so the value is only passed along.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("value", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = inputString("key", context, "value")
        val value = inputAny("value", context)
        // Clearing writes null under the key and outputs the "default" input instead of value.
        if (inputBool("clear", context, false)) {
            updateContext.memoryStore.write(id, key, null)
            return NodeOutput.fromAny(inputAny("default", context))
        }
        updateContext.memoryStore.write(id, key, value)
        return NodeOutput.fromAny(value)
    }
}
