package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.notifications.particle.ActionParticleWindowRuntime
import cn.velvatec.action.notifications.projectile.ActionArrowWindowRuntime
import cn.velvatec.action.notifications.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.notifications.sound.ActionSoundWindowRuntime
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowRuntime
import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackSignal
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.runtime.timeline.ActionHitStopRuntime
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectExecutor
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

import java.lang.ref.WeakReference
import kotlin.math.abs
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger

open class ActionSlotPlaybackSampler : ClipNode() {
	private var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
	private var pendingSlotDispatchRequest: ActionDispatchRequest? = null
	private var pendingSlotBindingRollback: ActionSlotBindingRollback? = null
	private var slotRequestExecutionRejected: Boolean = false
	private val actionLogger: Logger = DbeCore.logger("ActionSlotSampler")
	private var playbackInstanceId: PlaybackInstanceId? = null
	private var playbackInstanceOwner: WeakReference<Any>? = null
	private var resolvedPackId: String = ""
	private var resolvedActionId: String = ""
	private var loadedAssetRevision: Long = Long.MIN_VALUE
	private var runtimeSide: String = "UNKNOWN"
	private var runtimeEntity: String = "unknown"
	private var playbackAuthoritative: Boolean = false
	private var lastProgressBucket: Long = Long.MIN_VALUE
	private var lastProgressCycle: Long = Long.MIN_VALUE
	private var pendingSequenceSampleDiscontinuity: Boolean = false
	private var lastStartedPlaybackRequest: PlaybackRequestIdentity? = null
	private var lastConsumedDirectPlaybackSequence: Long = 0L
	private val outgoingPlaybackInstanceIds: LinkedHashSet<PlaybackInstanceId> = LinkedHashSet()
	private val particleWindowRuntime: ActionParticleWindowRuntime = ActionParticleWindowRuntime()
	private val bladeTrailWindowRuntime: ActionBladeTrailWindowRuntime = ActionBladeTrailWindowRuntime()
	private val soundWindowRuntime: ActionSoundWindowRuntime = ActionSoundWindowRuntime()
	private val arrowWindowRuntime: ActionArrowWindowRuntime = ActionArrowWindowRuntime()
	private var bindingAnnounced: Boolean = false

	protected open fun createActionWindowEffectExecutor(serverEntity: Entity?): ActionWindowEffectExecutor =
		(serverEntity as? LivingEntity)?.let(::ActionWindowGameplayEffectExecutor)
			?: ActionWindowEffectExecutor.NONE

	override fun onUpdate(context: UpdateContext) {
		super.onUpdate(context)
		val graphContext = context.graphContext ?: return

		val currentRevision = if (resolvedActionId.isBlank()) {
			loadedAssetRevision
		} else {
			ActionAssetStorage.officialRevision(resolvedPackId, resolvedActionId)
		}
		if (shouldReloadActionAsset(
				playbackInstanceId != null,
				loadedAssetRevision,
				currentRevision,
			)
		) {
			if (DbeRuntimeDiagnostics.actionTraceEnabled() && actionLogger.isInfoEnabled) {
				actionLogger.info(
					"[ActionRuntime] asset_revision_changed side={} entity={} action={} old={} new={}",
					runtimeSide,
					runtimeEntity,
					resolvedActionId,
					loadedAssetRevision,
					currentRevision,
				)
			}
			resolveExternalBinding(graphContext) ?: return
		}

		var currentSession = getSession()
		if (context.warmupPreload) return
		if (context.updateMode != GraphUpdateMode.ADVANCE) return
		// A parent identity counts only on a restart frame, and it takes precedence over a direct
		// sequence when both are present.
		val parentRequestIdentity = context.playbackRequestIdentity
			?.takeIf { context.playbackRestart }
			?.normalizedOrNull()
		val directPlaybackSequence = currentPlaybackSequence()
		// A direct sequence is consumed once: it yields an identity only when it exceeds the last
		// consumed value, so the same sequence never restarts playback twice.
		val directPlaybackRequestIdentity = directPlaybackSequence
			.takeIf { it > lastConsumedDirectPlaybackSequence }
			?.let { PlaybackRequestIdentity("direct:${getDefinition().id}", it) }
		directPlaybackRequestIdentity?.let {
			lastConsumedDirectPlaybackSequence = it.sequence
		}
		val requestIdentity = parentRequestIdentity ?: directPlaybackRequestIdentity
		val weightIsZero = context.weight <= 0.0001f
		val sessionIsPlaying = currentSession?.snapshot()?.status == ActionPlaybackStatus.PLAYING
		// With near-zero weight, no new request and no playing session there is nothing to
		// advance, so the node does no playback work this frame.
		if (weightIsZero && requestIdentity == null && !sessionIsPlaying) return
		var newRequest = false
		if (requestIdentity != null) {
			// A request needs a bound instance; if none exists and the external binding cannot be
			// resolved, the request is dropped.
			if (playbackInstanceId == null && resolveExternalBinding(graphContext) == null) return
			val previousScopedId = playbackInstanceId
			val slotRequestRollback = pendingSlotBindingRollback
			val rollback = slotRequestRollback
				?: captureSlotBindingRollback(slotPlaybackRequest)
			val previousPreparedInstanceId = slotRequestRollback?.playbackInstanceId
				?: previousScopedId
			val scope = playbackInstanceOwner?.get()
			// Authority comes from the staged request first, then the animatable's level, then the
			// owner entity's level; with none of them known the dispatch is treated as
			// authoritative.
			val authoritativeDispatch = pendingSlotDispatchRequest?.authoritative
				?: graphContext.animatable.getAnimLevel()?.let { !it.isClientSide }
				?: (scope as? Entity)?.level()?.let { !it.isClientSide }
				?: true
			// START is used only when nothing is fading out and the session is neither playing nor
			// paused; a paused session is replaced rather than started over it.
			val fallbackDispatchOperation =
				if (outgoingPlaybackInstanceIds.isEmpty() && currentSession?.snapshot()?.status != ActionPlaybackStatus.PLAYING)
					if (currentSession?.snapshot()?.status == ActionPlaybackStatus.PAUSED)
						ActionDispatchOperation.ACTION_REPLACE
					else
						ActionDispatchOperation.ACTION_START
				else
					ActionDispatchOperation.ACTION_REPLACE
			// A staged slot dispatch wins over the fallback; it is re-issued as the EXECUTION
			// phase with the owner and authority resolved for this frame.
			val request = pendingSlotDispatchRequest?.copy(
				phase = ActionDispatchPhase.EXECUTION,
				owner = scope,
				authoritative = authoritativeDispatch,
			) ?: ActionDispatchRequest(
				operation = fallbackDispatchOperation,
				owner = scope,
				packId = resolvedPackId,
				actionId = resolvedActionId,
				slotId = slotPlaybackRequest?.slotId.orEmpty(),
				startingSectionName = slotPlaybackRequest?.startingSectionName.orEmpty(),
				source = slotPlaybackRequest?.requestId?.takeIf(String::isNotBlank) ?: requestIdentity.source,
				sequence = requestIdentity.sequence,
				authoritative = authoritativeDispatch,
			)
			val requestResult = ActionPlaybackManager.beginActionRequest(
				scope,
				playbackInstanceId,
				requestIdentity.sequence,
				requestIdentity.source,
				{ instanceId, createdSession, interruptedStep, authoritative ->
					interruptedStep?.let(::logStep)
					playbackInstanceId = instanceId
					currentSession = createdSession
					playbackAuthoritative = authoritative
					lastStartedPlaybackRequest = requestIdentity
					preparePlaybackInstanceStart()
					bindingAnnounced = false
					registerActionControl(graphContext, createdSession, authoritative)
				},
				request,
			)
			// The staged dispatch is cleared whatever the outcome, so a rejected request is not
			// retried on the next frame.
			pendingSlotDispatchRequest = null
			if (requestResult == null) {
				actionLogger.warn(
					"[ActionLifecycleTrace] event=request_rejected side={} entity={} slot={} action={} previous_instance={} candidate_instance={} outgoing_instances={} request={} sequence={}",
					runtimeSide,
					runtimeEntity,
					slotPlaybackRequest?.slotId.orEmpty(),
					resolvedActionId,
					previousScopedId?.value,
					playbackInstanceId?.value,
					outgoingPlaybackInstanceIds.joinToString(",") { it.value.toString() },
					requestIdentity.source,
					requestIdentity.sequence,
				)
				// Only a staged slot request is rolled back and flagged as rejected; a
				// graph-driven request that is refused leaves the current binding in place.
				if (slotRequestRollback != null) {
					rollbackPreparedSlotRequest()
					slotRequestExecutionRejected = true
				}
				return
			}
			// An existing instance was reused, so the start callback did not run; adopt the
			// returned instance and session here instead.
			if (!requestResult.created) {
				playbackInstanceId = requestResult.instanceId
				currentSession = requestResult.session
				pendingSlotBindingRollback = null
			}
			lastProgressBucket = Long.MIN_VALUE
			lastProgressCycle = Long.MIN_VALUE
			if (requestResult.created) {
				val startedStep = requestResult.startedStep
				// Created without a started step: undo the prepared binding for every id involved,
				// then re-register control against whatever session is now current, or unregister
				// if none.
				if (startedStep == null) {
					rollbackPreparedSlotRequest(
						rollback,
						listOfNotNull(
							previousScopedId,
							playbackInstanceId,
							requestResult.instanceId,
						),
					)
					currentSession = getSession()
					currentSession?.let {
						registerActionControl(graphContext, it, playbackAuthoritative)
					} ?: unregisterActionControl()
					slotRequestExecutionRejected = slotRequestRollback != null
					return
				}
				// The slot request is confirmed only when both its sequence and its
				// "action_slot:<slotId>" source match the identity just started.
				val confirmedSlotRequest = slotPlaybackRequest?.takeIf {
					it.sequence == requestIdentity.sequence &&
						requestIdentity.source == "action_slot:${it.slotId}"
				}
				val predictedLocally = confirmedSlotRequest?.let {
					val ownerEntity = scope as? Entity
					val predictionStarted = scope?.let { owner ->
						ActionInputPredictionRuntime.markStarted(owner, it.requestId)
					} ?: false
					// With no local prediction and no requirement to sync before playback, a
					// server-side owner sends the slot request to clients after playback has
					// started.
					if (!predictionStarted && !it.syncBeforePlayback && ownerEntity?.level()?.isClientSide == false) {
						ActionSlotPlaybackRequestSyncPayload.send(ownerEntity, it)
					}
					predictionStarted
				} ?: false
				val rejectedBeforeStart = slotPlaybackRequest?.let {
					ActionInputPredictionRuntime.isRejected(scope, it.requestId)
				} ?: false
				// The rollback snapshot is kept only while a local prediction or an early
				// rejection may still need it.
				if (!predictedLocally && !rejectedBeforeStart) pendingSlotBindingRollback = null
				val entity = playbackInstanceOwner?.get()
				val incomingSlotId = getSession()?.asset?.slotId.orEmpty()
				val incomingGroupId = incomingSlotId
					.takeIf(String::isNotBlank)
					?.let { graphContext.graphDefinition.actionSlots.groupForSlot(it)?.id }
				val replacedInstanceRoots = buildSet {
					addAll(outgoingPlaybackInstanceIds)
					previousPreparedInstanceId
						?.takeIf { it != requestResult.instanceId }
						?.let { add(it) }
				}
				// Instances sharing the incoming slot or slot group stay as outgoing instances; the rest are retired.
				replacedInstanceRoots.forEach { outgoingPlaybackInstanceId ->
					val outgoingSlotId = ActionPlaybackManager.resolveActionSamplingSnapshot(entity, outgoingPlaybackInstanceId)
						?.asset
						?.slotId
						.orEmpty()
					val outgoingGroupId = outgoingSlotId
						.takeIf(String::isNotBlank)
						?.let { graphContext.graphDefinition.actionSlots.groupForSlot(it)?.id }
					// The outgoing instance the pending rollback would restore is never retired,
					// so a rejected prediction can fall back to it.
					val preserveForPredictedRollback = (predictedLocally || rejectedBeforeStart) &&
						outgoingPlaybackInstanceId == pendingSlotBindingRollback?.playbackInstanceId
					val sameExplicitSlot = incomingSlotId.isNotBlank() && outgoingSlotId == incomingSlotId
					val shouldRetire =
						!preserveForPredictedRollback &&
							!sameExplicitSlot &&
							(
								incomingGroupId == null ||
									outgoingGroupId != incomingGroupId
							)
					if (shouldRetire) {
						outgoingPlaybackInstanceIds.remove(outgoingPlaybackInstanceId)
						ActionPlaybackManager.retireReplacedAction(entity, outgoingPlaybackInstanceId)
						discardOutgoingSampleCache(outgoingPlaybackInstanceId)
					} else {
						outgoingPlaybackInstanceIds.add(outgoingPlaybackInstanceId)
						ActionPlaybackManager.stopActionNotifications(entity, outgoingPlaybackInstanceId)
					}
				}
				// Window runtimes are reset before the start events are consumed so effects from
				// the replaced action do not carry over.
				newRequest = true
				particleWindowRuntime.clear()
				bladeTrailWindowRuntime.clear()
				soundWindowRuntime.resetTracking()
				arrowWindowRuntime.resetTracking()
				particleWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, startedStep.events)
				bladeTrailWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, startedStep.events)
				soundWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, startedStep.events)
				arrowWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, startedStep.events)
				logStep(startedStep)
			}
		}
		val activeSession = currentSession ?: return
		// An interrupted session is not advanced or sampled further.
		if (activeSession.snapshot().status == ActionPlaybackStatus.INTERRUPTED) return
		val predictionScope = playbackInstanceOwner?.get()
		if (ActionInputPredictionRuntime.isRejected(
				predictionScope,
				currentPlaybackRequestToken(),
			)
		) {
			rejectPredictedPlayback(graphContext, activeSession, currentPlaybackRequestToken())
			return
		}
		announceBinding(activeSession)

		if (newRequest) {
			synchronizeSequenceSample(
				graphContext,
				activeSession.snapshot().position,
			)
		}

		// A new request at zero weight only keeps outgoing instances moving; the incoming one
		// holds its start position until it gains weight.
		if (newRequest && weightIsZero) {
			advanceOutgoingPlaybackInstances(
				context,
				authoredPlaybackDelta(context),
			)
			return
		}
		applyPendingActionTimeJumps(graphContext, activeSession)
		val sessionPlaybackRate = resolvePlayRate(graphContext) *
			ActionHitStopRuntime.multiplier(playbackInstanceOwner?.get())
		synchronizeExternalPlaybackSpeed(sessionPlaybackRate.toFloat())
		// The play rate is pushed to the manager only when it differs by more than 1e-6, avoiding
		// an update on every frame.
		if (abs(activeSession.snapshot().playRate - sessionPlaybackRate) > 0.000001) {
			ActionPlaybackManager.setActionPlayRate(
				playbackInstanceOwner?.get(),
				playbackInstanceId,
				sessionPlaybackRate,
			)
		}
		val clockAdvanceScale = applyAuthoritativeClockSync(context, activeSession)
		val deltaSeconds = authoredPlaybackDelta(context) * clockAdvanceScale
		val frameKey = actionPlaybackFrameKey(context)
		// Mapped input is routed before advancing when input is already pending, and otherwise
		// after advancing so input arriving during the step is still handled.
		val mappedInputWasRouted = ActionPlaybackManager.hasPendingMappedInput(
			playbackInstanceOwner?.get(),
			playbackInstanceId,
		) && routeMappedInput(graphContext)
		val frameSnapshot = ActionPlaybackManager.advanceAction(
			playbackInstanceOwner?.get(),
			playbackInstanceId,
			frameKey,
			deltaSeconds,
		) ?: return
		advanceOutgoingPlaybackInstances(context, deltaSeconds)
		if (!mappedInputWasRouted) routeMappedInput(graphContext)
		// A snapshot that is not fresh was already advanced for this frame key; republish it
		// unchanged and resample without emitting its events again.
		if (!frameSnapshot.fresh) {
			val published = ActionPlaybackManager.updateActionFrameSnapshot(
				playbackInstanceOwner?.get(),
				playbackInstanceId,
				frameKey,
				frameSnapshot.step,
				frameSnapshot.step,
			)
			if (published) {
				synchronizeSequenceSample(
					graphContext,
					frameSnapshot.step.snapshot.position,
				)
			}
			return
		}
		// With no time elapsed, the step is republished without window-close sync or effect
		// consumption; only the clock is broadcast.
		if (deltaSeconds <= 0.0) {
			val published = ActionPlaybackManager.updateActionFrameSnapshot(
				playbackInstanceOwner?.get(),
				playbackInstanceId,
				frameKey,
				frameSnapshot.step,
				frameSnapshot.step,
			)
			if (published) {
				synchronizeSequenceSample(
					graphContext,
					frameSnapshot.step.snapshot.position,
				)
				broadcastAuthoritativeClock(graphContext, activeSession)
			}
			return
		}
		val rawStep = frameSnapshot.step
		val step = applyAuthoritativeWindowCloseSync(context, activeSession, rawStep)
		val published = ActionPlaybackManager.updateActionFrameSnapshot(
			playbackInstanceOwner?.get(),
			playbackInstanceId,
			frameKey,
			rawStep,
			step,
		)
		// If the snapshot was not published this caller does not own the frame, so effects and
		// broadcasts are skipped to avoid duplicates.
		if (!published) {
			return
		}
		val sessionJumpedThisFrame = step.events.any {
			it is ActionPlaybackEvent && it.signal == ActionPlaybackSignal.JUMPED
		}
		// A jump marks the next sample as discontinuous; on the server it also bumps the clock
		// discontinuity revision so clients can tell the jump from drift.
		if (sessionJumpedThisFrame) {
			pendingSequenceSampleDiscontinuity = true
			if (runtimeSide == "SERVER") {
				advanceClockDiscontinuityRevision()
			}
		}
		synchronizeSequenceSample(
			graphContext,
			step.snapshot.position,
		)
		particleWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, step.events)
		bladeTrailWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, step.events)
		soundWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, step.events)
		arrowWindowRuntime.consume(graphContext.animatable.getAnimatable() as? Entity, step.events)
		logStep(step)
		broadcastAuthoritativeClock(graphContext, activeSession)
		broadcastAuthoritativeWindowCloses(graphContext, step)
		logProgress(step)
	}

	companion object
}
