/*
 * Reads a per-node value from the update memory store, keyed by this node's id and a key input,
 * with the default input as the fallback.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * 读取 runtime memory store 中的状态值。
 *
 * **能力门控**：UPDATE_STATEFUL。
 */
class ReadRuntimeStateNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * The memory store is only reachable through UpdateContext, so outside the update phase this
     * outputs the default.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val fallback = inputAny("default", context)
        return NodeOutput.fromAny(fallback)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = inputString("key", context, "value")
        // A null stored value cannot be told apart from a missing one, and both yield the default.
        val value = updateContext.memoryStore.read(id, key) ?: inputAny("default", context)
        return NodeOutput.fromAny(value)
    }
}
