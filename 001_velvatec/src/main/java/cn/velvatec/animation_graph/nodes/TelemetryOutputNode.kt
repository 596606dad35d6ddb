/*
 * Sends a telemetry event to the update context's command sink when enabled, using a ready
 * TelemetryEventData from the event input or one assembled from separate inputs, and returns
 * whether it was sent. Each throttle key keeps a countdown in throttleRemainingByKey; every update
 * first subtracts the frame time and drops expired keys, then a send under a key with time left is
 * suppressed. Plain evaluation always reports false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.TelemetryEventData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/** Emits telemetry events as graph commands, throttled per throttle key. */
class TelemetryOutputNode : PrimitiveNode() {
    private val throttleRemainingByKey = LinkedHashMap<String, Float>()
    override val capabilities = setOf(NodeCapability.UPDATE_COMMAND)
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The countdown runs before the enabled check, so timers keep expiring while emission is
        // off.
        val iterator = throttleRemainingByKey.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val next = entry.value - updateContext.deltaTime
            if (next <= 0f) {
                iterator.remove()
                continue
            }
            entry.setValue(next)
        }
        if (!inputEnabled(context) || !inputBool("emit", context, true)) return NodeOutput.fromBoolean(false)
        val source = inputSource(context)
        val rawPayload = inputAny("event", context) as? TelemetryEventData ?: TelemetryEventData(
            stage = inputString("stage", context, "graph"),
            reason = inputString("reason", context),
            values = inputMap("values", context),
            throttleKey = inputString("throttle_key", context),
            lifetimeSeconds = inputFloat("lifetime_seconds", context, 0f).nonNegativeFloat(),
            source = source
        )
        // Blank stage or source fields are filled and the lifetime passed through nonNegativeFloat
        // again, even when the event arrived whole.
        val payload = rawPayload.copy(
            stage = rawPayload.stage.ifBlank { "graph" },
            lifetimeSeconds = rawPayload.lifetimeSeconds.nonNegativeFloat(),
            source = rawPayload.source.ifBlank { source }
        )
        val throttleKey = payload.throttleKey.trim()
        val throttle = inputFloat("throttle_seconds", context, 0f).nonNegativeFloat()
        if (throttleKey.isNotBlank() && throttle > 0f && (throttleRemainingByKey[throttleKey] ?: 0f) > 0f) return NodeOutput.fromBoolean(false)
        // Example: with throttle_seconds 1 and 0.25 s frames, a key sent now is blocked on the
        // next three updates and sent again on the fourth; a blank key or zero throttle records no
        // timer, so such events go out every time.
        if (throttleKey.isNotBlank() && throttle > 0f) throttleRemainingByKey[throttleKey] = throttle
        updateContext.commandSink.emit(GraphCommand.EmitTelemetry(payload))
        return NodeOutput.fromBoolean(true)
    }
}
