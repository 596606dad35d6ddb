package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackStep
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.actionPlaybackTokenForNewSession
import cn.velvatec.action.runtime.playback.isAuthoritativeActionPlaybackToken
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncStore
import cn.velvatec.action.runtime.sync.ActionWindowCloseSync
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncPayload
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncStore
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockAnchor
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockCorrectionMode
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockSynchronizer
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.absoluteValue

class ActionSlotPlaybackSampler : ClipNode() {

    private var playbackInstanceId: UUID? = null
    private var playbackInstanceOwner: WeakReference<Any>? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var runtimeSide: String = "UNKNOWN"
    private var clockSyncSessionId: Long = 0L
    private var actionPlaybackSerial: Long = 0L
    private var actionPlaybackSequence: Long = 0L
    private var lastClockSyncServerTick: Long = Long.MIN_VALUE
    private var lastClockSyncSignature: String = ""
    private var lastAppliedClockSyncSessionId: Long = Long.MIN_VALUE
    private var lastAppliedClockDiscontinuityRevision: Long = Long.MIN_VALUE
    private var actionClockDiscontinuityRevision: Long = 0L
    private var lastAppliedClockSectionJumpTargetTime: Double? = null
    private var lastActionSectionJumpTargetTime: Double? = null
    private var pendingSequenceSampleDiscontinuity: Boolean = false
    private var localPlaybackSessionStartedNanoTime: Long = Long.MIN_VALUE
    private val reloadSyncLogger: Logger = LoggerFactory.getLogger(ActionSlotPlaybackSampler::class.java)

    private fun preparePlaybackInstanceStart() {
        // The serial wraps from Long.MAX_VALUE back to 1, never to zero or a negative value, so
        // the sequence keeps counting without overflowing.
        actionPlaybackSerial = if (actionPlaybackSerial == Long.MAX_VALUE) 1L else actionPlaybackSerial + 1L
        actionPlaybackSequence = actionPlaybackSerial
        localPlaybackSessionStartedNanoTime = System.nanoTime()
        // Only the server allocates clock-sync session ids. A client keeps 0, which stops the
        // broadcast methods from sending anything.
        val authoritativeAllocation = runtimeSide == "SERVER"
        clockSyncSessionId = if (authoritativeAllocation) CLOCK_SYNC_SESSION_IDS.incrementAndGet() else 0L
        replacePlaybackRequestToken(
            actionPlaybackTokenForNewSession(
                current = currentPlaybackRequestToken(),
                authoritativeAllocation = authoritativeAllocation,
                authoritativeSessionId = clockSyncSessionId,
                localPlaybackSequence = currentActionPlaybackSequence()
            )
        )
        // Resetting these forces the first broadcast of the new session to go out at once,
        // whatever happened earlier in the tick.
        lastClockSyncServerTick = Long.MIN_VALUE
        lastClockSyncSignature = ""
    }

    /**
     * Returns a scale for local advance speed, with 1.0 meaning no change. It returns 1.0 on the
     * server, for non-entity owners and when no matching anchor exists.
     */
    private fun applyAuthoritativeClockSync(context: UpdateContext, current: ActionPlaybackSession): Double {
        val clientEntity = context.graphContext?.animatable?.animatable as? Entity ?: return 1.0
        if (!clientEntity.level().isClientSide) return 1.0
        val receivedAt = System.nanoTime()
        val localSequence = currentActionPlaybackSequence()
        val localPlaybackToken = currentPlaybackRequestToken()
        val anchor = ActionPlaybackClockSyncStore.latest(
            ownerUuid = clientEntity.stringUUID,
            actionDefinitionId = definition.id.toString(),
            resolvedPackId = resolvedPackId,
            resolvedActionId = resolvedActionId,
            localSequence = localSequence,
            localPlaybackToken = localPlaybackToken,
            nowNanoTime = receivedAt
        ) ?: return 1.0
        // Without a request token, an anchor from the session already applied is ignored, so the
        // server's clock does not keep overriding local playback once the client has caught up
        // with it.
        if (
            currentPlaybackRequestToken().isBlank() &&
            anchor.anchor.sessionId == lastAppliedClockSyncSessionId
        ) {
            return 1.0
        }
        val target = ActionPlaybackClockSynchronizer.project(
            anchor = anchor,
            nowNanoTime = receivedAt
        )
        val localSnapshot = current.snapshot()
        val localPosition = localSnapshot.position
        // An authoritative token from the server replaces the local one, so later anchors and
        // window-close messages match this playback. A non-authoritative token in the anchor never
        // replaces the local token.
        if (
            currentPlaybackRequestToken() != anchor.anchor.requestToken &&
            isAuthoritativeActionPlaybackToken(anchor.anchor.requestToken)
        ) {
            adoptPlaybackRequestToken(anchor.anchor.requestToken)
        }
        val sessionChanged = anchor.anchor.sessionId != lastAppliedClockSyncSessionId
        val discontinuityChanged = anchor.anchor.discontinuityRevision != lastAppliedClockDiscontinuityRevision
        // A rebase is forced only when the discontinuity revision moves inside the same session. A
        // changed session is already treated as a discontinuity below.
        val forceDiscontinuityRebase = !sessionChanged && discontinuityChanged
        val correction = ActionPlaybackClockSynchronizer.correct(
            currentPosition = localPosition,
            currentAnimationPosition = localSnapshot.cycle,
            status = localSnapshot.status,
            target = target,
            animationLength = current.animationLength,
            mode = current.mode,
            deltaSeconds = context.animationDeltaTime,
            sessionChanged = sessionChanged,
            forceRebase = forceDiscontinuityRebase,
            correctedPositionSink = localSnapshot.position,
            correctedAnimationPositionSink = localSnapshot.cycle,
            retainedOffsetSink = localSnapshot.loopCycle,
            retainedAnimationOffsetSink = localSnapshot.loopCycle,
        )
        // Measures how long before the local playback start the anchor was received, clamped to
        // zero when it arrived later. For example, an anchor received 300 ms before the local
        // start gives 300_000_000 ns, which is above the 250 ms trace threshold.
        val reloadSuspicion =
            (localPlaybackSessionStartedNanoTime - anchor.receivedNanoTime).coerceAtLeast(0L)
        val anchorAgeNanos = (receivedAt - anchor.receivedNanoTime).coerceAtLeast(0L)
        val sequenceMismatch = localPlaybackToken != anchor.anchor.requestToken
        // A new session under a foreign token whose anchor is older than the local start or far off is traced
        val suspiciousFreshSession =
            sessionChanged &&
                sequenceMismatch &&
                (reloadSuspicion >= 250_000_000L || correction.errorSeconds.absoluteValue >= 0.08)
        if (suspiciousFreshSession && DbeRuntimeDiagnostics.animationRequestTraceEnabled()) {
            reloadSyncLogger.warn(
                "[ActionReloadSyncTrace] entity={} action={}:{} localSequence={} localToken={} localPosition={} localStatus={} anchorSession={} anchorSequence={} anchorToken={} anchorPosition={} anchorStatus={} anchorAgeMs={} anchorPredatesSessionMs={} correctionMode={} correctionError={} correctedPosition={}",
                clientEntity.id,
                resolvedPackId,
                resolvedActionId,
                localSequence,
                localPlaybackToken,
                localPosition,
                localSnapshot.status,
                anchor.anchor.sessionId,
                anchor.anchor.requestSequence,
                anchor.anchor.requestToken,
                anchor.anchor.position,
                anchor.anchor.status,
                anchorAgeNanos / 1_000_000L,
                reloadSuspicion / 1_000_000L,
                correction.mode,
                correction.errorSeconds,
                correction.position
            )
        }
        // The applied session, revision and jump target are recorded before the early return on
        // NONE. A skipped correction still counts as applied, so the same revision does not force
        // another rebase.
        lastAppliedClockSyncSessionId = anchor.anchor.sessionId
        lastAppliedClockDiscontinuityRevision = anchor.anchor.discontinuityRevision
        lastAppliedClockSectionJumpTargetTime = anchor.anchor.sectionJumpTargetTime
        if (correction.mode == ActionPlaybackClockCorrectionMode.NONE) {
            return correction.advanceScale
        }
        // The rebase is flagged so the next sequence sample is treated as a discontinuity and not
        // blended from the old position.
        if (forceDiscontinuityRebase) {
            pendingSequenceSampleDiscontinuity = true
        }
        ActionPlaybackManager.synchronizeActionVisualCursor(
            ownerKey = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
            animationPosition = correction.position,
            animationCycle = correction.cycle,
            playbackStatus = correction.status,
            playRate = correction.playRate,
            loopCycle = correction.loopCycle,
            discontinuity = sessionChanged || forceDiscontinuityRebase,
            authoritativeSectionJumpTargetTime = if (forceDiscontinuityRebase) {
                anchor.anchor.sectionJumpTargetTime
            } else {
                null
            }
        )
        return correction.advanceScale
    }

    /**
     * Sends an anchor at most once per game tick, unless the playback state signature changes. A
     * change in the signature sends again within the same tick.
     */
    private fun broadcastAuthoritativeClock(graphContext: GraphContext?, current: ActionPlaybackSession) {
        val serverEntity = graphContext?.animatable?.animatable as? Entity ?: return
        if (serverEntity.level().isClientSide || clockSyncSessionId <= 0L) return
        val gameTime = serverEntity.level().gameTime
        val snapshot = current.snapshot()
        // A change in this signature forces a send even within the same tick
        val signature = buildString {
            append(snapshot.status)
            append(':')
            append(snapshot.playRate)
            append(':')
            append(snapshot.cycle)
            append(':')
            append(snapshot.loopCycle)
            append(':')
            append(actionClockDiscontinuityRevision)
        }
        val stateChanged = signature != lastClockSyncSignature
        // Long.MIN_VALUE marks that nothing has been sent yet for this session, so the first call
        // always sends.
        val correctionDue = lastClockSyncServerTick == Long.MIN_VALUE || gameTime - lastClockSyncServerTick >= 1L
        if (!stateChanged && !correctionDue) return
        lastClockSyncServerTick = gameTime
        lastClockSyncSignature = signature
        // The game time doubles as requestRevision, so anchors sent later carry a higher revision.
        ActionPlaybackClockSyncPayload.send(
            serverEntity,
            ActionPlaybackClockAnchor(
                sessionId = clockSyncSessionId,
                serverGameTime = gameTime,
                ownerUuid = serverEntity.stringUUID,
                resolvedPackId = resolvedPackId,
                resolvedActionId = resolvedActionId,
                actionDefinitionId = definition.id.toString(),
                localSequence = currentActionPlaybackSequence(),
                requestToken = currentPlaybackRequestToken(),
                requestRevision = gameTime,
                position = snapshot.position,
                animationPosition = snapshot.cycle,
                status = snapshot.status,
                playRate = snapshot.playRate,
                animationLength = current.animationLength,
                mode = current.mode,
                discontinuityRevision = actionClockDiscontinuityRevision,
                sectionJumpTargetTime = lastActionSectionJumpTargetTime,
                loopCycle = snapshot.loopCycle
            )
        )
    }

    /**
     * Applies server-sent window closes to the local playback. The base step is returned unchanged
     * when nothing applied, so callers can compare by identity.
     */
    private fun applyAuthoritativeWindowCloseSync(
        context: UpdateContext,
        current: ActionPlaybackSession,
        baseStep: ActionPlaybackStep
    ): ActionPlaybackStep {
        val clientEntity = context.graphContext?.animatable?.animatable as? Entity ?: return baseStep
        if (!clientEntity.level().isClientSide) return baseStep
        var events = baseStep.events
        var snapshot = baseStep.snapshot
        // Messages are looked up by the last applied clock session, so closes only apply after an
        // anchor of their session has been applied.
        val messages = ActionWindowCloseSyncStore.pending(
            sessionId = lastAppliedClockSyncSessionId,
            ownerUuid = clientEntity.stringUUID,
            actionDefinitionId = definition.id.toString(),
            resolvedPackId = resolvedPackId,
            resolvedActionId = resolvedActionId,
            localSequence = currentActionPlaybackSequence(),
            localPlaybackToken = currentPlaybackRequestToken(),
            nowNanoTime = System.nanoTime()
        )
        for (message in messages) {
            // A message is acknowledged only when the manager applied it. Unapplied messages stay
            // pending for a later update.
            val authoritativeStep = ActionPlaybackManager.synchronizeActionWindowClose(
                ownerKey = playbackInstanceOwner?.get(),
                instanceId = playbackInstanceId,
                identity = message.close.windowId,
                position = message.close.animationTime,
                cycle = message.close.cycle
            ) ?: continue
            ActionWindowCloseSyncStore.acknowledge(message)
            if (authoritativeStep.events.isNotEmpty()) {
                // Events from each message are appended in message order, after the local events.
                events = events + authoritativeStep.events
            }
            snapshot = authoritativeStep.snapshot
        }
        // The identity check avoids allocating a new step when no message changed the events or
        // the snapshot.
        return if (events === baseStep.events && snapshot === baseStep.snapshot) {
            baseStep
        } else {
            // The traversed ranges always come from the local step, even when the snapshot was
            // replaced by an authoritative one.
            ActionPlaybackStep(snapshot, events, baseStep.traversedRanges)
        }
    }

    /**
     * Only CLOSE window events are sent. Other window events are left to each side's own playback.
     */
    private fun broadcastAuthoritativeWindowCloses(
        graphContext: GraphContext?,
        step: ActionPlaybackStep
    ) {
        val serverEntity = graphContext?.animatable?.animatable as? Entity ?: return
        if (serverEntity.level().isClientSide || clockSyncSessionId <= 0L) return
        step.events
            .asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { event ->
                event.kind == ActionWindowEvent.Kind.CLOSE
            }
            .forEach { event ->
                ActionWindowCloseSyncPayload.send(
                    serverEntity,
                    ActionWindowCloseSync(
                        sequenceSessionId = clockSyncSessionId,
                        ownerUuid = serverEntity.stringUUID,
                        resolvedPackId = resolvedPackId,
                        resolvedActionId = resolvedActionId,
                        actionDefinitionId = definition.id.toString(),
                        localSequence = currentActionPlaybackSequence(),
                        requestToken = currentPlaybackRequestToken(),
                        identity = event.window.id,
                        cycle = event.cycle,
                        animationTime = event.time
                    )
                )
            }
    }
}
