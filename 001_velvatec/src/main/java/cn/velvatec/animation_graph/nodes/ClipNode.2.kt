package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ClipNode : NodeInstance() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)

    }

    private var animInstance: AnimationPlaybackInstance? = null
    private var lastPose: PoseData? = null
    private var prevAnimTime: Float = 0f
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: ModelOrigin? = null
    private var playSpeed: Float = 1f
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackSerial: Long = 0L
    private var playbackElapsed: Float = 0f
    private var playbackInterrupted: Boolean = false

    internal fun rebindExternalAnimation(
        context: GraphContext,
        binding: ClipExternalBinding?,
        requestToken: String?,
        forceRestart: Boolean,
    ): Boolean {
        val nextAnimationName = binding?.animationName?.trim().orEmpty()
        val currentModelIndex = context.modelController.model?.index
        // A blank name resolves no source and unbinds the clip. If the source index fails to
        // resolve, the call returns false before any state is changed.
        val resolvedSource = if (nextAnimationName.isBlank()) null else resolveClipSourceModelIndex(
            currentSourceModelIndex = null,
            currentSourceModelPath = binding?.sourceModelPath,
            currentSourceModelType = binding?.sourceModelType,
            currentModelIndex = currentModelIndex,
        ).also { resolution ->
            if (resolution.modelIndex == null) {
                logger.error(
                    "ClipNode ${definition.id}: ${resolution.error ?: "无法获取ModelIndex"}"
                )
                return false
            }
        }
        val nextSourceModelIndex = resolvedSource?.modelIndex
        // The clip counts as the same binding only when both the trimmed name and the resolved
        // source index match. In that case nothing changes unless forceRestart is set.
        val sameBinding = animationName == nextAnimationName && sourceModelIndex == nextSourceModelIndex
        if (sameBinding && !forceRestart) {
            return true
        }
        val currentInstance = animInstance
        // A replaced instance is silenced, removed from its sync group and detached before reset,
        // and then it is dropped. An instance with the same binding is only reset, so it can be
        // reused.
        if (!sameBinding) {
            currentInstance?.let { previous ->
                previous.setGraphPlaybackWeight(0f)
                previous.holder.animController.unregisterExternalSyncGroupInstance(previous)
                previous.setOnRefresh(null)
                previous.forceReset()
            }
            animInstance = null
        } else {
            currentInstance?.forceReset()
        }
        animationName = nextAnimationName
        sourceModelIndex = nextSourceModelIndex
        sourceModelOrigin = nextSourceModelIndex
            ?.let { index ->
                if (index == currentModelIndex) context.modelController.model?.origin else ModelOrigin.getOrEmpty(index)
            }
        lastPose = null
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = nextAnimationName.ifEmpty { null }
        activeAnimationRequestPayload = null
        pendingActionTriggerOutput = null
        replacePlaybackRequestToken(null)
        diagnosticAnimationRequestName = nextAnimationName.ifEmpty { null }
        // The external token is kept only when both the name and the trimmed token are non-blank.
        pendingExternalPlaybackRequestToken = requestToken
            ?.trim()
            ?.takeIf { nextAnimationName.isNotBlank() && it.isNotBlank() }
        diagnosticAnimationRequestToken = pendingExternalPlaybackRequestToken
        resetRootMotionState()
        return true
    }

    /**
     * Binds an external clip and moves its playhead to [sampleTime]. While [holdingTail] is set the
     * clip runs at zero speed and is stopped if it was playing.
     */
    internal fun bindExternalAnimationSample(
        context: GraphContext,
        binding: ClipExternalBinding,
        requestToken: String?,
        sampleTime: Double,
        holdingTail: Boolean,
        sampleDiscontinuity: Boolean = false,
    ): Boolean {
        val previousPlaybackRequestToken = currentPlaybackRequestToken()
        val previousAnimation = animInstance
        if (!rebindExternalAnimation(
                context = context,
                binding = binding,
                requestToken = requestToken,
                forceRestart = false,
            )
        ) {
            return false
        }
        // The rebind clears the playback request token. The token in effect before the call is put
        // back so that sampling the same clip does not drop the active request.
        replacePlaybackRequestToken(previousPlaybackRequestToken?.takeIf(String::isNotBlank))
        val animation = ensureAnimationInstance(context) ?: return false
        // Only a jump on the same instance re-arms completion tracking. The external token is kept
        // only while the instance is idle, so the next start can claim it.
        if (sampleDiscontinuity && previousAnimation === animation) {
            completedOneShotPlayback = false
            lastCompletedAnimationRequestToken = null
            playbackInterrupted = false
            pendingExternalPlaybackRequestToken = requestToken
                ?.trim()
                ?.takeIf { animation.state == AnimationPlaybackState.IDLE && it.isNotEmpty() }
        }
        animation.speed = when {
            holdingTail -> 0f
            else -> playSpeed
        }
        // A sample within 1e-6 s of the end, or a non-finite one, counts as the tail and is not
        // used to restart playback.
        val canSeekSample = sampleTime.isFinite() &&
            sampleTime < animation.maxLength - 1.0E-6
        // The shared state is realigned on a new instance, on a declared discontinuity, or when
        // playback is live and the sample lies before the end. A held tail on the same instance
        // keeps its current playback state.
        val alignToSharedState = previousAnimation !== animation ||
            sampleDiscontinuity ||
            (!holdingTail && canSeekSample)
        rebasePlaybackSampleTime(
            targetSeconds = sampleTime,
            ensurePlaying = alignToSharedState,
            recordPlaybackRequest = false,
            externallyAuthorizedStart = true,
        )
        // Holding the tail freezes the clip at the sampled time by stopping playback if it is
        // still running.
        if (holdingTail && animation.state == AnimationPlaybackState.WORK) {
            animation.stop()
        }
        return true
    }

    private fun beginPlaybackRequest(explicitToken: String? = null) {
        playbackSerial += 1L
        // An explicit token wins when it is non-empty after trimming. Otherwise a token is derived
        // from the newly incremented serial, so each request gets a distinct serial.
        val resolvedToken = explicitToken?.trim()?.takeIf(String::isNotEmpty)
            ?: fallbackPlaybackRequestToken(playbackSerial)?.trim()?.takeIf(String::isNotEmpty)
        lastHandledAnimationRequestToken = resolvedToken
        diagnosticAnimationRequestToken = resolvedToken
    }

    protected fun currentPlaybackSampleTime(): Double? =
        animInstance?.typedTime?.toDouble()?.takeIf { time -> time.isFinite() }

    protected fun rebasePlaybackSampleTime(
        targetSeconds: Double,
        ensurePlaying: Boolean,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false,
    ) {
        val animation = animInstance ?: return
        // Sampling is skipped for a non-finite target or a clip with no positive finite length.
        // This keeps the modulo and clamp below well-defined.
        if (!targetSeconds.isFinite() || !animation.maxLength.isFinite() || animation.maxLength <= 0f) return
        if (ensurePlaying) {
            startIfIdle(animation, recordPlaybackRequest, externallyAuthorizedStart)
        }
        val target = targetSeconds.toFloat()
        // Looping clips wrap the target into [0, maxLength) even when it is negative: with length
        // 2, -0.5 gives ((-0.5 % 2) + 2) % 2 = 1.5. Non-looping clips clamp to [0, maxLength]
        // instead.
        val wrappedTarget = if (animation.effectiveLoop == AnimationLoop.TRUE) {
            val length = animation.maxLength
            ((target % length) + length) % length
        } else {
            target.coerceIn(0f, animation.maxLength)
        }
        animation.setTime(wrappedTarget)
        prevAnimTime = wrappedTarget
        playbackElapsed = wrappedTarget
        // An empty tick range at the new time records the seek as a jump and not as elapsed
        // playback.
        animation.recordAssetTickRange(wrappedTarget, wrappedTarget, 0f, 0f)
    }

}
