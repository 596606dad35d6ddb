/*
 * Emits the typed commands carried by a step-down slice into the update command sink and reports
 * whether any were emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class StepDownTemplateCommandOutputNode : PrimitiveNode() {

    override val capabilities = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation never emits anything and always reports false; commands go out only during
     * update evaluation.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)
        // A disabled node, or a slice input that is missing or of another type, yields no commands
        // and false.
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
        val commands = slice?.typedCommands.orEmpty()
        commands.forEach(updateContext.commandSink::emit)
        return NodeOutput.fromBoolean(commands.isNotEmpty())
    }
}
