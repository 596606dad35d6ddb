package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.notifications.particle.ActionParticleWindowRuntime
import cn.velvatec.action.notifications.projectile.ActionArrowWindowRuntime
import cn.velvatec.action.notifications.sound.ActionSoundWindowRuntime
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowRuntime
import cn.velvatec.action.runtime.playback.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashSet

class ActionSlotPlaybackSampler : ClipNode() {
    private var pendingSlotBindingRollback: ActionSlotBindingRollback? = null
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: WeakReference<Any>? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var runtimeSide: String = "UNKNOWN"
    private var runtimeEntity: String = "unknown"
    private val actionLogger: Logger = DbeCore.logger("ActionSlotSampler")
    private var playbackAuthoritative: Boolean = false
    private var actionClockDiscontinuityRevision: Long = 0
    private var pendingSequenceSampleDiscontinuity: Boolean = false
    private val outgoingPlaybackInstanceIds = LinkedHashSet<PlaybackInstanceId>()
    private var externalBinding: ClipExternalBinding? = null
    private var bindingAnnounced: Boolean = false
    private var animationSequence: ActionAnimationSequence? = null
    private var actionControlOwner: WeakReference<Any>? = null
    private var actionControlTarget: ActionPlaybackControlTarget? = null
    private val pendingActionTimeJumps = ArrayDeque<PendingActionTimeJump>()
    private val pendingActionTimeJumpLock = Any()

    private fun rejectPredictedPlayback(
        context: GraphContext,
        expectedSession: ActionPlaybackSession,
        requestToken: String,
    ): Boolean {
        // A collected owner means there is nothing to reject against, so rejection is refused.
        val owner = playbackInstanceOwner?.get() ?: return false
        // The rejection applies only to the exact session and request it was issued for, and never
        // to authoritative playback.
        if (
            getSession() !== expectedSession ||
            playbackAuthoritative ||
            currentPlaybackRequestToken() != requestToken
        ) {
            return false
        }
        // The rejected id is captured before rollback, because rollbackPreparedSlotRequest can
        // replace playbackInstanceId with the restored one.
        val rejectedInstanceId = playbackInstanceId
        val rollback = pendingSlotBindingRollback
        if (rollback != null) {
            // A pending rollback means a previous instance can be restored, so rejection undoes
            // the slot binding instead of interrupting playback.
            rollbackPreparedSlotRequest(rollback, listOfNotNull(rejectedInstanceId))
            val restoredInstanceId = playbackInstanceId
            if (restoredInstanceId != null) {
                // The restored instance is live again, so it leaves the outgoing set and its
                // notifications resume.
                outgoingPlaybackInstanceIds.remove(restoredInstanceId)
                discardOutgoingSampleCache(restoredInstanceId)
                ActionPlaybackManager.resumeActionNotifications(owner, restoredInstanceId)
                    ?.let(::logStep)
            }
            val restored = getSession()
            // Control is registered again only when the restored session can still play; an
            // interrupted or completed session gives up control.
            if (
                restored != null &&
                restored.snapshot().status != ActionPlaybackStatus.INTERRUPTED &&
                restored.snapshot().status != ActionPlaybackStatus.COMPLETED
            ) {
                registerActionControl(context, restored, playbackAuthoritative)
            } else {
                unregisterActionControl()
            }
            if (DbeRuntimeDiagnostics.actionTraceEnabled() && actionLogger.isInfoEnabled) {
                actionLogger.info(
                    "[ActionLifecycleTrace] event=prediction_rejected_rollback entity={} rejected_instance={} restored_instance={} request={}",
                    runtimeEntity,
                    rejectedInstanceId?.value,
                    playbackInstanceId?.value,
                    requestToken,
                )
            }
            return true
        }
        // With no rollback to apply, the rejected prediction is interrupted. A null step means
        // nothing was interrupted, so the call reports false.
        val step = ActionPlaybackManager.interruptAction(owner, rejectedInstanceId) ?: return false
        logStep(step)
        unregisterActionControl()
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && actionLogger.isInfoEnabled) {
            actionLogger.info(
                "[ActionLifecycleTrace] event=prediction_rejected_interrupt entity={} instance={} request={}",
                runtimeEntity,
                rejectedInstanceId?.value,
                requestToken,
            )
        }
        return true
    }

    private fun confirmPredictedPlayback(
        context: GraphContext,
        expectedSession: ActionPlaybackSession,
        requestToken: String,
    ): Boolean {
        // A confirmation for a stale session or request token, or for playback that is already
        // authoritative, is ignored.
        if (
            getSession() !== expectedSession ||
            playbackAuthoritative ||
            currentPlaybackRequestToken() != requestToken
        ) {
            return false
        }
        val owner = playbackInstanceOwner?.get()
        val outgoingInstanceId = pendingSlotBindingRollback?.playbackInstanceId
        // Reconciliation runs only when the rollback still refers to a different instance than the
        // current one and the owner has not been collected.
        if (owner != null && outgoingInstanceId != null && outgoingInstanceId != playbackInstanceId) {
            val incomingSlotId = getSession()?.asset?.slotId.orEmpty()
            val outgoingSlotId = ActionPlaybackManager
                .resolveActionSamplingSnapshot(owner, outgoingInstanceId)
                ?.asset
                ?.slotId
                .orEmpty()
            val incomingGroupId = incomingSlotId.takeIf { it.isNotBlank() }
                ?.let { slotId ->
                    context.graphDefinition.actionSlots.groupForSlot(slotId)?.id
                }
            val outgoingGroupId = outgoingSlotId.takeIf { it.isNotBlank() }
                ?.let { slotId ->
                    context.graphDefinition.actionSlots.groupForSlot(slotId)?.id
                }
            // Slot ids are compared only when the incoming one is non-blank, so two blank slot ids
            // never count as the same slot.
            val sameExplicitSlot = incomingSlotId.isNotBlank() && outgoingSlotId == incomingSlotId
            val sameExplicitGroup = incomingGroupId != null && outgoingGroupId == incomingGroupId
            // An outgoing instance in the same slot or slot group is left in the outgoing set and
            // not retired here. Only one in a different slot and group is retired and has its
            // sample cache dropped.
            if (!sameExplicitSlot && !sameExplicitGroup) {
                outgoingPlaybackInstanceIds.remove(outgoingInstanceId)
                ActionPlaybackManager.retireReplacedAction(owner, outgoingInstanceId)
                discardOutgoingSampleCache(outgoingInstanceId)
            }
        }
        // Confirmation makes the prepared slot binding final, so the rollback is dropped and a
        // later rejection falls through to interrupting.
        pendingSlotBindingRollback = null
        return true
    }

    private fun unregisterActionControl() {
        // If the owner has been collected, nothing is unregistered, but the local references are
        // still cleared.
        actionControlOwner?.get()?.let { entity ->
            ActionPlaybackController.unregister(entity, this)
        }
        actionControlOwner = null
        actionControlTarget = null
    }

    private fun applyPendingActionTimeJumps(
        context: GraphContext,
        current: ActionPlaybackSession,
    ) {
        // The queue is drained under the lock, and the jumps are applied outside it so that
        // manager calls never run while the lock is held.
        val pending = synchronized(pendingActionTimeJumpLock) {
            buildList {
                while (pendingActionTimeJumps.isNotEmpty()) {
                    add(pendingActionTimeJumps.removeFirst())
                }
            }
        }
        // Each jump must still match the current session, pack, action, request sequence and
        // token. Jumps queued for a replaced request are dropped and not retried.
        pending.forEach { command ->
            if (
                current !== command.session ||
                resolvedPackId != command.packId ||
                resolvedActionId != command.actionId ||
                currentActionPlaybackSequence() != command.requestSequence ||
                currentPlaybackRequestToken() != command.requestToken
            ) {
                return@forEach
            }
            val snapshot = current.snapshot()
            // Only playing or paused sessions can jump; other states drop the command.
            if (
                snapshot.status != ActionPlaybackStatus.PLAYING &&
                snapshot.status != ActionPlaybackStatus.PAUSED
            ) {
                return@forEach
            }
            val step = ActionPlaybackManager.jumpActionWithinAction(
                playbackInstanceOwner?.get(),
                playbackInstanceId,
                command.targetTime,
            ) ?: return@forEach
            // Only the server advances the discontinuity revision, while every side marks the next
            // sequence sample as discontinuous.
            if (runtimeSide == "SERVER") advanceClockDiscontinuityRevision()
            pendingSequenceSampleDiscontinuity = true
            // The sequence sample is resynchronised to the post-jump position before the step's
            // events reach the notification runtimes.
            synchronizeSequenceSample(context, step.snapshot.position)
            particleWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            bladeTrailWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            soundWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            arrowWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            logStep(step)
        }
    }

    private fun interruptAndClearRuntimeState() {
        // Interrupt events are consumed with a null entity, so the window runtimes can close their
        // state without an entity.
        ActionPlaybackManager.interruptAction(playbackInstanceOwner?.get(), playbackInstanceId)?.let { step ->
            particleWindowRuntime.consume(null, step.events)
            bladeTrailWindowRuntime.consume(null, step.events)
            soundWindowRuntime.consume(null, step.events)
            arrowWindowRuntime.consume(null, step.events)
            logStep(step)
        }
        // Runtime state is cleared even when the interrupt returns no step.
        clearRuntimeState()
    }

    private fun announceBinding(current: ActionPlaybackSession) {
        // The binding is announced once per binding; the flag is set even when tracing is off, so
        // turning tracing on later logs nothing for this binding.
        if (bindingAnnounced) return
        bindingAnnounced = true
        val snapshot = current.snapshot()
        if (AnimationFlowTrace.enabled()) {
            actionLogger.debug(
                "[ActionRuntime] bound side={} entity={} node={} pack={} action={} animation={} segment={}/{} segmentId={} length={} mode={} rate={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                externalBinding?.animationName.orEmpty(),
                1,
                animationSequence?.segments?.size ?: 0,
                animationSequence?.segments?.firstOrNull()?.id,
                formatTime(snapshot.animationLength),
                snapshot.mode,
                formatTime(snapshot.playRate),
            )
        }
    }

    // Wraps back to 1 instead of overflowing.
    private fun advanceClockDiscontinuityRevision() {
        actionClockDiscontinuityRevision =
            if (actionClockDiscontinuityRevision == Long.MAX_VALUE) 1L else actionClockDiscontinuityRevision + 1L
    }
    private val particleWindowRuntime = ActionParticleWindowRuntime()
    private val bladeTrailWindowRuntime = ActionBladeTrailWindowRuntime()
    private val soundWindowRuntime = ActionSoundWindowRuntime()
    private val arrowWindowRuntime = ActionArrowWindowRuntime()
}
