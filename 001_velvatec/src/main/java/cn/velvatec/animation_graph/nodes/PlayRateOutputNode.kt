/*
 * Turns its inputs into play rate commands on the update command sink. It clears the scope when
 * asked to, or when disabled with clear-on-disable set. Otherwise it emits a set command, taken
 * from a ready-made "command" input or built from the rate fields, with its rate clamped into a
 * rate range. The returned boolean is true only when a set command was emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/** Emits the play rate command for a scope during update; plain evaluation never emits. */
class PlayRateOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val scope = normalizedScope(inputString("scope", context))
        // Clearing is tested before the enabled check, so a disabled node can still clear, and
        // "clear" wins even while enabled.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearPlayRate(scope = scope, source = source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        // A "command" input of this type is used whole, and its other fields are ignored;
        // otherwise "rate" falls back to "play_rate", then 1.
        val command = (inputAny("command", context) as? PlayRateCommandData) ?: PlayRateCommandData(
            scope = scope,
            rate = inputFloat("rate", context, inputFloat("play_rate", context, 1f)),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context),
        )
        val minRate = nonNegativeFloat(inputFloat("min_rate", context, 0f), 0f)
        // maxRate is lifted to minRate so the clamp range is never empty: min 2 with max 1 forces
        // every rate to 2.
        val maxRate = nonNegativeFloat(inputFloat("max_rate", context, 4f), 4f).coerceAtLeast(minRate)
        updateContext.commandSink.emit(
            GraphCommand.SetPlayRate(
                command.copy(
                    scope = normalizedScope(command.scope),
                    rate = finiteOr(1f, command.rate).coerceIn(minRate, maxRate),
                    source = command.source.ifBlank { source },
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
