/*
 * Turns the value input into a hash string via stableHashString and outputs it.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/** 计算输入值稳定签名哈希的节点。 */
class SignatureHashNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(stableHashString(inputAny("value", context)))
    }
}
