/*
 * Outputs a graph-scope parameter by name, and falls back to the `default` input when the lookup
 * yields null.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * 读取全图作用域参数。
 * 从 [GraphContext.getGraphParameter] 读取运行期参数值，不写入任何存储；
 * 参数不存在时输出 `default` 输入。
 */
class ReadGraphParamNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        val defaultValue = inputAny("default", context)
        // Any null lookup result selects the default, whatever the reason for the null.
        return NodeOutput.fromAny(context.getGraphParameter(name) ?: defaultValue)
    }
}
