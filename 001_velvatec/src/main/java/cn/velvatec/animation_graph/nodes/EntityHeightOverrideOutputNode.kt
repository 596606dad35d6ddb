/*
 * Turns graph inputs into entity height commands during update ticks and sends them to the update
 * context's command sink. A clear command wins when clear is requested, or when the node is
 * disabled with clear-on-disable set. A disabled node otherwise emits nothing. The set command
 * comes whole from the command input or is built from separate inputs, and is normalised before it
 * is emitted. The boolean output is true only when a set command went out.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class EntityHeightOverrideOutputNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val clearRequested = inputClear(context)
        // An explicit clear request takes effect even while the node is enabled.
        if (clearRequested || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearEntityHeightOverride(source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        val rawPayload = when (val payload = inputAny("command", context)) {
            is EntityHeightCommandData -> payload
            else -> {
                // height_delta takes precedence, and the delta input serves only as its default.
                val deltaInput = inputDouble("height_delta", context, inputDouble("delta", context))
                EntityHeightCommandData(
                    heightDelta = finiteOr(0.0, deltaInput),
                    targetHeight = inputAny("target_height", context)?.let(UpdateNodeSupport::coerceDouble)?.let(::nonNegativeDouble),
                    keepTop = inputBool("keep_top", context, true),
                    smoothSeconds = nonNegativeDouble(inputDouble("smooth_seconds", context, 0.0)),
                    source = source,
                    priority = inputInt("priority", context, 0),
                    reason = inputString("reason", context),
                )
            }
        }
        // This normalisation also covers payloads passed whole through the command input, which
        // skip the sanitising above. A blank payload source is replaced by this node's source
        // input.
        val payload = rawPayload.copy(
            heightDelta = finiteOr(0.0, rawPayload.heightDelta),
            targetHeight = rawPayload.targetHeight?.let(::nonNegativeDouble),
            smoothSeconds = nonNegativeDouble(rawPayload.smoothSeconds),
            source = rawPayload.source.ifBlank { source },
        )

        updateContext.commandSink.emit(GraphCommand.SetEntityHeightOverride(payload))
        return NodeOutput.fromBoolean(true)
    }
}
