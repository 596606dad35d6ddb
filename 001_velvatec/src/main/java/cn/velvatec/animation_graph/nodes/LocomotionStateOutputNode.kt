/*
 * Publishes a locomotion state during update evaluation by emitting SetLocomotionState or
 * ClearLocomotionState commands. Plain evaluation always returns false and emits nothing. A
 * `state` input that is already a LocomotionStateData is used as is. Otherwise a state is
 * assembled from the separate inputs. In both cases progress and source are normalized before
 * emitting, and the boolean output is true only when a state was set.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.LocomotionStateData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Locomotion state output node: emits a `LocomotionStateData` payload, taken from `state`
 * or built from scalar pieces, as an update command.
 */
class LocomotionStateOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // An explicit clear, or a disabled node with clearOnDisable set, emits a clear tagged with
        // this node's source instead of any payload.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearLocomotionState(source))
            return NodeOutput.fromBoolean(false)
        }
        // A disabled node without clearOnDisable emits no command at all.
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)
        // Prefer a full `state` payload, otherwise build one from the split inputs.
        val rawPayload = (inputAny("state", context) as? LocomotionStateData)
            ?: LocomotionStateData(
                active = inputBool("active", context),
                phase = inputString("phase", context),
                progress = inputFloat("progress", context).unitFloat(),
                path = inputPath("path", context).takeIf { it.points.isNotEmpty() },
                reason = inputString("reason", context),
                source = source,
                metadata = inputMap("metadata", context),
            )
        // Applying unitFloat again also normalizes the progress of a `state` input built
        // elsewhere. A blank source in that payload is replaced by this node's source.
        val payload = rawPayload.copy(
            progress = rawPayload.progress.unitFloat(),
            source = rawPayload.source.ifBlank { source },
        )
        updateContext.commandSink.emit(GraphCommand.SetLocomotionState(payload))
        return NodeOutput.fromBoolean(true)
    }
}
