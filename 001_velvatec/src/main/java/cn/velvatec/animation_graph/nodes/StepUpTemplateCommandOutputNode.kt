/*
 * Forwards the typed commands of an incoming step-up slice to the update command sink, which is
 * why it declares UPDATE_COMMAND. The boolean output reports whether at least one command was
 * emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class StepUpTemplateCommandOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation never emits commands, so it always reports false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }
        // A missing or differently typed slice input is treated as a slice with no commands.
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        val commands = slice?.typedCommands ?: emptyList()
        commands.forEach(updateContext.commandSink::emit)
        return NodeOutput.fromBoolean(commands.isNotEmpty())
    }
}
