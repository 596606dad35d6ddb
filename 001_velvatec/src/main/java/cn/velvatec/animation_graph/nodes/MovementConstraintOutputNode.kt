/*
 * Sends movement constraint commands, but only during update evaluation: plain evaluation always
 * returns false. A clear command is sent when the clear input is set, or when the node is disabled
 * and clear-on-disable is set. When enabled, the node builds a constraint, cleans it up and sends
 * it, returning true only in that case.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.MovementConstraintData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class MovementConstraintOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // Clear takes precedence over an enabled node. A disabled node without clear-on-disable
        // sends nothing.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearMovementConstraint(source))
            return NodeOutput.fromBoolean(false)
        }

        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        // A connected MovementConstraintData value replaces every individual field input,
        // including priority and reason.
        val payload = inputAny("constraint", context) as? MovementConstraintData
            ?: MovementConstraintData(
                suppressVanillaStepUp = inputBool("suppress_vanilla_step_up", context),
                freezeX = inputBool("freeze_x", context),
                freezeY = inputBool("freeze_y", context),
                freezeZ = inputBool("freeze_z", context),
                customSweep = inputBool("custom_sweep", context),
                maxStepHeight = inputAny("max_step_height", context)?.let {
                    nonNegativeDouble(UpdateNodeSupport.coerceDouble(it))
                },
                source = source,
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context),
            )
        // This cleanup runs on both paths, so a supplied payload also has its step height passed
        // through nonNegativeDouble. A blank payload source is replaced by this node's source
        // input.
        val sanitized = payload.copy(
            maxStepHeight = payload.maxStepHeight?.let(::nonNegativeDouble),
            source = payload.source.ifBlank { source },
        )
        updateContext.commandSink.emit(GraphCommand.SetMovementConstraint(sanitized))
        return NodeOutput.fromBoolean(true)
    }
}
