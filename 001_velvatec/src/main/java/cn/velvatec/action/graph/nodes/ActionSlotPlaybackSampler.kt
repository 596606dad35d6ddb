package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.notifications.particle.ActionParticleWindowRuntime
import cn.velvatec.action.notifications.projectile.ActionArrowWindowRuntime
import cn.velvatec.action.notifications.sound.ActionSoundWindowRuntime
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowRuntime
import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.UUID
import org.slf4j.LoggerFactory

open class ActionSlotPlaybackSampler : ClipNode() {
    private val actionLogger = DbeCore.logger("ActionSlotSampler")
    private val actionControlSourceReference = WeakReference<Any>(this)
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: WeakReference<Any>? = null

    private var resolvedPackId = ""
    private var resolvedActionId = ""
    private var loadedAssetRevision = Long.MIN_VALUE
    private var runtimeSide = "UNKNOWN"
    private var runtimeEntity = "unknown"
    private var playbackAuthoritative = false
    private var lastProgressBucket = Long.MIN_VALUE
    private var lastProgressCycle = Long.MIN_VALUE
    private var clockSyncSessionId = 0L
    private var lastClockSyncServerTick = Long.MIN_VALUE
    private var lastClockSyncSignature = ""
    private var lastAppliedClockSyncSessionId = Long.MIN_VALUE
    private var lastAppliedClockDiscontinuityRevision = Long.MIN_VALUE
    private var actionClockDiscontinuityRevision = 0L
    private var lastSynchronizedActionCycle = Long.MIN_VALUE
    private var lastSynchronizedPlaybackInstanceId: UUID? = null
    private var pendingSequenceSampleDiscontinuity = false
    private var localPlaybackSessionStartedNanoTime = Long.MIN_VALUE
    private val reloadSyncLogger = LoggerFactory.getLogger(ActionSlotPlaybackSampler::class.java)
    private var lastStartedPlaybackRequest: PlaybackRequestIdentity? = null
    private var lastConsumedDirectPlaybackSequence = 0L
    private var fallbackPlaybackFrameSequence = 0L
    private var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
    private var pendingSlotDispatchRequest: ActionDispatchRequest? = null
    private var pendingSlotBindingRollback: ActionSlotBindingRollback? = null
    private var slotRequestExecutionRejected = false
    private var preserveCurrentBindingForSlotReplacement = false
    private var lastActionPoseSampleFailureSignature = ""
    private var actionPlaybackSerial = 0L
    private var actionPlaybackSequence = 0L
    private val outgoingPlaybackInstanceIds = LinkedHashSet<PlaybackInstanceId>()
    private val particleWindowRuntime = ActionParticleWindowRuntime()
    private val bladeTrailWindowRuntime = ActionBladeTrailWindowRuntime()
    private val soundWindowRuntime = ActionSoundWindowRuntime()
    private val arrowWindowRuntime = ActionArrowWindowRuntime()
    private val outgoingPoseInstances: MutableMap<String, AnimationPlaybackInstance> = LinkedHashMap()
    private var clipUpdateEvaluationDelegating = false
    private var externalBinding: ClipExternalBinding? = null
    private var boundResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var terminalFailureResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var bindingAnnounced = false
    private var terminalBindingResolutionFailure = false
    private var animationSequence: ActionAnimationSequence? = null
    private var actionRootMotionModelIndex: ModelIndex? = null
    private var actionControlOwner: WeakReference<Any>? = null
    private var actionControlTarget: ActionPlaybackControlTarget? = null
    private var lastAppliedClockSectionJumpTargetTime: Double? = null
    private var lastActionSectionJumpTargetTime: Double? = null

    private val pendingActionTimeJumpLock = Any()
    private val pendingActionTimeJumps = ArrayDeque<PendingActionTimeJump>()

    /**
     * Installs the request unconditionally and hands back the one it displaced, so the caller can
     * put it back through restoreAcceptedSlotRequest if authorization or preparation fails.
     * Clearing the failure signature lets a pose-sample failure for the new request be reported
     * again even if it matches the last one.
     */
    internal fun acceptSlotRequest(request: ActionSlotPlaybackRequest): ActionSlotPlaybackRequest? {
        val previous = slotPlaybackRequest
        slotPlaybackRequest = request
        lastActionPoseSampleFailureSignature = ""
        return previous
    }

    /**
     * Asks ActionScheduler whether this request may run, as a replacement when a session is
     * PLAYING or PAUSED, otherwise as a fresh start. Replace ids are only filled for a running
     * session, so a stopped or missing session never names an action to replace.
     */
    internal fun authorizeSlotRequest(
        request: ActionSlotPlaybackRequest,
        owner: Any?,
        authoritative: Boolean
    ): Boolean {
        val activeStatus = session?.snapshot()?.status
        val activeRunning = activeStatus == ActionPlaybackStatus.PLAYING || activeStatus == ActionPlaybackStatus.PAUSED
        val dispatchRequest = ActionDispatchRequest(
            operation = if (activeRunning) ActionDispatchOperation.ACTION_REPLACE
                else ActionDispatchOperation.ACTION_START,
            phase = ActionDispatchPhase.PREPARATION,
            sourceKey = owner,
            replacePackId = if (activeRunning) resolvedPackId else "",
            replaceActionId = if (activeRunning) resolvedActionId else "",
            targetPackId = request.packId,
            targetActionId = request.actionId,
            targetSlotId = request.slotId,
            startingSectionName = request.startingSectionName,
            requestId = request.requestId,
            sequence = request.sequence,
            hasAuthority = authoritative,
            tagRules = request.tagRules
        )
        val accepted = ActionScheduler.evaluate(dispatchRequest).accepted
        // The dispatch request is kept only when accepted; a rejected one leaves
        // pendingSlotDispatchRequest null rather than holding a stale candidate.
        pendingSlotDispatchRequest = dispatchRequest.takeIf { accepted }
        return accepted
    }

    internal fun restoreAcceptedSlotRequest(request: ActionSlotPlaybackRequest?) {
        slotPlaybackRequest = request
        pendingSlotDispatchRequest = null
    }

    /**
     * Returns false when no request is installed or when the binding cannot be resolved; in the
     * latter case the captured rollback restores the prior binding state.
     */
    internal fun prepareAcceptedSlotRequest(
        context: GraphContext,
        previousRequest: ActionSlotPlaybackRequest?
    ): Boolean {
        val request = slotPlaybackRequest ?: return false
        slotRequestExecutionRejected = false
        pendingSlotBindingRollback = null
        // The snapshot is taken before the request token is replaced and before resolution mutates
        // any binding field, so the rollback reflects the state that was live before this request.
        val rollback = captureSlotBindingRollback(previousRequest).also { pendingSlotBindingRollback = it }
        replacePlaybackRequestToken(request.requestId)
        val requestedActionRevision = ActionAssetStorage.officialRevision(request.packId, request.actionId)
        val previousInstanceId = playbackInstanceId
        val hadPlaybackInstance = ActionPlaybackManager.containsAction(
            playbackInstanceOwner?.get(),
            previousInstanceId
        )
        // Fast path: the same pack, action and asset revision are already bound with a live
        // playback instance and identical segment animations, so nothing is re-resolved and the
        // existing instance is named as the one to replace.
        if (isCurrentActionSlotRequestBinding(
                isCurrentActionSlotBinding(
                    hasPlaybackInstance = hadPlaybackInstance,
                    packId = request.packId,
                    actionId = request.actionId,
                    actionRevision = requestedActionRevision,
                    resolvedPackId = resolvedPackId,
                    resolvedActionId = resolvedActionId,
                    loadedAssetRevision = loadedAssetRevision
                ),
                boundResolvedSegmentAnimations,
                request.resolvedSegmentAnimations
            )
        ) {
            pendingSlotDispatchRequest = pendingSlotDispatchRequest?.copy(replaceInstanceId = previousInstanceId)
            return true
        }
        // Read from the rollback because resolveExternalBinding may overwrite resolvedActionId
        // before the trace below is written.
        val previousActionId = rollback.resolvedActionId
        // Keep the current binding in place while the replacement is being resolved.
        preserveCurrentBindingForSlotReplacement = true
        // The finally block guarantees the preserve flag is cleared even if resolution throws, so
        // later resolutions are not left keeping a stale binding.
        val resolved = try {
            resolveExternalBinding(context)
        } finally {
            preserveCurrentBindingForSlotReplacement = false
        }
        if (resolved == null) {
            rollbackPreparedSlotRequest()
            return false
        }
        // The replace target is only set when the previous instance was still registered with
        // ActionPlaybackManager; a vanished instance is not named for replacement.
        pendingSlotDispatchRequest = pendingSlotDispatchRequest?.copy(
            replaceInstanceId = previousInstanceId.takeIf { hadPlaybackInstance }
        )
        // Logged only when resolution produced a different instance id than the one previously
        // registered and tracing is enabled at info level.
        if (hadPlaybackInstance && previousInstanceId?.let { previous ->
                playbackInstanceId != previous
            } == true && DbeRuntimeDiagnostics.actionTraceEnabled() && actionLogger.isInfoEnabled) {
            actionLogger.info(
                "[ActionLifecycleTrace] event=replacement_prepared side={} entity={} slot={} previous_action={} previous_instance={} incoming_action={} candidate_instance={} request={} sequence={}",
                runtimeSide,
                runtimeEntity,
                request.slotId,
                previousActionId,
                previousInstanceId?.value,
                request.actionId,
                playbackInstanceId?.value,
                request.requestId,
                request.sequence
            )
        }
        return true
    }

    /**
     * Read-and-reset: a rejection is reported once, then the flag returns to false.
     */
    internal fun consumeSlotRequestExecutionRejected(): Boolean =
        slotRequestExecutionRejected.also { slotRequestExecutionRejected = false }

    /**
     * A request counts as active only while the session is PLAYING or PAUSED and both its request
     * id and sequence match the current token and sequence; a stopped session never matches.
     */
    internal fun matchesActiveSlotRequest(request: ActionSlotPlaybackRequest): Boolean {
        val snapshot = session?.snapshot()
        val status = snapshot?.status
        return (status == ActionPlaybackStatus.PLAYING || status == ActionPlaybackStatus.PAUSED) &&
            currentPlaybackRequestToken() == request.requestId &&
            currentActionPlaybackSequence() == request.sequence
    }

    /**
     * Drops the request with its pending dispatch, rollback and rejection flag together, so none
     * of them outlives the request it belongs to.
     */
    internal fun clearAcceptedSlotRequest() {
        slotPlaybackRequest = null
        pendingSlotDispatchRequest = null
        pendingSlotBindingRollback = null
        slotRequestExecutionRejected = false
    }

    /**
     * Copies every field that binding resolution can change, including the current request token,
     * so a failed preparation can restore the node exactly. A field added to resolution without
     * being added here will not be rolled back.
     */
    private fun captureSlotBindingRollback(previousRequest: ActionSlotPlaybackRequest?): ActionSlotBindingRollback =
        ActionSlotBindingRollback(
            request = previousRequest,
            boundResolvedSegmentAnimations = boundResolvedSegmentAnimations,
            terminalFailureResolvedSegmentAnimations = terminalFailureResolvedSegmentAnimations,
            resolvedPackId = resolvedPackId,
            resolvedActionId = resolvedActionId,
            loadedAssetRevision = loadedAssetRevision,
            terminalBindingResolutionFailure = terminalBindingResolutionFailure,
            playbackInstanceId = playbackInstanceId,
            playbackInstanceOwner = playbackInstanceOwner,
            externalBinding = externalBinding,
            animationSequence = animationSequence,
            actionRootMotionModelIndex = actionRootMotionModelIndex,
            clockSyncSessionId = clockSyncSessionId,
            lastClockSyncServerTick = lastClockSyncServerTick,
            lastClockSyncSignature = lastClockSyncSignature,
            lastAppliedClockSyncSessionId = lastAppliedClockSyncSessionId,
            lastAppliedClockDiscontinuityRevision = lastAppliedClockDiscontinuityRevision,
            actionClockDiscontinuityRevision = actionClockDiscontinuityRevision,
            lastSynchronizedActionCycle = lastSynchronizedActionCycle,
            lastSynchronizedPlaybackInstanceId = lastSynchronizedPlaybackInstanceId,
            pendingSequenceSampleDiscontinuity = pendingSequenceSampleDiscontinuity,
            localPlaybackSessionStartedNanoTime = localPlaybackSessionStartedNanoTime,
            lastStartedPlaybackRequest = lastStartedPlaybackRequest,
            actionPlaybackSerial = actionPlaybackSerial,
            actionPlaybackSequence = actionPlaybackSequence,
            playbackRequestToken = currentPlaybackRequestToken(),
            playbackAuthoritative = playbackAuthoritative,
            bindingAnnounced = bindingAnnounced,
            lastProgressBucket = lastProgressBucket,
            lastProgressCycle = lastProgressCycle
        )

    companion object {
        // Tolerance for treating two playback rates as equal.
        private const val RATE_EPSILON = 1.0E-6
        // Weights at or below this are treated as inactive.
        private const val ACTIVE_WEIGHT_EPSILON = 0.0001f
        // Progress is logged in buckets of this size, so a message is written at most once per
        // half unit of progress.
        private const val PROGRESS_LOG_INTERVAL = 0.5
    }
}
