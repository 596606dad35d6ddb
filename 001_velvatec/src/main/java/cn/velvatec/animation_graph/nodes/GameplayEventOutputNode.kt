package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Raises the gameplay event "event_name" with its "payload" map in an update where "trigger" is
 * true; plain evaluation never emits.
 */
class GameplayEventOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // trigger defaults to true, so with no trigger wired the event is raised on every update
        // while enabled.
        if (!inputEnabled(context) || !inputBool("trigger", context, true)) return NodeOutput.fromBoolean(false)
        // event_name falls back to the "name" input.
        val name = inputString("event_name", context, inputString("name", context)).trim()
        // An event without a name cannot be routed, so nothing is emitted.
        if (name.isEmpty()) return NodeOutput.fromBoolean(false)
        val payload = linkedMapOf<String, Any?>()
        // The payload is copied first and "source" is added only when missing, so a payload's own
        // source wins.
        payload.putAll(inputMap("payload", context))
        payload.putIfAbsent("source", inputSource(context))
        updateContext.commandSink.emit(GraphCommand.EmitGameplayEvent(name = name, payload = payload))
        return NodeOutput.fromBoolean(true)
    }
}
