package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyEventNames
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory

/**
 * 动画片段节点
 */
open class ClipNode : NodeInstance() {
    private companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animationName: String = ""
    private var clipTag: String? = null
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var lastObservedAnimationRequestKey: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackElapsed: Float = 0f

    private fun clearCurrentClipParametersIfMatches(context: GraphContext) {
        // Tag wins over animation name when both are non-blank; if both are blank there is nothing
        // to match and parameters are left untouched.
        val clipKey = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val activeClipKey = context.getGraphParameter("clip.current.tag")?.toString()?.trim() ?: return
        // Only clears when this clip owns the current-clip parameters, so a clip that has already
        // been replaced by another does not wipe the newer clip's values.
        if (!activeClipKey.equals(clipKey, ignoreCase = true)) {
            return
        }
        try {
            graphInstance.setParameter("clip.current.active", false)
            graphInstance.setParameter("clip.current.tag", "")
            graphInstance.setParameter("clip.current.name", "")
            graphInstance.setParameter("clip.current.time", 0f)
            // Remaining time is reset to Float.MAX_VALUE rather than 0 so that readers testing for
            // a near-zero remaining time do not see an inactive clip as about to finish.
            graphInstance.setParameter("clip.current.timeRemaining", Float.MAX_VALUE)
            graphInstance.setParameter("clip.current.progress", 0f)
            graphInstance.setParameter("clip.current.playRate", 0f)
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 清理当前片段参数失败", e)
        }
    }

    private fun isCurrentAnimationRequest(context: GraphContext): Boolean {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // The request may address the clip by either its animation name or its tag; the comparison
        // is case-sensitive, unlike the tag check in clearCurrentClipParametersIfMatches.
        if (requestName != animationName && requestName != clipTag) {
            return false
        }
        // The nonce is preferred over the request id as the token; blank values count as absent.
        val requestToken = requestToken(context.getGraphParameter("spark.ability.animation.request_nonce")) ?: requestToken(context.getGraphParameter("spark.ability.animation.request_id"))
        val handledToken = lastHandledAnimationRequestToken
        // Matching is lenient: with no token on either side the request is treated as current;
        // only two known, differing tokens reject it.
        return requestToken == null || handledToken == null || requestToken == handledToken
    }

    private fun logAnimationRequestObservation(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        requestName: String,
        requestToken: String?,
        matched: Boolean,
    ) {
        // Requests whose name starts with attack or jump, or clips related to attack, are logged
        // at info level; everything else is logged only when the trace switch and debug logging
        // are both on.
        val shouldVisibleLog =
            shouldLogAnimationRequestObservation(requestName) ||
                requestName.startsWith("attack", ignoreCase = true) ||
                requestName.startsWith("jump", ignoreCase = true)
        if (!shouldVisibleLog &&
            (!DbeRuntimeDiagnostics.animationRequestTraceEnabled() ||
                !logger.isDebugEnabled)
        ) {
            return
        }
        val observationKey = "${requestToken ?: "no-token"}:$requestName"
        // The token and name pair is logged once; repeated ticks for the same request are
        // suppressed until either one changes.
        if (observationKey == lastObservedAnimationRequestKey) {
            return
        }
        lastObservedAnimationRequestKey = observationKey
        val rejectReason =
            when {
                matched && requestToken != null -> "matched"
                matched -> "missing_token"
                requestName != animationName && requestName != clipTag -> "request_does_not_match_clip"
                else -> "unknown"
            }
        val message =
            "[GraphAnimationRequestObserve] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} matched={} reason={} upperBodyWeight={} nodeWeight={} instanceWeight={} active={} state={} payload={} thread={}"
        val args =
            arrayOf<Any?>(
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                requestName,
                requestToken ?: "null",
                matched,
                rejectReason,
                describeDiagnosticValue(context.getGraphParameter("spark.attack.upper_body_weight")),
                weight,
                instance.currentWeight,
                isActive,
                instance.state,
                describeDiagnosticValue(context.getGraphParameter("spark.ability.animation.payload")),
                Thread.currentThread().name,
            )
        when {
            shouldVisibleLog -> logger.info(message, *args)
            else -> logger.debug(message, *args)
        }
    }

    private fun diagnosticFloat(
        context: GraphContext,
        key: String,
    ): Float {
        val value = context.getGraphParameter(key)
        // Accepts numbers or numeric strings; unparseable, NaN or infinite values yield 0 so
        // diagnostics never carry non-finite numbers.
        val result = (value as? Number)?.toFloat() ?: (value as? String)?.toFloatOrNull()
        return result?.takeIf { it.isFinite() } ?: 0f
    }

    private fun emitAnimationRequestCompletionIfNeeded(
        graphContext: GraphContext?,
        instance: AnimationPlaybackInstance,
        stateBeforeAdvance: AnimationPlaybackState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
    ) {
        // Completion handling applies only to ONCE playback with a graph context; looping clips
        // never reach EXIT through this path, so nothing is emitted for them.
        if (graphContext == null || instance.effectiveLoop != AnimationLoop.ONCE) {
            return
        }

        // Fires only on the tick where state goes from WORK to EXIT, so a clip that was already in
        // EXIT before the advance does not mark completion again.
        if (stateBeforeAdvance == AnimationPlaybackState.WORK && instance.state == AnimationPlaybackState.EXIT) {
            completedOneShotPlayback = true
            if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[AnimFlow:ClipComplete] side={} entity={} gameTick={} graph={} clip={} animation={} stateBefore={} stateAfter={} timeBefore={} timeAfter={} maxLength={} token={} elapsed={}",
                    graphSide(graphContext), graphEntityId(graphContext), graphGameTick(graphContext),
                    graphInstance.definition.id, definition.id, animationName,
                    stateBeforeAdvance, instance.state,
                    formatTraceFloat(timeBeforeAdvance), formatTraceFloat(timeAfterAdvance),
                    formatTraceFloat(instance.maxLength),
                    lastHandledAnimationRequestToken ?: "",
                    formatTraceFloat(playbackElapsed)
                )
            }
            // Without a handled request token there is no request to report as finished, so the
            // one-shot flag is still set but no notify is sent.
            val token = lastHandledAnimationRequestToken ?: return
            // Deduplicates by token: a second WORK to EXIT transition under the same request token
            // (for example a replay without a new nonce) emits no second completion notify.
            if (token == lastCompletedAnimationRequestToken) {
                return
            }
            lastCompletedAnimationRequestToken = token

            // The active request name takes priority; the diagnostic name is the fallback, and
            // with neither set the completion is dropped after the token was already recorded as
            // completed.
            val requestName = activeAnimationRequestName
                ?: diagnosticAnimationRequestName
                ?: return
            val payload = requestPayloadEntries(activeAnimationRequestPayload)
            // Payload must name the notify to raise; a request without any of the accepted
            // notify-name keys completes silently.
            val notifyName = completionNotifyName(payload) ?: return
            val level = graphContext.animatable.animLevel ?: return
            // Synthetic completion notifies are raised only on the server side level; the client
            // returns here so the event is not dispatched twice.
            if (level.isClientSide) {
                return
            }
            val source = graphContext.animatable.animatable as? Entity ?: return

            val notifyKey = AnimationNotifyEventNames.notifyKey(notifyName)
            val collectedGameTime = level.gameTime
            // The payload map is filtered by filterValues below, so entries with null values are
            // removed from the emitted map rather than sent as nulls.
            val customPayload = payload.takeIf { it.isNotEmpty() } ?: emptyMap()
            // A NaN or infinite weight becomes null and is then dropped from the emitted payload
            // by the filterValues call.
            val triggerWeight = instance.currentWeight.takeIf { weightValue ->
                weightValue.isFinite()
            }
            val emittedPayload =
                mapOf(
                    "notifyName" to notifyName,
                    "notifyKey" to notifyKey,
                    "notifyInstanceId" to "completion:$token",
                    "notifyType" to "SyntheticAnimationRequestCompletion",
                    "phase" to AnimationNotifyPhase.POINT.id,
                    "gameTime" to collectedGameTime,
                    "collectedGameTime" to collectedGameTime,
                    "animationId" to instance.animIndex.toString(),
                    "timeSeconds" to timeAfterAdvance.coerceAtMost(instance.maxLength),
                    "sampleTime" to timeAfterAdvance.coerceAtMost(instance.maxLength),
                    "authoredNotifyTime" to instance.maxLength,
                    "normalizedTime" to 1.0f,
                    "requestName" to requestName,
                    "requestToken" to token,
                    "requestPayload" to customPayload,
                    "customPayload" to customPayload,
                    "notifySource" to AnimationNotifyDispatchSource.QUEUED_CLIP.id,
                    "sampleSource" to definition.id,
                    "triggerWeight" to triggerWeight,
                    "completionReason" to "clip_finished",
                ).filterValues { it != null }
            val dispatchEvent =
                AnimationNotifyDispatchEvent(
                    animatable = source,
                    notifyName = notifyName,
                    notifyKey = notifyKey,
                    notifyInstanceId = "completion:$token",
                    notifyType = "SyntheticAnimationRequestCompletion",
                    phase = AnimationNotifyPhase.POINT,
                    gameTime = collectedGameTime,
                    payload = emittedPayload,
                )
            // Recorded on the controller before the bus dispatch, so listeners reacting to the
            // event already see it in the controller's triggered history.
            graphContext.animController.recordNotifyTriggered(notifyName, dispatchEvent.payload, collectedGameTime)
            AnimationNotifyEventBus.dispatch(dispatchEvent)

            if (DbeRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[GraphAnimationRequestComplete] side={} entity={} gameTick={} graph={} clip={} animation={} request={} token={} notify={} key={} beforeTime={} afterTime={} maxLength={} payload={}",
                    graphSide(graphContext),
                    graphEntityId(graphContext),
                    graphGameTick(graphContext),
                    graphInstance.definition.id,
                    definition.id,
                    animationName,
                    requestName,
                    token,
                    notifyName,
                    notifyKey,
                    timeBeforeAdvance,
                    timeAfterAdvance,
                    instance.maxLength,
                    describeDiagnosticValue(customPayload),
                )
            }
        }
    }

    private fun completionNotifyName(payload: Map<String, Any?>): String? =
        firstPayloadString(
            payload,
            "completionNotifyName",
            "completion_notify_name",
            "finishedNotifyName",
            "finished_notify_name",
            "notifyName",
            "notify_name",
        )

    private fun firstPayloadString(payload: Map<String, Any?>, vararg keys: String): String? {
        for (key in keys) {
            // Keys are checked in the order given and the first non-blank trimmed value wins, so
            // camelCase spellings override snake_case and generic notifyName.
            payload[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun requestPayloadEntries(value: Any?): Map<String, Any?> =
        when (value) {
            is Map<*, *> -> value.entries.associateTo(linkedMapOf()) { (key, rawValue) ->
                key.toString() to normalizePayloadValue(rawValue)
            }

            is JsonObject -> value.entrySet().associateTo(linkedMapOf()) { (key, rawValue) ->
                key to normalizeJsonPayloadValue(rawValue)
            }

            else -> emptyMap()
        }

    private fun normalizeJsonPayloadValue(value: JsonElement?): Any? =
        when {
            value == null || value.isJsonNull -> null
            value.isJsonPrimitive -> {
                val primitive = value.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> primitive.asNumber
                    primitive.isString -> primitive.asString
                    else -> primitive.toString()
                }
            }

            else -> value.toString()
        }

    private fun normalizePayloadValue(value: Any?): Any? =
        when (value) {
            null -> null
            is String, is Number, is Boolean -> value
            is JsonElement -> normalizeJsonPayloadValue(value)
            else -> value.toString()
        }

    /**
     * Tokens are compared as trimmed strings, so numeric ids and their string form match; blank
     * values count as no token.
     */
    private fun requestToken(value: Any?): String? = value?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun shouldLogAttackClipDiagnostics(
        rawAnimationNameCanonical: String?,
        rawAnimationNameLegacy: String?,
    ): Boolean {
        return listOfNotNull(
            definition.id,
            rawAnimationNameCanonical,
            rawAnimationNameLegacy,
            animationName,
            clipTag,
        ).any { value ->
            value.contains("attack", ignoreCase = true)
        }
    }

    private fun shouldLogAnimationRequestObservation(requestName: String): Boolean {
        // A request named exactly attack is always logged, even when this clip has no
        // attack-related id, name or tag.
        if (requestName.equals("attack", ignoreCase = true)) {
            return true
        }
        return listOfNotNull(
            definition.id,
            animationName,
            clipTag,
        ).any { value ->
            value.contains("attack", ignoreCase = true)
        }
    }

}
