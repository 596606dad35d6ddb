package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ClipNode : NodeInstance() {

    private var animationName: String = ""
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var clipTag: String? = null
    private var transitionMode: AnimationPlaybackInstance.TransitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimationPlaybackInstance.TransitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var inertialInterruptEnabled: Boolean = false
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackSerial: Long = 0L
    private var playbackElapsed: Float = 0f
    private var playbackInterrupted: Boolean = false

    private fun refreshTransitionParameters(context: GraphContext, instance: AnimationPlaybackInstance) {
        transitionMode = resolveTransitionModeParameter(
            context,
            transitionMode,
            "transitionMode",
            "transition_mode"
        )
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            requestTransitionMode,
            "requestTransitionMode",
            "request_transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, inTransitionTime)
        outTransitionTime = resolveClipOutTransitionTime(context, outTransitionTime)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, inertialInterruptEnabled)
        instance.setInTransitionTime(inTransitionTime)
        instance.setOutTransitionTime(outTransitionTime)
    }

    /**
     * Applies the current marker remap and the effective sync group binding to the instance.
     */
    private fun refreshSyncGroupBinding(context: GraphContext, instance: AnimationPlaybackInstance) {
        instance.syncMarkerNameRemap = syncMarkerNameRemap
        val bound = resolveEffectiveSyncGroupBinding(
            syncGroupName,
            syncMethod,
            syncRole,
            overridePositionAsLeader,
            context
        )
        refreshEffectiveSyncGroupBinding(context, instance, bound)
    }

    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context)
        )
    }

    private fun shouldFixedSampleParticipateInSync(instance: AnimationPlaybackInstance): Boolean {
        return instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
                !instance.syncGroupName.isNullOrBlank()
    }

    private fun startIfIdle(
        instance: AnimationPlaybackInstance,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false
    ) {
        // When sampling is driven externally, only an explicitly authorized start may begin
        // playback; otherwise the node leaves the instance untouched.
        if (controlsPlaybackSamplingExternally() && !externallyAuthorizedStart) {
            return
        }
        // 已处于播放生命周期（含 EXIT 淡出）时不得用 start() 覆盖。
        if (instance.state != AnimationPlaybackState.IDLE) {
            return
        }
        if (shouldHoldCompletedOneShotRequest(instance)) {
            return
        }
        // The pending external token is read before it is cleared so it can pick the start
        // transition mode and be recorded as the request being handled.
        val requestToken = pendingExternalPlaybackRequestToken
        instance.setTransitionMode(
            resolveClipStartTransitionMode(requestToken, transitionMode, requestTransitionMode)
        )
        instance.setInTransitionTime(inTransitionTime)
        instance.setOutTransitionTime(outTransitionTime)
        playbackElapsed = 0f
        playbackInterrupted = false
        // Elapsed time and the interrupted flag are reset before recording the request, so
        // lifecycle data for the new playback starts from zero.
        if (recordPlaybackRequest) beginPlaybackRequest(requestToken)
        // The pending token is consumed here so a later start without a new external request does
        // not reuse it.
        pendingExternalPlaybackRequestToken = null
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipStart] graph={} clip={} animation={} tag={} serial={} stateBefore={} playbackMode={} loop={} transition={} inTime={} outTime={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                clipTag.orEmpty(),
                playbackSerial,
                instance.state,
                playbackMode,
                instance.getEffectiveLoop(),
                instance.getTransitionMode(),
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime)
            )
        }
        instance.start()
    }

    private fun requestGraphPlaybackRelease(
        instance: AnimationPlaybackInstance,
        updateContext: cn.velvatec.animation_graph.execution.UpdateContext
    ) {
        // Already idle or already fading out: calling stop() again would restart the exit, so
        // release is a no-op.
        if (instance.state == AnimationPlaybackState.IDLE || instance.state == AnimationPlaybackState.EXIT) return
        // Marking the playback interrupted lets lifecycle data report it as exitable with reason
        // "interrupted" even for an unfinished one-shot clip.
        playbackInterrupted = true
        // Transition settings are re-applied before stop() so the fade-out uses the node's current
        // mode and times rather than whatever a request start set.
        instance.setTransitionMode(transitionMode)
        instance.setInTransitionTime(inTransitionTime)
        instance.setOutTransitionTime(outTransitionTime)
        instance.stop()
    }

    /**
     * 单次播放已完成，或当前请求 token 已被记录为完成时，阻止再次启动。
     */
    private fun shouldHoldCompletedOneShotRequest(instance: AnimationPlaybackInstance): Boolean {
        // Only clips whose effective loop is ONCE can be held; looping clips always restart.
        if (instance.getEffectiveLoop() != AnimationLoop.ONCE) return false
        if (completedOneShotPlayback) return true
        // Without a handled token there is nothing to compare, so only the completed flag can hold
        // the clip.
        val activeToken = lastHandledAnimationRequestToken ?: return false
        return activeToken == lastCompletedAnimationRequestToken
    }

    private fun isCompletedIdleOneShot(instance: AnimationPlaybackInstance): Boolean =
        playbackMode == ClipPlaybackMode.ONCE &&
                completedOneShotPlayback &&
                instance.getEffectiveLoop() == AnimationLoop.ONCE &&
                instance.state == AnimationPlaybackState.IDLE

    private fun isClipLifecycleActive(instance: AnimationPlaybackInstance): Boolean {
        return instance.state != AnimationPlaybackState.IDLE
    }

    private fun oneShotSampleTime(instance: AnimationPlaybackInstance?): Float {
        val current = instance?.getTypedTime()?.toFloat() ?: return 0f
        // NaN, infinite or negative times are reported as 0 so progress and remaining-time math
        // stays in range.
        return current.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f
    }

    private fun attachTrigger(
        output: cn.velvatec.animation_graph.data.NodeOutput,
        trigger: ActiveAnimationTriggerData?
    ): cn.velvatec.animation_graph.data.NodeOutput {
        if (trigger == null) return output
        // Existing map output is copied with string keys so the trigger can be added without
        // mutating the original; non-map output is replaced by a map holding only the trigger.
        val payload = (output.anyValue as? Map<*, *>)
            ?.entries
            ?.associate { it.key.toString() to it.value }
            ?.toMutableMap()
            ?: mutableMapOf()
        payload["trigger"] = trigger.toMap()
        return output.copy(values = payload)
    }

    private fun clipLifecycleData(
        context: GraphContext,
        instance: AnimationPlaybackInstance?
    ): ActiveAnimationData {
        val playbackModeText = if (playbackMode == ClipPlaybackMode.LOOP) "loop" else "once"
        val sampleTime = oneShotSampleTime(instance)
        // A missing, non-finite or non-positive length is treated as 0, which turns remaining time
        // and progress into 0 instead of dividing by it.
        val assetDuration = instance?.getMaxLength()
            ?.takeIf { it.isFinite() && it > 0f }
            ?: 0f
        // For example, a length of 2.0 and a sample time of 1.5 give 0.5 remaining and progress
        // 0.75.
        val remaining = if (assetDuration > 0f) {
            (assetDuration - sampleTime).coerceAtLeast(0f)
        } else {
            0f
        }
        val oncePlaybackCompleted = playbackMode == ClipPlaybackMode.ONCE &&
                completedOneShotPlayback
        // A clip may exit when interrupted, when looping, or after a one-shot playback completes;
        // only the last counts as finished.
        val canExit = playbackInterrupted || playbackMode == ClipPlaybackMode.LOOP || oncePlaybackCompleted
        val finished = oncePlaybackCompleted && canExit
        val state = instance?.state
        val active = instance != null && state != AnimationPlaybackState.IDLE
        val phase = when {
            !active -> "inactive"
            // A finished one-shot is reported as exiting even if the instance has not yet entered
            // EXIT.
            state == AnimationPlaybackState.EXIT || finished -> "exiting"
            else -> "playing"
        }
        // Inactive clips report weight 0; an active clip with a non-finite weight falls back to 1,
        // and any other weight is clamped to 0..1.
        val weight = if (active) instance?.currentWeight?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f else 0f
        // The handled request token wins; the diagnostic token is only a fallback for reporting,
        // and empty when neither exists.
        val requestToken = lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()
        val data = decoratePlaybackData(
            ActiveAnimationData(
                selected = active,
                active = active,
                finished = finished,
                exiting = canExit,
                serial = playbackSerial,
                animationName = clipTag?.takeIf { it.isNotBlank() } ?: animationName,
                sourceType = "clip",
                requestToken = requestToken,
                weight = weight,
                localTimeSeconds = maxOf(playbackElapsed, sampleTime),
                remainingTimeSeconds = remaining,
                assetProgress = if (assetDuration > 0f) {
                    (sampleTime / assetDuration).coerceIn(0f, 1f)
                } else {
                    0f
                },
                playbackMode = playbackModeText,
                lifecyclePhase = phase,
                interruptReason = if (playbackInterrupted) "interrupted" else if (finished) "clip_finished" else "",
                inertialInterruptEnabled = inertialInterruptEnabled,
                inTransitionTimeSeconds = inTransitionTime,
                outTransitionTimeSeconds = outTransitionTime
            )
        )
        traceClipExitIdentity(context, instance, data)
        traceClipLifecycle(context, instance, data)
        traceClipZeroLifecycle(context, instance, data)
        return data
    }
    private companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
}
