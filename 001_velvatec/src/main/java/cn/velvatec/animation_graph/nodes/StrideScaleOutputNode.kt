/*
 * Turns graph inputs into stride-scale commands during update evaluation and emits them through
 * the update context's command sink. Each update either clears the scale, does nothing when
 * disabled, or emits one SetStrideScale whose scale is clamped to a range capped at 4. The output
 * is true only when a set command was emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class StrideScaleOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation issues no commands and always reports false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val scope = normalizedScope(inputString("scope", context))
        val clearRequested = inputClear(context)
        val enabled = inputEnabled(context)
        val clearWhenDisabled = inputClearOnDisable(context)

        // Clearing takes precedence over setting: an explicit clear, or disabling with
        // clear-on-disable, emits ClearStrideScale and stops.
        if (clearRequested || (!enabled && clearWhenDisabled)) {
            updateContext.commandSink.emit(
                GraphCommand.ClearStrideScale(
                    scope = scope,
                    source = source,
                ),
            )
            return NodeOutput.fromBoolean(false)
        }

        if (!enabled) {
            return NodeOutput.fromBoolean(false)
        }

        // A ready StrideScaleCommandData is used as given; otherwise one is built, with scale
        // falling back to stride_scale and then to 1.
        val command = when (val command = inputAny("command", context)) {
            is StrideScaleCommandData -> command
            else -> StrideScaleCommandData(
                scope = scope,
                scale = inputFloat("scale", context, inputFloat("stride_scale", context, 1f)),
                mode = inputString("mode", context, "manual"),
                source = source,
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context),
            )
        }
        // minScale is capped at 4, and maxScale is kept between minScale and 4, so a min above max
        // pulls max up to it.
        val minScale = nonNegativeFloat(inputFloat("min_scale", context, 0f), 0f)
            .coerceAtMost(4f)
        val maxScale = nonNegativeFloat(inputFloat("max_scale", context, 4f), 4f)
            .coerceIn(minScale, 4f)

        // The scope is normalized even on a ready command; a blank mode becomes manual, and a
        // blank source becomes this node's source input.
        updateContext.commandSink.emit(
            GraphCommand.SetStrideScale(
                command.copy(
                    scope = normalizedScope(command.scope),
                    scale = finiteOr(1f, command.scale).coerceIn(minScale, maxScale),
                    mode = command.mode.ifBlank { "manual" },
                    source = command.source.ifBlank { source },
                ),
            ),
        )
        return NodeOutput.fromBoolean(true)
    }
}
