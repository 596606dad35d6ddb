/*
 * Turns inline blueprint references written in state-tree text into script references, runs them
 * through StateTreeScriptExecutorRegistry and finishes the results. parseInline reads the prefix,
 * the reference, an optional "#event" suffix and key=value attributes into a StateTreeScriptRef.
 * executeRef builds a StateTreeScriptRequest using the root SCXML Context, which holds the tree
 * instance and the current state, plus event data found by walking up the context chain. After
 * execution, queued events are passed to the instance, the result is traced and diagnostics are
 * logged, in that order. Event data and payloads are converted into maps with string keys and into
 * lists.
 */
package cn.velvatec.state_tree.evaluator

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutorRegistry
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.TriggerEvent
import org.apache.commons.scxml2.system.EventVariable
import kotlin.jvm.JvmStatic

object StateTreeScriptDispatch {
    /**
     * Context key that eventData reads next to "_event"; lookup checks every context from the
     * given one up to the root.
     */
    const val LAST_EVENT_CONTEXT_KEY = "__stateTree_lastEvent"

    private const val BLUEPRINT_PREFIX = "blueprint:"
    private const val MGMC_BLUEPRINT_PREFIX = "mgmc_blueprint:"

    /**
     * Example: "blueprint:foo/bar#hit outputs=a, b" gives ref "foo/bar", event "hit", outputs {a,
     * b} and inherit "state_tree". Both prefixes match without regard to case and both produce
     * kind "mgmc_blueprint". Returns null when there is no prefix, the body is blank or the ref is
     * rejected.
     */
    fun parseInline(raw: String): StateTreeScriptRef? {
        val trimmed = raw.trim()
        val prefix = when {
            trimmed.startsWith(BLUEPRINT_PREFIX, ignoreCase = true) -> BLUEPRINT_PREFIX
            trimmed.startsWith(MGMC_BLUEPRINT_PREFIX, ignoreCase = true) -> MGMC_BLUEPRINT_PREFIX
            else -> return null
        }
        val body = trimmed.substring(prefix.length).trim()
        if (body.isBlank()) {
            return null
        }

        // The reference ends at the first whitespace, and everything after it is attribute text.
        val firstSpace = body.indexOfFirst { it.isWhitespace() }
        val refToken = if (firstSpace >= 0) body.substring(0, firstSpace) else body
        val attrs = if (firstSpace >= 0) body.substring(firstSpace + 1) else ""
        val hashIndex = refToken.indexOf('#')
        val ref = if (hashIndex >= 0) refToken.substring(0, hashIndex) else refToken
        if (!isValidInlineRef(ref)) {
            return null
        }

        val metadata = parseAttributes(attrs)
        // An explicit event attribute wins over the "#" suffix. A trailing "#" with nothing after
        // it yields no event.
        val event = metadata["event"]
            ?: if (hashIndex >= 0 && hashIndex + 1 < refToken.length) refToken.substring(hashIndex + 1) else null
        val outputs = metadata["outputs"]
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()
        val inherit = metadata["inherit"] ?: "state_tree"
        // The full attribute map is passed on as metadata, including the event, outputs and
        // inherit keys already extracted.
        return StateTreeScriptRef("mgmc_blueprint", ref, event, inherit, outputs, metadata)
    }

    /**
     * A null return means raw is not an inline reference, which lets callers tell plain text apart
     * from a script result. In the CONDITION phase, outputs are not written by default.
     */
    fun executeInline(
        entity: Entity,
        stateTreeId: ResourceLocation,
        ctx: Context,
        phase: StateTreeScriptPhase,
        raw: String,
        transitionId: String? = null,
        writeOutputs: Boolean = phase != StateTreeScriptPhase.CONDITION,
    ): StateTreeScriptResult? {
        val ref = parseInline(raw) ?: return null
        return executeRef(entity, stateTreeId, ctx, phase, ref, transitionId, writeOutputs)
    }

    /**
     * Without a StateTreeInstance in the root context, the state id falls back to the root's
     * "CurrentStateId" string. The event name comes from the "name" entry of the normalized event
     * data.
     */
    fun executeRef(
        entity: Entity,
        stateTreeId: ResourceLocation,
        ctx: Context,
        phase: StateTreeScriptPhase,
        scriptRef: StateTreeScriptRef,
        transitionId: String? = null,
        writeOutputs: Boolean = phase != StateTreeScriptPhase.CONDITION,
    ): StateTreeScriptResult {
        val root = rootContext(ctx)
        val instance = root.get("stateTreeInstance") as? StateTreeInstance
        // prefersLastEventContext returns false for every phase, so the visible "_event" is used
        // first here.
        val eventData = eventData(ctx, prefersLastEventContext(phase))
        val request = StateTreeScriptRequest(
            entity,
            stateTreeId,
            instance,
            root,
            phase,
            scriptRef,
            eventData["name"] as? String,
            eventData,
            instance?.currentState() ?: (root.get("CurrentStateId") as? String),
            transitionId,
        )
        val result = StateTreeScriptExecutorRegistry.execute(request)
        completeResult(request, result, writeOutputs)
        traceScript(request, result)
        logDiagnostics(result)
        return result
    }

    /**
     * Returns true only when outputs may be written and the script exited. Queued events are
     * dispatched only in that case, so a condition evaluation with default flags never enqueues
     * events.
     */
    @JvmStatic
    fun completeResult(
        request: StateTreeScriptRequest,
        result: StateTreeScriptResult,
        writeOutputs: Boolean,
    ): Boolean {
        if (writeOutputs && result.exited) {
            dispatchQueuedEvents(request.instance, result)
            return true
        }
        return false
    }

    /**
     * A script that did not exit is false. Examples: 0.0 gives false, " False " gives false, an
     * empty list or map gives false, and any object of another type gives true.
     */
    fun toConditionBoolean(result: StateTreeScriptResult): Boolean {
        if (!result.exited) {
            return false
        }
        return when (val value = result.value) {
            null -> false
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> stringCondition(value)
            is Collection<*> -> value.isNotEmpty()
            is Map<*, *> -> value.isNotEmpty()
            else -> true
        }
    }

    /**
     * With preferLastEvent false, a non-empty "_event" wins and the last-event value is the
     * fallback. With it true, the order is reversed. An empty map results when neither is found.
     */
    fun eventData(ctx: Context, preferLastEvent: Boolean = false): Map<String, Any?> {
        val lastEvent = normalizeEventData(lookup(ctx, LAST_EVENT_CONTEXT_KEY))
        if (preferLastEvent && lastEvent.isNotEmpty()) {
            return lastEvent
        }
        val visible = normalizeEventData(lookup(ctx, "_event"))
        return visible.ifEmpty { lastEvent }
    }

    private fun prefersLastEventContext(phase: StateTreeScriptPhase): Boolean = false

    /**
     * EventVariable and TriggerEvent map to the same seven keys, and null fields are dropped. A
     * map keeps its entries with keys turned to strings. Any other non-null value is wrapped under
     * "payload".
     */
    private fun normalizeEventData(raw: Any?): Map<String, Any?> = when (raw) {
        is EventVariable -> linkedMapOf(
            "name" to raw.name,
            "type" to raw.type,
            "data" to normalize(raw.data),
            "sendId" to raw.sendid,
            "origin" to raw.origin,
            "originType" to raw.origintype,
            "invokeId" to raw.invokeid,
        ).filterValues { it != null }
        is TriggerEvent -> linkedMapOf(
            "name" to raw.name,
            "type" to raw.type,
            "data" to normalize(raw.data),
            "sendId" to raw.sendId,
            "origin" to raw.origin,
            "originType" to raw.originType,
            "invokeId" to raw.invokeId,
        ).filterValues { it != null }
        is Map<*, *> -> normalizeMap(raw)
        null -> emptyMap()
        else -> mapOf("payload" to normalize(raw))
    }

    /**
     * Follows parent links until a context has none, so the result is the outermost context.
     */
    fun rootContext(ctx: Context): Context {
        var current = ctx
        while (current.parent != null) {
            current = current.parent
        }
        return current
    }

    /**
     * Example: `a=1 b="x y" c` gives {a=1, b=x y}. A key without '=' is skipped, and a repeated
     * key keeps its last value. Parsing stops at the first character that cannot start a key, such
     * as a digit.
     */
    private fun parseAttributes(raw: String): Map<String, String> {
        if (raw.isBlank()) {
            return emptyMap()
        }

        val result = linkedMapOf<String, String>()
        var index = 0
        while (index < raw.length) {
            while (index < raw.length && raw[index].isWhitespace()) {
                index++
            }
            val keyStart = index
            if (keyStart >= raw.length || !isAttributeStart(raw[keyStart])) {
                break
            }
            index++
            while (index < raw.length && isAttributePart(raw[index])) {
                index++
            }
            val key = raw.substring(keyStart, index)
            while (index < raw.length && raw[index].isWhitespace()) {
                index++
            }
            // The index is already past the key, so continue cannot loop forever.
            if (index >= raw.length || raw[index] != '=') {
                continue
            }
            index++
            while (index < raw.length && raw[index].isWhitespace()) {
                index++
            }
            val value = readAttributeValue(raw, index)
            result[key] = value.value
            index = value.nextIndex
        }
        return result
    }

    /**
     * Surrounding quotes are removed before the check, so "'null'" and "\"undefined\"" are
     * rejected just like their bare forms.
     */
    private fun isValidInlineRef(ref: String): Boolean {
        val normalized = ref.trim().trim('"', '\'')
        return normalized.isNotBlank() &&
            !normalized.equals("null", ignoreCase = true) &&
            !normalized.equals("undefined", ignoreCase = true)
    }

    /**
     * Compared after trimming and without regard to case. For example, "NaN" and "FALSE" are
     * false, while "no" is true.
     */
    private fun stringCondition(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank()) {
            return false
        }
        return when (normalized.lowercase()) {
            "undefined", "0", "nan", "null", "false" -> false
            else -> true
        }
    }

    /**
     * An unquoted value runs until the next whitespace. A quoted value may contain whitespace and
     * backslash escapes. An unterminated quote consumes the rest of the string.
     */
    private fun readAttributeValue(raw: String, startIndex: Int): AttributeValue {
        if (startIndex >= raw.length) {
            return AttributeValue("", startIndex)
        }
        val quote = raw[startIndex].takeIf { it == '"' || it == '\'' }
        if (quote == null) {
            var index = startIndex
            while (index < raw.length && !raw[index].isWhitespace()) {
                index++
            }
            return AttributeValue(raw.substring(startIndex, index), index)
        }

        val builder = StringBuilder()
        var index = startIndex + 1
        while (index < raw.length) {
            val char = raw[index]
            // A backslash takes the next character literally, including a quote. A lone backslash
            // at the very end is kept as an ordinary character.
            if (char == '\\' && index + 1 < raw.length) {
                builder.append(raw[index + 1])
                index += 2
                continue
            }
            if (char == quote) {
                // nextIndex points just past the closing quote, so attribute parsing resumes after
                // it.
                return AttributeValue(builder.toString(), index + 1)
            }
            builder.append(char)
            index++
        }
        return AttributeValue(builder.toString(), index)
    }

    private fun isAttributeStart(char: Char): Boolean = char == '_' || char.isLetter()

    private fun isAttributePart(char: Char): Boolean = char == '_' || char == '-' || char.isLetterOrDigit()

    /**
     * nextIndex is the position in the raw attribute text where parseAttributes continues
     * scanning.
     */
    private data class AttributeValue(
        val value: String,
        val nextIndex: Int,
    )

    /**
     * Reads the "queued_events" diagnostic as an iterable of maps. Entries that are not maps or
     * have no string name are skipped. A map payload is normalized with null values removed, and
     * any other non-null payload is wrapped under "payload".
     */
    private fun dispatchQueuedEvents(instance: StateTreeInstance?, result: StateTreeScriptResult) {
        if (instance == null || !result.exited) {
            return
        }
        val queuedEvents = result.diagnostics["queued_events"] as? Iterable<*> ?: return
        for (obj in queuedEvents) {
            val queued = obj as? Map<*, *> ?: continue
            val name = queued["name"] as? String ?: continue
            val payload = when {
                queued["payload"] is Map<*, *> -> normalizeMap(queued["payload"] as Map<*, *>).filterValues { it != null }
                queued["payload"] != null -> mapOf("payload" to queued["payload"])
                else -> emptyMap()
            }
            DbeNpc.LOGGER.debug(
                "state_tree.script queue_event entity={} tree={} state={} phase={} ref={} event={} payload={}",
                instance.statistics()["entity"] ?: result.diagnostics["entity_uuid"],
                result.diagnostics["state_tree_id"],
                result.diagnostics["state_id"],
                result.diagnostics["phase"],
                result.diagnostics["blueprint_ref"],
                name,
                payload,
            )
            // Events are enqueued in the order they were listed in the diagnostics.
            instance.enqueueScriptEvent(name, payload)
        }
    }

    /**
     * Tracing is skipped only when all five conditions hold: the result kind is "success", the
     * event is null, "entity.tick" or "progress", the ref does not contain "/states/attack", there
     * are no queued events, and the script exited. Any failure, other event or attack ref is
     * logged.
     */
    private fun traceScript(request: StateTreeScriptRequest, result: StateTreeScriptResult) {
        val noisyEmit = result.diagnostics["result_kind"] == "success"
        val noisyEvent = request.eventName in listOf(null, "entity.tick", "progress")
        val interestingRef = request.scriptRef.ref.contains("/states/attack")
        val queuedEvents = result.diagnostics["queued_events"] as? Iterable<*>
        val shouldTrace = !(
            noisyEmit &&
                noisyEvent &&
                !interestingRef &&
                (queuedEvents == null || queuedEvents.none()) &&
                result.exited
            )
        if (!shouldTrace) {
            return
        }
        DbeNpc.LOGGER.debug(
            "state_tree.script result entity={} tree={} state={} transition={} phase={} event={} ref={} exited={} value={} outputs={} queued={} kind={} durationMs={}",
            request.entity.uuid,
            request.stateTreeId,
            request.stateId,
            request.transitionId,
            request.phase,
            request.eventName,
            request.scriptRef.ref,
            result.exited,
            result.value,
            result.outputs.keys,
            result.diagnostics["queued_events"],
            result.diagnostics["result_kind"],
            result.diagnostics["duration_ms"],
        )
    }

    /**
     * A missing result_kind is logged at debug level like "success". Any other kind is logged as a
     * warning.
     */
    private fun logDiagnostics(result: StateTreeScriptResult) {
        if (result.diagnostics["result_kind"] != null && result.diagnostics["result_kind"] != "success") {
            DbeNpc.LOGGER.warn("State-tree script result {}", result.diagnostics)
        } else {
            DbeNpc.LOGGER.debug("State-tree script result {}", result.diagnostics)
        }
    }

    /**
     * An exception from get is treated as null. A null value in a child context falls through to
     * its parent, so the nearest non-null value wins.
     */
    private fun lookup(ctx: Context, key: String): Any? {
        var current: Context? = ctx
        while (current != null) {
            val context = current
            val value = runCatching { context.get(key) }.getOrNull()
            if (value != null) {
                return value
            }
            current = current.parent
        }
        return null
    }

    /**
     * Null keys are dropped. If two keys share the same toString form, the later entry overwrites
     * the earlier one.
     */
    private fun normalizeMap(map: Map<*, *>): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        for ((key, value) in map) {
            if (key != null) {
                result[key.toString()] = normalize(value)
            }
        }
        return result
    }

    /**
     * Works recursively: nested maps, iterables and every array type become maps and lists, with
     * primitive array elements boxed. Other values are returned unchanged.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is Map<*, *> -> normalizeMap(value)
        is Iterable<*> -> value.map { normalize(it) }
        is Array<*> -> value.map { normalize(it) }
        is IntArray -> value.map { normalize(it) }
        is LongArray -> value.map { normalize(it) }
        is ShortArray -> value.map { normalize(it) }
        is ByteArray -> value.map { normalize(it) }
        is DoubleArray -> value.map { normalize(it) }
        is FloatArray -> value.map { normalize(it) }
        is BooleanArray -> value.map { normalize(it) }
        else -> value
    }
}
