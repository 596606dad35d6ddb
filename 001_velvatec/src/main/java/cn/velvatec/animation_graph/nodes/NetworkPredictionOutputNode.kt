/*
 * Builds a prediction-channel command during update evaluation and emits it to the update
 * context's command sink. The data comes from a ready PredictionChannelData on the "channel"
 * input. If that input does not hold one, it is assembled from separate names, authority,
 * preserve-local, timeout and reason inputs. The data is then normalized before it is emitted, and
 * the boolean result reports whether a command was emitted.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PredictionChannelData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Network prediction declaration output node that emits a [GraphCommand.SetPredictionChannel] command.
 */
class NetworkPredictionOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * This path receives no UpdateContext and so has no command sink, so it emits nothing and
     * reports false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        val source = inputSource(context)
        val channelData = inputAny("channel", context) as? PredictionChannelData
            ?: PredictionChannelData(
                channelNames = inputAnyList("names", context).mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) },
                authority = inputString("authority", context, "server"),
                preserveLocal = inputBool("preserve_local", context),
                timeoutSeconds = nonNegativeFloat(inputFloat("timeout_seconds", context, 0f)),
                source = source,
                reason = inputString("reason", context)
            )
        // Normalization also runs on a supplied channel object. Names are trimmed, blanks are
        // dropped and duplicates are removed in first-seen order, so [" a", "a", ""] becomes
        // ["a"]. The timeout passes through nonNegativeFloat again, and a blank source falls back
        // to the node's input source.
        val normalized = channelData.copy(
            channelNames = channelData.channelNames
                .map(String::trim)
                .filter(String::isNotBlank)
                .distinct(),
            timeoutSeconds = nonNegativeFloat(channelData.timeoutSeconds),
            source = channelData.source.ifBlank { source }
        )
        updateContext.commandSink.emit(GraphCommand.SetPredictionChannel(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
