package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.notifications.particle.ActionParticleWindowRuntime
import cn.velvatec.action.notifications.projectile.ActionArrowWindowRuntime
import cn.velvatec.action.notifications.sound.ActionSoundWindowRuntime
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowRuntime
import cn.velvatec.action.runtime.playback.ActionMarkerEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackControlAcceptance
import cn.velvatec.action.runtime.playback.ActionPlaybackControlSnapshot
import cn.velvatec.action.runtime.playback.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionPlaybackStep
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.model.ModelIndex
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import org.slf4j.Logger

class ActionSlotPlaybackSampler : ClipNode() {
    private var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
    private var lastActionPoseSampleFailureSignature: String = ""
    private val actionLogger: Logger = DbeCore.logger("ActionSlotSampler")

    private var playbackInstanceId: UUID? = null
    private var playbackInstanceOwner: WeakReference<Any>? = null
    private var actionControlOwner: WeakReference<Any>? = null
    private var actionControlTarget: ActionPlaybackControlTarget? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var runtimeSide: String = "UNKNOWN"
    private var runtimeEntity: String = "unknown"
    private var playbackAuthoritative = false
    private var actionClockDiscontinuityRevision = 0L
    private var lastSynchronizedActionCycle = Long.MIN_VALUE
    private var pendingSequenceSampleDiscontinuity = false
    private var lastAppliedClockSyncSessionId = Long.MIN_VALUE
    private var lastAppliedClockDiscontinuityRevision = Long.MIN_VALUE
    private var lastAppliedClockSectionJumpTargetTime: Double? = null
    private var lastActionSectionJumpTargetTime: Double? = null
    private val pendingActionTimeJumps = ArrayDeque<PendingActionTimeJump>()
    private val pendingActionTimeJumpLock = Any()
    private var lastStartedPlaybackRequest: PlaybackRequestIdentity? = null
    private var fallbackPlaybackFrameSequence = 0L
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
    private var animationSequence: ActionAnimationSequence? = null
    private var actionRootMotionModelIndex: ModelIndex? = null
    private var terminalBindingResolutionFailure = false

    private var bindingAnnounced = false

    private fun logStep(step: ActionPlaybackStep) {
        val runtimeInstance = playbackInstanceId?.toString() ?: "none"
        // The token and sequence are read once per step, so every event logged from the same step
        // carries identical values.
        val requestToken = currentPlaybackRequestToken().ifBlank { "none" }
        val actionSequence = currentPlaybackSequence()

        step.events.forEach { event ->
            when (event) {
                is ActionWindowEvent -> when (event.phase) {
                    cn.velvatec.action.runtime.playback.ActionWindowPhase.ENTER -> {
                        if (AnimationFlowTrace.enabled()) {
                            // Every log call is guarded by AnimationFlowTrace.enabled(), so no
                            // formatting or argument work is done while tracing is off.
                            actionLogger.debug("[ActionRuntime] window_enter side={} entity={} node={} action={} instance={} requestToken={} playbackSequence={} type={} name={} time={} cycle={}",
                                runtimeSide,
                                runtimeEntity,
                                definition.id,
                                resolvedActionId,
                                runtimeInstance,
                                requestToken,
                                actionSequence,
                                event.window.typeId,
                                event.window.name,
                                formatTime(event.time),
                                event.cycle)
                        }
                    }
                    cn.velvatec.action.runtime.playback.ActionWindowPhase.EXIT -> {
                        if (AnimationFlowTrace.enabled()) {
                            actionLogger.debug("[ActionRuntime] window_exit side={} entity={} node={} action={} instance={} requestToken={} playbackSequence={} type={} name={} time={} cycle={} reason={}",
                                runtimeSide,
                                runtimeEntity,
                                definition.id,
                                resolvedActionId,
                                runtimeInstance,
                                requestToken,
                                actionSequence,
                                event.window.typeId,
                                event.window.name,
                                formatTime(event.time),
                                event.cycle,
                                event.exitReason)
                        }
                    }
                    cn.velvatec.action.runtime.playback.ActionWindowPhase.UPDATE -> {
                        // Update events are not logged.
                    }
                }
                is ActionMarkerEvent -> {
                    if (AnimationFlowTrace.enabled()) {
                        actionLogger.debug("[ActionRuntime] marker side={} entity={} node={} action={} instance={} requestToken={} playbackSequence={} type={} name={} time={} cycle={}",
                            runtimeSide,
                            runtimeEntity,
                            definition.id,
                            resolvedActionId,
                            runtimeInstance,
                            requestToken,
                            actionSequence,
                            event.marker.typeId,
                            event.marker.name,
                            formatTime(event.time),
                            event.cycle)
                    }
                }
                is ActionPlaybackEvent -> {
                    if (AnimationFlowTrace.enabled()) {
                        actionLogger.debug("[ActionRuntime] playback side={} entity={} node={} action={} instance={} requestToken={} playbackSequence={} lastStartedRequest={} status={} signal={} time={} cycle={}",
                            runtimeSide,
                            runtimeEntity,
                            definition.id,
                            resolvedActionId,
                            runtimeInstance,
                            requestToken,
                            actionSequence,
                            lastStartedPlaybackRequest,
                            step.snapshot.status,
                            event.signal,
                            formatTime(event.time),
                            event.cycle)
                    }
                }
            }
        }
    }

    private var lastProgressBucket = Long.MIN_VALUE
    private var lastProgressCycle = Long.MIN_VALUE

    private fun logProgress(step: ActionPlaybackStep) {
        val snapshot = step.snapshot
        // Progress is logged only while the status is PLAYING, and non-PLAYING steps leave the
        // throttle state untouched.
        if (snapshot.status != ActionPlaybackStatus.PLAYING) return

        // Throttle progress logs: log once per 0.5 position bucket per cycle.
        val bucket = (snapshot.position / 0.5).toLong()
        if (snapshot.cycle == lastProgressCycle && bucket == lastProgressBucket) return
        lastProgressCycle = snapshot.cycle
        lastProgressBucket = bucket

        val clipTime = currentPlaybackSampleTime()
        if (AnimationFlowTrace.enabled()) {
            actionLogger.debug("[ActionRuntime] progress side={} entity={} node={} action={} instance={} requestToken={} playbackSequence={} actionTime={} clipTime={} length={} cycle={} windows={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedActionId,
                playbackInstanceId ?: "none",
                currentPlaybackRequestToken().ifBlank { "none" },
                currentPlaybackSequence(),
                formatTime(snapshot.position),
                clipTime?.let(::formatTime) ?: "unavailable",
                formatTime(snapshot.animationLength),
                snapshot.cycle,
                snapshot.activeWindowIds.size)
        }
    }

    private fun resolvePlayRate(context: GraphContext): Double {
        // NaN is used as the default so that a missing "playSpeed" can be told apart from a real
        // value, which lets "play_speed" act as the fallback.
        val preferred = getFloatParameter("playSpeed", Float.NaN, context)
        val fallbackPreferred = if (preferred.isFinite()) {
            preferred
        } else {
            getFloatParameter("play_speed", 1.0f, context)
        }
        // A rate that is non-finite, zero or negative falls back to 1.0, so the returned rate is
        // always finite and positive.
        val resolved = if (fallbackPreferred.isFinite() && fallbackPreferred > 0.0f) {
            fallbackPreferred.toDouble()
        } else {
            1.0
        }
        return resolved
    }

    private fun stringParameter(context: GraphContext, primary: String, alias: String): String {
        val first = getStringParameter(primary, "", context)
        // The alias is read only when the primary value is blank. The chosen value is trimmed, so
        // a primary made only of whitespace falls through to the alias.
        val raw = if (first.isNotBlank()) first else getStringParameter(alias, "", context)
        return raw.trim()
    }

    private fun clearRuntimeState() {
        particleWindowRuntime.clear()
        bladeTrailWindowRuntime.clear()
        soundWindowRuntime.resetTracking()
        arrowWindowRuntime.resetTracking()
        // Control is unregistered before the session state below is cleared.
        unregisterActionControl()
        // Both the current instance and every outgoing instance are removed under the same owner.
        // This happens before the owner reference is cleared further down, because once
        // playbackInstanceOwner is null, get() would pass null to removeAction.
        ActionPlaybackManager.removeAction(playbackInstanceOwner?.get(), playbackInstanceId)
        outgoingPlaybackInstanceIds.forEach { instanceId ->
            ActionPlaybackManager.removeAction(playbackInstanceOwner?.get(), instanceId)
        }
        outgoingPlaybackInstanceIds.clear()
        outgoingPoseInstances.clear()
        clipUpdateEvaluationDelegating = false
        playbackInstanceId = null
        playbackInstanceOwner = null
        externalBinding = null
        boundResolvedSegmentAnimations = emptyMap()
        terminalFailureResolvedSegmentAnimations = emptyMap()
        animationSequence = null
        actionRootMotionModelIndex = null
        lastActionPoseSampleFailureSignature = ""
        fallbackPlaybackFrameSequence = 0L
        // The pending time-jump queue is cleared under its lock, because the queue is guarded by
        // pendingActionTimeJumpLock.
        synchronized(pendingActionTimeJumpLock) { pendingActionTimeJumps.clear() }
        actionPlaybackSequence = 0L
        playbackAuthoritative = false
        actionClockDiscontinuityRevision = 0L
        lastSynchronizedActionCycle = Long.MIN_VALUE
        pendingSequenceSampleDiscontinuity = false
        // The clock sync session id is not reset here, unlike the discontinuity revision and the
        // jump target time, so lastAppliedClockSyncSessionId carries over across a clear.
        lastAppliedClockDiscontinuityRevision = Long.MIN_VALUE
        lastAppliedClockSectionJumpTargetTime = null
        lastActionSectionJumpTargetTime = null
        terminalBindingResolutionFailure = false
        bindingAnnounced = false
        lastProgressBucket = Long.MIN_VALUE
        lastProgressCycle = Long.MIN_VALUE
    }

    // Exposes the created session to ActionPlaybackController under the context's animatable owner.
    private fun registerActionControl(
        context: GraphContext,
        created: ActionPlaybackSession,
        authoritative: Boolean
    ) {
        // Any previous registration is dropped first, so at most one control target from this node
        // is registered at a time. If the context has no animatable owner, nothing is registered,
        // and the old target stays removed.
        unregisterActionControl()
        val animatable = context.animatable
        val owner = animatable.animatable ?: return
        // The pack, action and slot ids are captured as values at registration time. Snapshots
        // keep reporting them even if the resolved ids change before the next registration.
        val controlPackId = resolvedPackId
        val controlActionId = resolvedActionId
        val controlSlotId = slotPlaybackRequest?.slotId.orEmpty()
        // Only a weak reference to the owner is held, so registering control does not keep the
        // animatable alive. Calling get() on it can later return null.
        actionControlOwner = WeakReference(owner)
        val controlTarget = ActionPlaybackControlTarget(
            {
                val selected = getSession()
                // The snapshot provider answers only while this node's current session is still
                // the same session that was registered. Once a newer session has replaced it, the
                // provider returns null, so the controller never reports state from a superseded
                // session.
                if (selected !== created) {
                    null
                } else {
                    val snapshot = created.snapshot()
                    ActionPlaybackControlSnapshot(
                        packId = controlPackId,
                        actionId = controlActionId,
                        actionSequence = currentActionPlaybackSequence(),
                        requestToken = currentPlaybackRequestToken(),
                        authoritative = authoritative,
                        status = snapshot.status,
                        position = snapshot.position,
                        animationLength = snapshot.animationLength,
                        sectionTimes = created.sectionTimesByName(),
                        currentSectionName = created.currentSectionName(),
                        clockSyncSessionId = lastAppliedClockSyncSessionId,
                        clockDiscontinuityRevision = lastAppliedClockDiscontinuityRevision,
                        clockSectionJumpTargetTime = lastAppliedClockSectionJumpTargetTime,
                        slotId = controlSlotId
                    )
                }
            },
            { _, targetTime ->
                if (!created.play(targetTime)) {
                    // A play that the session rejects returns null and leaves the sequence counter
                    // and instance id unchanged.
                    null
                } else {
                    // A play that was accepted starts a new playback sequence. The instance id is
                    // taken from the session's execution snapshot, and the binding-failure,
                    // announcement and progress-throttle state are reset so the restarted run logs
                    // and binds afresh.
                    actionPlaybackSequence += 1L
                    noteActionPlaybackReplayBoundary("play", currentActionPlaybackSequence())
                    playbackInstanceId = created.executionSnapshot().instanceId
                    terminalBindingResolutionFailure = false
                    bindingAnnounced = false
                    lastProgressCycle = Long.MIN_VALUE
                    lastProgressBucket = Long.MIN_VALUE
                    val snapshot = created.snapshot()
                    ActionPlaybackControlAcceptance(
                        accepted = true,
                        actionSequence = currentActionPlaybackSequence(),
                        requestToken = currentPlaybackRequestToken(),
                        position = snapshot.position,
                        status = snapshot.status
                    )
                }
            },
            { _, sourceSectionName, nextSectionName ->
                if (getSession() !== created) {
                    false
                } else {
                    // The jump is computed from the session's current position. Clock sync is
                    // applied only when the session returns a result; a null result reports false
                    // and changes nothing.
                    val now = created.snapshot().position
                    val sync = created.jumpToSection(sourceSectionName, nextSectionName, now)
                    if (sync != null) {
                        applyActionSectionJumpSync(sync)
                        // After a section jump, pause or unpause, the progress throttle is reset
                        // to Long.MIN_VALUE, so the next PLAYING step always logs even if it falls
                        // in the same bucket and cycle as before.
                        lastProgressCycle = Long.MIN_VALUE
                        lastProgressBucket = Long.MIN_VALUE
                        true
                    } else {
                        false
                    }
                }
            },
            { _ ->
                created.pause()
                lastProgressCycle = Long.MIN_VALUE
                lastProgressBucket = Long.MIN_VALUE
                true
            },
            { _ ->
                created.unpause()
                lastProgressCycle = Long.MIN_VALUE
                lastProgressBucket = Long.MIN_VALUE
                true
            }
        )
        actionControlTarget = controlTarget
        ActionPlaybackController.register(owner, this, controlTarget)
    }
}
