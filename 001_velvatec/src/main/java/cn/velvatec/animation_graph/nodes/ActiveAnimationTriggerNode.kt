/*
 * Turns a configured source into a one-tick trigger signal that the animation graph can read each
 * physics update. `onUpdateEvaluate` picks a source mode and reads a candidate event from it. The
 * mode is request, event, a watched graph parameter, or "auto", which tries those three in that
 * order. The candidate is checked against tokens kept in `updateContext.memoryStore` under this
 * node's id. An accepted event bumps a stored sequence counter, and the result is emitted as a
 * map. `onEvaluate` replays the last update's data with `triggered` forced false, and only while
 * the trigger name and source mode are unchanged.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.input.GraphParameterChangeMetadata
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Active animation trigger 节点，可从参数、请求或事件源读取触发状态。
 */
class ActiveAnimationTriggerNode : NodeInstance() {
    /**
     * Declares the node stateful; it keeps tokens, signals and a sequence counter in the update
     * memory store from one tick to the next.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Data from the most recent `onUpdateEvaluate`, reused by `onEvaluate` and exposed as debug
     * data.
     */
    private var lastOutput: ActiveAnimationTriggerData = ActiveAnimationTriggerData()
    /**
     * Normalized source mode from the last update, seeded from the default data's source;
     * `onEvaluate` compares it with the current mode.
     */
    private var lastSourceMode = lastOutput.source

    override fun getDebugCustomData(): Map<String, Any?> = lastOutput.toMap()

    /**
     * Outside updates the node never reports a fire; it keeps the last sequence, token and value
     * only if name and mode still match, otherwise it builds blank data for the current name and
     * mode.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val data = lastOutput.takeIf { it.name == triggerName(context) && lastSourceMode == sourceMode(context) }
            ?: ActiveAnimationTriggerData(name = triggerName(context), source = sourceMode(context))
        return NodeOutput.fromAny(data.copy(triggered = false).toMap())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = sourceMode(context)
        // In auto mode the parameter reader runs only when neither a request nor an event was
        // found, so its stored token and signal are not refreshed on those ticks.
        val event = when (source) {
            SOURCE_EVENT -> readEventTrigger(context)
            SOURCE_REQUEST -> readRequestTrigger(context)
            SOURCE_PARAMETER -> readParameterTrigger(context, updateContext)
            else -> readRequestTrigger(context)
                ?: readEventTrigger(context)
                ?: readParameterTrigger(context, updateContext)
        }
        // `acceptNewEvent` runs only for a non-null event, so a tick with nothing leaves the
        // stored event key as it was; request nonce "5", then none, then "5" again does not fire
        // the third time.
        val triggered = event != null && acceptNewEvent(event, context, updateContext)
        // The counter moves only on acceptance; fires on ticks 3 and 7 give sequence 1 for ticks
        // 3–6 and 2 from tick 7, and 0 before any fire.
        val sequence = if (triggered) nextSequence(updateContext) else readSequence(updateContext)
        val data = ActiveAnimationTriggerData(
            triggered = triggered,
            sequence = sequence,
            name = triggerName(context),
            source = event?.source ?: source,
            token = event?.token.orEmpty(),
            value = event?.value,
            tick = updateContext.physicsTick
        )
        lastOutput = data
        lastSourceMode = source
        return NodeOutput.fromAny(data.toMap())
    }

    /**
     * Resolves the watched value from the named graph parameter when a key is set, otherwise from
     * the "value" input port, then the "value" node parameter; it then applies the chosen edge
     * mode.
     */
    private fun readParameterTrigger(context: GraphContext, updateContext: UpdateContext): TriggerEvent? {
        val parameterKey = firstNonBlank(
            getStringParameter("parameter_key", "", context),
            getStringParameter("parameterKey", "", context)
        )
        val value = if (parameterKey.isNotBlank()) {
            context.getGraphParameter(parameterKey)
        } else {
            UpdateNodeSupport.readAny(getInputOrNull("value"))
                ?: getParameter("value", context)
        }
        // The token compares values by content so that a changed map or list counts as a change
        // even when the boolean signal stays the same.
        val token = stableToken(value)
        val signal = UpdateNodeSupport.coerceBoolean(value, false)
        val mode = firstNonBlank(
            getStringParameter("parameter_mode", "", context),
            getStringParameter("parameterMode", "", context)
        ).ifBlank { "rising" }.trim().lowercase()
        // Previous values must be read before the writes below overwrite them.
        val previousToken = updateContext.memoryStore.read<String>(id, PARAMETER_TOKEN_KEY)
        val previousSignal = updateContext.memoryStore.read<Boolean>(id, PARAMETER_SIGNAL_KEY)
        val previousChangeSequence = updateContext.memoryStore.read<Long>(id, PARAMETER_CHANGE_SEQUENCE_KEY)
        val previousTruthySequence = updateContext.memoryStore.read<Long>(id, PARAMETER_TRUTHY_SEQUENCE_KEY)
        val previousFalsySequence = updateContext.memoryStore.read<Long>(id, PARAMETER_FALSY_SEQUENCE_KEY)
        val changeSequence = readParameterChangeSequence(
            context = context,
            parameterKey = parameterKey,
            keyFactory = GraphParameterChangeMetadata::changeSequenceKey
        )
        val truthySequence = readParameterChangeSequence(
            context = context,
            parameterKey = parameterKey,
            keyFactory = GraphParameterChangeMetadata::truthySequenceKey
        )
        val falsySequence = readParameterChangeSequence(
            context = context,
            parameterKey = parameterKey,
            keyFactory = GraphParameterChangeMetadata::falsySequenceKey
        )
        // Token and signal are written on every call; sequences are written only when present, so
        // a missing sequence leaves the last stored one in place.
        updateContext.memoryStore.write(id, PARAMETER_TOKEN_KEY, token)
        updateContext.memoryStore.write(id, PARAMETER_SIGNAL_KEY, signal)
        changeSequence?.let { updateContext.memoryStore.write(id, PARAMETER_CHANGE_SEQUENCE_KEY, it) }
        truthySequence?.let { updateContext.memoryStore.write(id, PARAMETER_TRUTHY_SEQUENCE_KEY, it) }
        falsySequence?.let { updateContext.memoryStore.write(id, PARAMETER_FALSY_SEQUENCE_KEY, it) }
        // Becomes true from the second call on, because token and signal are stored on every call.
        val initialized = previousToken != null || previousSignal != null
        val triggerOnInitial = getBoolParameter("trigger_on_initial", false, context) ||
            getBoolParameter("triggerOnInitial", false, context)
        // Sequence metadata takes precedence; the lambdas are the edge checks used when it is absent.
        val accepted = when (mode) {
            "falling" -> changedBySequence(
                current = falsySequence,
                previous = previousFalsySequence,
                triggerOnInitial = triggerOnInitial
            ) { !signal && previousSignal == true }
            "changed" -> changedBySequence(
                current = changeSequence,
                previous = previousChangeSequence,
                triggerOnInitial = triggerOnInitial
            ) { (initialized || triggerOnInitial) && previousToken != token }
            "truthy_changed", "changed_truthy" -> changedBySequence(
                current = truthySequence,
                previous = previousTruthySequence,
                triggerOnInitial = triggerOnInitial
            ) { signal && (initialized || triggerOnInitial) && previousToken != token }
            else -> changedBySequence(
                current = truthySequence,
                previous = previousTruthySequence,
                triggerOnInitial = triggerOnInitial
            ) { signal && previousSignal != true && (initialized || triggerOnInitial) }
        }
        return if (accepted) TriggerEvent(SOURCE_PARAMETER, token, value) else null
    }

    /**
     * Looks up the change metadata stored beside the watched parameter under a key built by
     * `keyFactory`. It returns null when no parameter key is set or the value isn't numeric; "12"
     * gives 12 and 3.7 gives 3.
     */
    private fun readParameterChangeSequence(
        context: GraphContext,
        parameterKey: String,
        keyFactory: (String) -> String
    ): Long? {
        if (parameterKey.isBlank()) {
            return null
        }
        return when (val value = context.getGraphParameter(keyFactory(parameterKey))) {
            is Long -> value
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Without a current sequence the fallback edge check decides. With a current sequence but no
     * stored one, `triggerOnInitial` decides. Otherwise any difference fires, including a
     * decrease.
     */
    private fun changedBySequence(
        current: Long?,
        previous: Long?,
        triggerOnInitial: Boolean,
        fallback: () -> Boolean
    ): Boolean {
        return if (current == null) {
            fallback()
        } else {
            previous?.let { current != it } ?: triggerOnInitial
        }
    }

    /**
     * The request name comes from a configurable key and must match the trigger name unless that
     * name is blank. The token prefers the nonce, then the id, and finally the name. Without a
     * nonce or id, repeating the same name does not refire until the stored event key changes.
     */
    private fun readRequestTrigger(context: GraphContext): TriggerEvent? {
        val nameKey = firstNonBlank(
            getStringParameter("request_name_key", "", context),
            getStringParameter("requestNameKey", "", context)
        ).ifBlank { ANIMATION_REQUEST_NAME }
        val requestName = context.getGraphParameter(nameKey)?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        if (!matchesTriggerName(requestName, context)) {
            return null
        }
        val nonceKey = firstNonBlank(
            getStringParameter("request_nonce_key", "", context),
            getStringParameter("requestNonceKey", "", context)
        ).ifBlank { ANIMATION_REQUEST_NONCE }
        val idKey = firstNonBlank(
            getStringParameter("request_id_key", "", context),
            getStringParameter("requestIdKey", "", context)
        ).ifBlank { ANIMATION_REQUEST_ID }
        val payloadKey = firstNonBlank(
            getStringParameter("request_payload_key", "", context),
            getStringParameter("requestPayloadKey", "", context)
        ).ifBlank { ANIMATION_REQUEST_PAYLOAD }
        val token = requestToken(context.getGraphParameter(nonceKey))
            ?: requestToken(context.getGraphParameter(idKey))
            ?: stableToken(requestName)
        // The payload is emitted when present, otherwise the request name.
        return TriggerEvent(SOURCE_REQUEST, token, context.getGraphParameter(payloadKey) ?: requestName)
    }

    /**
     * Unlike requests, events have no default key; without event_key configured this source yields
     * nothing.
     */
    private fun readEventTrigger(context: GraphContext): TriggerEvent? {
        val eventKey = firstNonBlank(
            getStringParameter("event_key", "", context),
            getStringParameter("eventKey", "", context)
        )
        if (eventKey.isBlank()) {
            return null
        }
        val eventName = context.getGraphParameter(eventKey)?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        if (!matchesTriggerName(eventName, context)) {
            return null
        }
        val eventIdKey = firstNonBlank(
            getStringParameter("event_id_key", "", context),
            getStringParameter("eventIdKey", "", context)
        )
        val eventPayloadKey = firstNonBlank(
            getStringParameter("event_payload_key", "", context),
            getStringParameter("eventPayloadKey", "", context)
        )
        // The token uses the event id only when an id key is configured and its value is not
        // blank; otherwise it is the event name.
        val token = (if (eventIdKey.isNotBlank()) requestToken(context.getGraphParameter(eventIdKey)) else null)
            ?: stableToken(eventName)
        val value = if (eventPayloadKey.isNotBlank()) context.getGraphParameter(eventPayloadKey) else null
        return TriggerEvent(SOURCE_EVENT, token, value ?: eventName)
    }

    /**
     * Parameter events pass straight through, but their key is still stored, so a following
     * request or event compares against it.
     */
    private fun acceptNewEvent(event: TriggerEvent, context: GraphContext, updateContext: UpdateContext): Boolean {
        // Parameter triggers are already edge-checked in readParameterTrigger.
        if (event.source == SOURCE_PARAMETER) {
            updateContext.memoryStore.write(id, EVENT_TOKEN_KEY, "event:${event.source}:${event.token}")
            return true
        }
        val key = "event:${event.source}:${event.token}"
        val previous = updateContext.memoryStore.read<String>(id, EVENT_TOKEN_KEY)
        val triggerOnInitial = getBoolParameter("trigger_on_initial", false, context) ||
            getBoolParameter("triggerOnInitial", false, context)
        updateContext.memoryStore.write(id, EVENT_TOKEN_KEY, key)
        // For requests and events this fires whenever the key differs from the stored one,
        // including the first one ever seen. Nonce "a" then "a" fires once; then "b" fires again.
        return previous != key &&
            (previous != null || triggerOnInitial || event.source != SOURCE_PARAMETER)
    }

    /**
     * A blank trigger name accepts any request or event name.
     */
    private fun matchesTriggerName(value: String, context: GraphContext): Boolean {
        val name = triggerName(context)
        return name.isBlank() || value == name
    }

    /**
     * Reads, increments and stores the per-node counter so that later ticks report the same value
     * until the next fire.
     */
    private fun nextSequence(updateContext: UpdateContext): Long {
        val current = readSequence(updateContext)
        val next = current + 1L
        updateContext.memoryStore.write(id, SEQUENCE_KEY, next)
        return next
    }

    private fun readSequence(updateContext: UpdateContext): Long {
        return updateContext.memoryStore.read<Long>(id, SEQUENCE_KEY) ?: 0L
    }

    /**
     * Accepts three parameter spellings and defaults to auto. Values that are not recognized also
     * take the auto branch in `onUpdateEvaluate`.
     */
    private fun sourceMode(context: GraphContext): String {
        val source = firstNonBlank(
            getStringParameter("source", "", context),
            getStringParameter("trigger_source", "", context),
            getStringParameter("triggerSource", "", context)
        ).ifBlank { SOURCE_AUTO }
        return source.trim().lowercase()
    }

    private fun triggerName(context: GraphContext): String {
        return firstNonBlank(
            getStringParameter("trigger_name", "", context),
            getStringParameter("triggerName", "", context),
            getStringParameter("name", "", context)
        )
    }

    /**
     * Returns the first non-blank value untrimmed, or an empty string when all are blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        return values.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    /**
     * Null or whitespace-only values give null, so callers fall back to the next token candidate.
     */
    private fun requestToken(value: Any?): String? {
        return value?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Map entries are sorted by key text, so {b=1, a=2} and {a=2, b=1} both give "{a=2, b=1}".
     * List order is kept. Null and the string "null" give the same token.
     */
    private fun stableToken(value: Any?): String {
        return when (value) {
            null -> "null"
            is Map<*, *> -> value.entries
                .map { it.key.toString() to it.value }
                .sortedBy { (key, _) -> key }
                .joinToString(prefix = "{", postfix = "}") { (key, item) ->
                    "$key=${stableToken(item)}"
                }
            is List<*> -> value.joinToString(prefix = "[", postfix = "]") { stableToken(it) }
            else -> value.toString()
        }
    }

    /**
     * Carries the source label, the deduplication token and the value emitted with an accepted
     * trigger.
     */
    private data class TriggerEvent(
        val source: String,
        val token: String,
        val value: Any?
    )

    companion object {
        private const val SOURCE_AUTO = "auto"
        private const val SOURCE_PARAMETER = "parameter"
        private const val SOURCE_REQUEST = "request"
        private const val SOURCE_EVENT = "event"

        /**
         * Optional input read by the parameter source only when no parameter key is configured.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("value", GraphDataType.ANY, required = false)
        )
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("trigger", GraphDataType.ANY, required = false)
        )
        /**
         * Memory store keys, all scoped by the node id in each read and write.
         */
        private const val SEQUENCE_KEY = "action_trigger:sequence"
        private const val EVENT_TOKEN_KEY = "action_trigger:event_token"
        private const val PARAMETER_TOKEN_KEY = "action_trigger:parameter_token"
        private const val PARAMETER_SIGNAL_KEY = "action_trigger:parameter_signal"
        private const val PARAMETER_CHANGE_SEQUENCE_KEY = "action_trigger:parameter_change_sequence"
        private const val PARAMETER_TRUTHY_SEQUENCE_KEY = "action_trigger:parameter_truthy_sequence"
        private const val PARAMETER_FALSY_SEQUENCE_KEY = "action_trigger:parameter_falsy_sequence"
        /**
         * Default graph parameter keys for the request source; each can be overridden through the
         * matching request_*_key parameter.
         */
        private const val ANIMATION_REQUEST_ID = "spark.ability.animation.request_id"
        private const val ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name"
        private const val ANIMATION_REQUEST_NONCE = "spark.ability.animation.request_nonce"
        private const val ANIMATION_REQUEST_PAYLOAD = "spark.ability.animation.payload"
    }
}
