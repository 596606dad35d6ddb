/*
 * In the update pass, sets or clears a sampled animation time for a scope by emitting commands on
 * the command sink; plain evaluation outputs false. A clear request wins over setting, and both
 * use the same normalized scope. A prebuilt SampleTimeCommandData on "command" is used if present;
 * otherwise one is built from the inputs. The command is then clamped and emitted only if it
 * carries a sample time or a phase, and the node outputs true only when a set command was emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class SampleTimeOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // The scope is normalized before the clear branch, so clear and set commands refer to the
        // same scope value.
        val scope = normalizedScope(inputString("scope", context))
        // A clear fires on an explicit clear, or when the node is disabled with clear-on-disable
        // set.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearSampleTime(scope = scope, source = source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        val raw = inputAny("command", context)
        // An unconnected sample_time or phase input stays null instead of defaulting to zero.
        val command = (raw as? SampleTimeCommandData) ?: SampleTimeCommandData(
            scope = scope,
            sampleTime = inputAny("sample_time", context)?.let(UpdateNodeSupport::coerceFloat),
            phase = inputAny("phase", context)?.let(UpdateNodeSupport::coerceFloat),
            blendAlpha = unitFloat(inputFloat("blend_alpha", context, 1.0f), 1.0f),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context),
        )
        // Even prebuilt commands are clamped: the sample time is made non-negative and capped at
        // 86400, so 100000 becomes 86400; the phase goes through unitFloat; and blendAlpha falls
        // back to 1.
        val normalized = command.copy(
            scope = normalizedScope(command.scope),
            sampleTime = command.sampleTime?.let { nonNegativeFloat(it).coerceAtMost(86_400.0f) },
            phase = command.phase?.let { unitFloat(it) },
            blendAlpha = unitFloat(command.blendAlpha, 1.0f),
            source = command.source.ifBlank { source },
        )
        // A command with neither a time nor a phase sets nothing, so no command is emitted and the
        // output is false.
        if (normalized.sampleTime == null && normalized.phase == null) return NodeOutput.fromBoolean(false)
        updateContext.commandSink.emit(GraphCommand.SetSampleTime(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
