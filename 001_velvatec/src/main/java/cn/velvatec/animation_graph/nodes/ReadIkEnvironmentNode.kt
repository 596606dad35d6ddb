/*
 * Exposes the current frame's IK environment as node output, or an empty map when the context
 * carries none.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * 读取当前帧 IK 环境数据。
 *
 * 无 IK 环境时输出空 map。
 */
class ReadIkEnvironmentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val snapshot = context.ikEnv
        return snapshot?.let { NodeOutput.fromIkEnv(it) }
            ?: NodeOutput.fromAny(emptyMap<String, Any?>())
    }

}
