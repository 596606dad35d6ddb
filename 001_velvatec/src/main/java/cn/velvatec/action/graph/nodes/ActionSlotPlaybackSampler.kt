/*
 * Drives one action playback instance per graph node. A slot request or the graph parameters name
 * an action; resolveExternalBinding loads its asset into a managed instance and a clip binding,
 * and onUpdate starts, advances and publishes that instance on every advancing update. Slot
 * requests pass through acceptSlotRequest, authorizeSlotRequest, prepareAcceptedSlotRequest and
 * then onUpdate. An ActionSlotBindingRollback snapshot restores the earlier binding when
 * preparation, execution or client prediction fails. Replaced instances that share the incoming
 * slot or slot group stay as outgoing instances and are advanced and sampled next to the current
 * one. The server broadcasts clock anchors and window closes, and the client applies them to its
 * own cursor.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.data.ActionPoseSample
import cn.velvatec.action.graph.support.suppressInactiveActionTail
import cn.velvatec.action.graph.support.toRuntimeConfig
import cn.velvatec.action.notifications.particle.ActionParticleWindowRuntime
import cn.velvatec.action.notifications.projectile.ActionArrowWindowRuntime
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionMarkerPresetExecutor
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.notifications.sound.ActionSoundWindowRuntime
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowRuntime
import cn.velvatec.action.runtime.blueprint.ActionMarkerGraphBlueprintExecutor
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor
import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionMarkerEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackControlAcceptance
import cn.velvatec.action.runtime.playback.ActionPlaybackControlSnapshot
import cn.velvatec.action.runtime.playback.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackFrameKey
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackSamplingSnapshot
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackSignal
import cn.velvatec.action.runtime.playback.ActionPlaybackSnapshot
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionPlaybackStep
import cn.velvatec.action.runtime.playback.ActionReactionTableRuntime
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackSubmission
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.playback.actionPlaybackTokenForNewSession
import cn.velvatec.action.runtime.playback.isAuthoritativeActionPlaybackToken
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncStore
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.runtime.sync.ActionWindowCloseSync
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncPayload
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncStore
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.action.runtime.timeline.ActionHitStopRuntime
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockAnchor
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockCorrectionMode
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockSynchronizer
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.action.trigger.input.ActionInputRouteTarget
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.animation_graph.nodes.resolveClipSourceModelIndex
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectExecutor
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.math.abs
import kotlin.math.absoluteValue
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Playback state lives in ActionPlaybackManager, keyed by the owner in playbackInstanceOwner and
 * the id in playbackInstanceId. This node keeps only those keys and the bookkeeping around them,
 * so every session lookup goes through getSession. Once the owner is collected, lookups pass a
 * null owner.
 */
open class ActionSlotPlaybackSampler : ClipNode() {
    /**
     * Logger for lifecycle, load-failure and trace messages. Most info and debug output is further
     * gated by the DbeRuntimeDiagnostics or AnimationFlowTrace switches.
     */
    private val actionLogger: Logger = DbeCore.logger("ActionSlotSampler")

    /**
     * A weak reference to this node, stamped onto every decorated output by
     * attachActionControlSource. Being weak, it does not keep the node reachable from the outputs
     * that carry it.
     */
    private val actionControlSourceReference: WeakReference<Any> = WeakReference<Any>(this)

    /**
     * Key of the managed instance currently bound to this node. It is null before the first
     * successful resolution and after clearRuntimeState, or after clearRetiredSlotPlaybackBinding
     * for this id. Manager calls pass it together with playbackInstanceOwner.
     */
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: java.lang.ref.WeakReference<Any>? = null
    /**
     * Identity of the action the current binding was resolved for. loadedAssetRevision holds
     * Long.MIN_VALUE until a resolution records a revision; onUpdate compares it with
     * ActionAssetStorage.officialRevision to decide on a reload.
     */
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var loadedAssetRevision: Long = Long.MIN_VALUE
    /**
     * Set at the start of every resolveExternalBinding call. Besides logging, runtimeSide ==
     * "SERVER" decides whether jumps advance the clock discontinuity revision and whether
     * preparePlaybackInstanceStart allocates a clock session id.
     */
    private var runtimeSide: String = "UNKNOWN"
    private var runtimeEntity: String = "unknown"
    /**
     * Authority flag the manager reports when an instance starts. Prediction confirmation and
     * rejection act only while it is false.
     */
    private var playbackAuthoritative: Boolean = false
    /**
     * Progress-log throttle state. logProgress logs only when the cycle or the half-second
     * position bucket differs from these values. Request execution, play, jump, pause and unpause
     * reset both to MIN_VALUE, so the next progress line is always printed.
     */
    private var lastProgressBucket: Long = Long.MIN_VALUE
    private var lastProgressCycle: Long = Long.MIN_VALUE
    /**
     * Server-allocated clock session id for the current start. It is 0 on the client and before a
     * start, and it is reset to 0 before each new preparation. Both broadcast methods send nothing
     * while it is not positive.
     */
    private var clockSyncSessionId: Long = 0L
    /**
     * Game tick and state signature of the last clock anchor sent. MIN_VALUE and an empty
     * signature make the next broadcast go out at once.
     */
    private var lastClockSyncServerTick: Long = Long.MIN_VALUE
    private var lastClockSyncSignature: String = ""
    /**
     * Client side: the session id and the discontinuity revision of the last anchor applied. A new
     * revision under the same session forces a rebase in applyAuthoritativeClockSync. The session
     * id also selects which window-close messages apply.
     */
    private var lastAppliedClockSyncSessionId: Long = Long.MIN_VALUE
    private var lastAppliedClockDiscontinuityRevision: Long = Long.MIN_VALUE
    /**
     * Server side: bumped on every jump so that clients can tell a discontinuity from ordinary
     * drift. It goes into each clock anchor and into the broadcast signature, so a bump forces a
     * send.
     */
    private var actionClockDiscontinuityRevision: Long = 0L

    /**
     * Action cycle of the last successful sequence sample. Long.MIN_VALUE means none has been
     * recorded yet, and while it holds that value a cycle on its own cannot mark a discontinuity.
     */
    private var lastSynchronizedActionCycle = Long.MIN_VALUE

    /**
     * Instance of the last successful sample, plus a flag that a jump, rebase or replay sets to
     * request a break. synchronizeSequenceSample treats either as a discontinuity and clears the
     * flag only when binding succeeds.
     */
    private var lastSynchronizedPlaybackInstanceId: PlaybackInstanceId? = null
    private var pendingSequenceSampleDiscontinuity: Boolean = false
    /**
     * System.nanoTime of the latest local start. It is compared with an anchor's receive time to
     * trace anchors that arrived before the local session began.
     */
    private var localPlaybackSessionStartedNanoTime: Long = Long.MIN_VALUE
    private val reloadSyncLogger: Logger = LoggerFactory.getLogger(ActionSlotPlaybackSampler::class.java)
    /**
     * Identity of the request that last started an instance. It is logged with playback events.
     */
    private var lastStartedPlaybackRequest: PlaybackRequestIdentity? = null
    /**
     * Highest direct playback sequence already turned into a request, so each direct sequence
     * starts playback at most once.
     */
    private var lastConsumedDirectPlaybackSequence: Long = 0L
    /**
     * Counter for frame keys when the update carries no lifecycle frame.
     */
    private var fallbackPlaybackFrameSequence = 0L
    /**
     * Slot request that is currently bound or being prepared. Its pack and action take precedence
     * over the node parameters in resolveExternalBinding. Its slot id overrides the asset's slot,
     * and its starting section and resolved segment animations go into the prepared instance.
     */
    internal var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
    /**
     * Dispatch approved in authorizeSlotRequest. Preparation attaches the source instance to it,
     * and onUpdate sends it in the EXECUTION phase and then clears it, whatever the result.
     */
    private var pendingSlotDispatchRequest: ActionDispatchRequest? = null
    /**
     * Snapshot taken by prepareAcceptedSlotRequest. It is kept until the start is committed,
     * rolled back or confirmed, so that a failed start or a rejected prediction can restore the
     * earlier binding.
     */
    private var pendingSlotBindingRollback: ActionSlotBindingRollback? = null
    /**
     * Set when execution rolled a slot request back. It is read once through
     * consumeSlotRequestExecutionRejected.
     */
    private var slotRequestExecutionRejected: Boolean = false
    /**
     * True only while prepareAcceptedSlotRequest runs resolveExternalBinding. During that time the
     * running instance is neither interrupted nor cleared while its replacement is prepared.
     */
    private var preserveCurrentBindingForSlotReplacement: Boolean = false
    /**
     * Signature of the last logged sample-binding failure, so that each distinct failure is logged
     * once. It is cleared when a new slot request is accepted.
     */
    private var lastActionPoseSampleFailureSignature: String = ""
    /**
     * actionPlaybackSerial grows with each instance start and is copied into
     * actionPlaybackSequence. The sequence also grows on each accepted play. Clock anchors, window
     * closes, queued jumps and matchesActiveSlotRequest are matched against the sequence.
     */
    private var actionPlaybackSerial: Long = 0L
    private var actionPlaybackSequence: Long = 0L
    /**
     * Replaced instances that are still advanced and sampled next to the current one, kept in
     * insertion order. Each removal is paired with discardOutgoingSampleCache.
     */
    private val outgoingPlaybackInstanceIds: LinkedHashSet<PlaybackInstanceId> = linkedSetOf<PlaybackInstanceId>()
    /**
     * Effect runtimes that receive the events of every published step. They are cleared or reset
     * when a new request starts and when runtime state is cleared.
     */
    private val particleWindowRuntime: ActionParticleWindowRuntime = ActionParticleWindowRuntime()
    private val bladeTrailWindowRuntime: ActionBladeTrailWindowRuntime = ActionBladeTrailWindowRuntime()
    private val soundWindowRuntime: ActionSoundWindowRuntime = ActionSoundWindowRuntime()
    private val arrowWindowRuntime: ActionArrowWindowRuntime = ActionArrowWindowRuntime()
    /**
     * Pose samplers for outgoing playback, keyed by "<instance id>:<animation name>", so each pair
     * of instance and clip keeps its own sampler across ticks.
     */
    private val outgoingPoseInstances: MutableMap<String, AnimationPlaybackInstance> = linkedMapOf<String, AnimationPlaybackInstance>()
    /**
     * True while onUpdateEvaluate delegates to the base class. During that time onEvaluate returns
     * undecorated output, so decoration runs once.
     */
    private var clipUpdateEvaluationDelegating: Boolean = false
    /**
     * Clip binding from the last successful resolution. It is reused while the same resolution
     * still has a session, and synchronizeSequenceSample replaces it with the segment currently
     * sampled.
     */
    private var externalBinding: ClipExternalBinding? = null
    /**
     * Reaction-table animations bound to the current instance, and the set recorded by the last
     * attempted resolution. The second map is compared so that a known terminal failure is not
     * repeated.
     */
    private var boundResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var terminalFailureResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    /**
     * Whether the bound message has been logged for the current instance. It is reset on each
     * start and on each accepted play.
     */
    private var bindingAnnounced: Boolean = false
    /**
     * Set when reading the asset, applying reaction-table animations or finding segments failed.
     * With the same identity, revision and segment animations, the next resolveExternalBinding
     * returns null at once.
     */
    private var terminalBindingResolutionFailure: Boolean = false
    /**
     * Segment sequence of the bound action. It maps action time to a segment and to a local time
     * in that segment's clip.
     */
    private var animationSequence: ActionAnimationSequence? = null
    /**
     * Model whose origin is used to strip root motion from the current pose.
     */
    private var actionRootMotionModelIndex: ModelIndex? = null
    /**
     * Registration with ActionPlaybackController. The owner is held weakly, so unregistering after
     * the owner is gone does nothing.
     */
    private var actionControlOwner: WeakReference<Any>? = null
    private var actionControlTarget: ActionPlaybackControlTarget? = null
    /**
     * Section jump target carried by the last applied anchor. It is exposed through the control
     * snapshot.
     */
    private var lastAppliedClockSectionJumpTargetTime: Double? = null
    /**
     * Section jump target queued on this side. It is sent with the following clock anchors.
     */
    private var lastActionSectionJumpTargetTime: Double? = null

    /**
     * Guards pendingActionTimeJumps. Control callbacks fill the queue and
     * applyPendingActionTimeJumps drains it during updates.
     */
    private val pendingActionTimeJumpLock = Any()

    /**
     * First-in, first-out queue of section jumps, applied in the order they were queued.
     */
    private val pendingActionTimeJumps = ArrayDeque<PendingActionTimeJump>()

    /**
     * Installs the request without checking it and returns the previous one. A caller can pass
     * that back to restoreAcceptedSlotRequest if authorization or preparation fails. Clearing the
     * failure signature lets the new request log its first sample failure.
     */
    internal fun acceptSlotRequest(request: ActionSlotPlaybackRequest): ActionSlotPlaybackRequest? {
        val previous = slotPlaybackRequest
        slotPlaybackRequest = request
        lastActionPoseSampleFailureSignature = ""
        return previous
    }

    /**
     * Builds the PREPARATION-phase dispatch and asks ActionScheduler whether it may run. Only an
     * accepted dispatch is kept in pendingSlotDispatchRequest; a rejection clears that field.
     */
    internal fun authorizeSlotRequest(
        request: ActionSlotPlaybackRequest,
        owner: Any?,
        authoritative: Boolean
    ): Boolean {
        // PLAYING and PAUSED count as running, which makes this a replacement naming the current
        // pack and action as its source. READY, COMPLETED, INTERRUPTED or no session make it a
        // start with empty source ids.
        val activeStatus = session?.snapshot()?.status
        val activeRunning = activeStatus == ActionPlaybackStatus.PLAYING || activeStatus == ActionPlaybackStatus.PAUSED
        val dispatchRequest = ActionDispatchRequest(
            operation = if (activeRunning) ActionDispatchOperation.ACTION_REPLACE
                else ActionDispatchOperation.ACTION_START,
            phase = ActionDispatchPhase.PREPARATION,
            owner = owner,
            sourcePackId = if (activeRunning) resolvedPackId else "",
            sourceActionId = if (activeRunning) resolvedActionId else "",
            packId = request.packId,
            actionId = request.actionId,
            slotId = request.slotId,
            targetSectionName = request.startingSectionName,
            requestId = request.requestId,
            requestSequence = request.sequence,
            authoritative = authoritative,
            tagRules = request.tagRules
        )
        val accepted = ActionScheduler.evaluate(dispatchRequest).accepted
        pendingSlotDispatchRequest = dispatchRequest.takeIf { accepted }
        return accepted
    }

    /**
     * Puts back the request that acceptSlotRequest returned and drops the authorized dispatch. The
     * binding fields are left as they are.
     */
    internal fun restoreAcceptedSlotRequest(request: ActionSlotPlaybackRequest?) {
        slotPlaybackRequest = request
        pendingSlotDispatchRequest = null
    }

    /**
     * Binds the accepted request before it executes. It returns false when there is no request, or
     * when resolution fails, in which case the captured state is restored first. When the current
     * binding already matches pack, action, revision and segment animations, it is kept and only
     * the dispatch learns the source instance.
     */
    internal fun prepareAcceptedSlotRequest(
        context: GraphContext,
        previousRequest: ActionSlotPlaybackRequest?
    ): Boolean {
        val request = slotPlaybackRequest ?: return false
        slotRequestExecutionRejected = false
        // Every preparation starts with a cleared rejection flag and a new snapshot of the binding
        // as it is now, including the previous request.
        pendingSlotBindingRollback = null
        val rollback = captureSlotBindingRollback(previousRequest).also { pendingSlotBindingRollback = it }
        // The request id becomes the playback token here, after the snapshot above, so a rollback
        // restores the old token. matchesActiveSlotRequest and the prediction checks compare
        // against this token.
        replacePlaybackRequestToken(request.requestId)
        val requestedActionRevision = ActionAssetStorage.officialRevision(request.packId, request.actionId)
        val previousInstanceId = playbackInstanceId
        // Whether the manager still holds the previous instance. An instance that is gone cannot
        // be reused or named as the source.
        val hadPlaybackInstance = ActionPlaybackManager.containsAction(
            playbackInstanceOwner?.get(),
            previousInstanceId
        )
        // Everything matches and the running instance serves the new request unchanged.
        if (isCurrentActionSlotRequestBinding(
                isCurrentActionSlotBinding(
                    hasManagedInstance = hadPlaybackInstance,
                    requestedPackId = request.packId,
                    requestedActionId = request.actionId,
                    requestedRevision = requestedActionRevision,
                    resolvedPackId = resolvedPackId,
                    resolvedActionId = resolvedActionId,
                    loadedRevision = loadedAssetRevision
                ),
                boundResolvedSegmentAnimations,
                request.resolvedSegmentAnimations
            )
        ) {
            pendingSlotDispatchRequest = pendingSlotDispatchRequest?.copy(sourcePlaybackInstanceId = previousInstanceId)
            return true
        }
        val previousActionId = rollback.resolvedActionId
        // Keep the current binding in place while the replacement is being resolved.
        preserveCurrentBindingForSlotReplacement = true
        // The try/finally clears the flag even if resolution throws, so later resolutions
        // interrupt the old instance as usual.
        val resolved = try {
            resolveExternalBinding(context)
        } finally {
            preserveCurrentBindingForSlotReplacement = false
        }
        // A failed resolution leaves playbackInstanceId as it was. The default transient list
        // therefore names only the snapshot's own id, which the rollback filter skips, so nothing
        // is removed and the snapshot is restored.
        if (resolved == null) {
            rollbackPreparedSlotRequest()
            return false
        }
        // An instance the manager no longer holds is passed as a null source.
        pendingSlotDispatchRequest = pendingSlotDispatchRequest?.copy(
            sourcePlaybackInstanceId = previousInstanceId.takeIf { hadPlaybackInstance }
        )
        // Traced only when resolution produced a different instance from the one being replaced.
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
     * Reads and resets the flag in one call, so each rejection is reported once.
     */
    internal fun consumeSlotRequestExecutionRejected(): Boolean =
        slotRequestExecutionRejected.also { slotRequestExecutionRejected = false }

    /**
     * True while the session runs under this request: status PLAYING or PAUSED, the token equal to
     * the request id, and the node's playback sequence equal to the request's sequence.
     */
    internal fun matchesActiveSlotRequest(request: ActionSlotPlaybackRequest): Boolean {
        val snapshot = session?.snapshot()
        val status = snapshot?.status
        return (status == ActionPlaybackStatus.PLAYING || status == ActionPlaybackStatus.PAUSED) &&
            currentPlaybackRequestToken() == request.requestId &&
            currentActionPlaybackSequence() == request.sequence
    }

    /**
     * Forgets the request and all preparation state without touching the bound instance.
     */
    internal fun clearAcceptedSlotRequest() {
        slotPlaybackRequest = null
        pendingSlotDispatchRequest = null
        pendingSlotBindingRollback = null
        slotRequestExecutionRejected = false
    }

    /**
     * Copies every field that rollbackPreparedSlotRequest restores, taking the token from
     * currentPlaybackRequestToken. A new field has to be added here, in the restore and in
     * ActionSlotBindingRollback together.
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
        private const val RATE_EPSILON = 1.0E-6

        private const val ACTIVE_WEIGHT_EPSILON = 0.0001f

        private const val PROGRESS_LOG_INTERVAL = 0.5
    }

    // Restores the state captured before a slot request was prepared and removes
    // the transient instances started for it, except the one the rollback keeps.
    private fun rollbackPreparedSlotRequest(
        rollback: ActionSlotBindingRollback? = pendingSlotBindingRollback,
        transientInstanceIds: Collection<PlaybackInstanceId> = listOfNotNull(playbackInstanceId),
    ) {
        // Without a snapshot there is nothing to restore, and no instance is removed.
        if (rollback == null) {
            return
        }

        // The dispatch belonged to the failed preparation and is dropped.
        pendingSlotDispatchRequest = null
        // Instances are removed under the current owner, or under the snapshot's owner when the
        // current reference is empty or has been collected.
        val candidateOwner = playbackInstanceOwner?.get() ?: rollback.playbackInstanceOwner?.get()
        // The snapshot's own instance is filtered out so the binding being restored is kept, and
        // duplicate ids collapse into one removal. E.g. previous 5, current 9 and result 9, with 5
        // in the snapshot, remove only 9.
        transientInstanceIds
            .filter { it != rollback.playbackInstanceId }
            .toSet()
            .forEach { candidateInstanceId ->
                ActionPlaybackManager.removeAction(
                    owner = candidateOwner,
                    instanceId = candidateInstanceId,
                )
                outgoingPlaybackInstanceIds.remove(candidateInstanceId)
                discardOutgoingSampleCache(candidateInstanceId)
            }
        slotPlaybackRequest = rollback.request
        boundResolvedSegmentAnimations = rollback.boundResolvedSegmentAnimations
        terminalFailureResolvedSegmentAnimations = rollback.terminalFailureResolvedSegmentAnimations
        resolvedPackId = rollback.resolvedPackId
        resolvedActionId = rollback.resolvedActionId
        loadedAssetRevision = rollback.loadedAssetRevision
        terminalBindingResolutionFailure = rollback.terminalBindingResolutionFailure
        playbackInstanceId = rollback.playbackInstanceId
        playbackInstanceOwner = rollback.playbackInstanceOwner
        externalBinding = rollback.externalBinding
        animationSequence = rollback.animationSequence
        actionRootMotionModelIndex = rollback.actionRootMotionModelIndex
        clockSyncSessionId = rollback.clockSyncSessionId
        lastClockSyncServerTick = rollback.lastClockSyncServerTick
        lastClockSyncSignature = rollback.lastClockSyncSignature
        lastAppliedClockSyncSessionId = rollback.lastAppliedClockSyncSessionId
        lastAppliedClockDiscontinuityRevision = rollback.lastAppliedClockDiscontinuityRevision
        actionClockDiscontinuityRevision = rollback.actionClockDiscontinuityRevision
        lastSynchronizedActionCycle = rollback.lastSynchronizedActionCycle
        lastSynchronizedPlaybackInstanceId = rollback.lastSynchronizedPlaybackInstanceId
        pendingSequenceSampleDiscontinuity = rollback.pendingSequenceSampleDiscontinuity
        localPlaybackSessionStartedNanoTime = rollback.localPlaybackSessionStartedNanoTime
        lastStartedPlaybackRequest = rollback.lastStartedPlaybackRequest
        actionPlaybackSerial = rollback.actionPlaybackSerial
        actionPlaybackSequence = rollback.actionPlaybackSequence
        replacePlaybackRequestToken(rollback.playbackRequestToken)
        playbackAuthoritative = rollback.playbackAuthoritative
        bindingAnnounced = rollback.bindingAnnounced
        lastProgressBucket = rollback.lastProgressBucket
        lastProgressCycle = rollback.lastProgressCycle
        // Clearing the snapshot last makes a second rollback call return at once.
        pendingSlotBindingRollback = null
    }

    /**
     * Forgets an instance retired elsewhere. It always leaves the outgoing set and the sample
     * cache. The live binding and slot request are cleared only when it is the current instance,
     * and the manager is not called.
     */
    protected fun clearRetiredSlotPlaybackBinding(instanceId: PlaybackInstanceId) {
        outgoingPlaybackInstanceIds.remove(instanceId)
        discardOutgoingSampleCache(instanceId)
        if (playbackInstanceId != instanceId) {
            return
        }

        playbackInstanceId = null
        playbackInstanceOwner = null
        slotPlaybackRequest = null
    }

    /**
     * Sampling positions are pushed from the action session through synchronizeSequenceSample.
     */
    override fun controlsPlaybackSamplingExternally(): Boolean = true

    /**
     * Resolved from the manager on every call and never cached here, so the result always reflects
     * what the manager holds for this owner and id at that moment.
     */
    private fun getSession(): ActionPlaybackSession? =
        ActionPlaybackManager.resolveAction(playbackInstanceOwner?.get(), playbackInstanceId)

    private val session: ActionPlaybackSession?
        @JvmName("resolveSession") get() = getSession()

    override fun loopsByDefault(): Boolean = false

    /**
     * Playback counts as enabled exactly while a session resolves.
     */
    override fun playbackEnabled(): Boolean = getSession() != null

    /**
     * Clip-level in and out transitions are zero. Blending between actions comes from the weights
     * set in decoratePlaybackData.
     */
    override fun resolveClipInTransitionTime(context: GraphContext, defaultValue: Float): Float = 0f

    override fun resolveClipOutTransitionTime(context: GraphContext, defaultValue: Float): Float = 0f

    /**
     * Full camera weight without a session. Otherwise the camera curve is sampled at the session
     * position over the animation length.
     */
    override fun resolveCameraPlaybackWeight(context: GraphContext?): Float {
        val session = getSession() ?: return 1f
        val snapshot = session.snapshot()
        return session.asset.camera
            .sampledWeight(snapshot.position, snapshot.animationLength)
            .toFloat()
    }

    /**
     * Fills the active-animation record from the session: status flags, blend and per-bone
     * weights, timing, slot ids and the instance id as the token. Without resolved ids the data
     * passes through unchanged. Without a snapshot it is marked inactive with zero weight and an
     * empty token.
     */
    override fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData {
        if (resolvedPackId.isBlank() || resolvedActionId.isBlank()) {
            return data
        }

        // The request's non-blank, trimmed slot id wins; otherwise the session asset's slot id is
        // used.
        val slotId = slotPlaybackRequest?.slotId?.trim()?.takeIf { it.isNotBlank() } ?: getSession()?.asset?.slotId.orEmpty()
        // A failed graphInstance access yields an empty group id instead of an exception.
        val slotGroupId = runCatching { graphInstance }.getOrNull()
            ?.definition
            ?.actionSlots
            ?.runtimeGroupForSlot(slotId)
            ?.id
            .orEmpty()
        val binding = ActionPlaybackManager.resolveActionSnapshot(playbackInstanceOwner?.get(), playbackInstanceId)
        val snapshot = binding?.step?.snapshot
        if (binding == null || snapshot == null) {
            return data.copy(
                active = false,
                started = false,
                finished = false,
                source = "action",
                name = resolvedActionId,
                weight = 0f,
                actionSlotId = slotId,
                actionSlotGroupId = slotGroupId,
                token = "",
            )
        }

        val completed = snapshot.status == ActionPlaybackStatus.COMPLETED
        val interrupted = snapshot.status == ActionPlaybackStatus.INTERRUPTED
        // Started means any status past READY. A COMPLETED run is therefore still started and
        // active, and only INTERRUPTED makes it inactive.
        val started = snapshot.status != ActionPlaybackStatus.READY
        // The death pose is held only for a request whose payload asks for it, and never once the
        // run is interrupted.
        val keepDeathPose =
            isDeathPoseHoldRequest(slotPlaybackRequest?.eventPayload) &&
                !interrupted
        val active = started && !interrupted
        val animationLength = snapshot.animationLength.toFloat().coerceAtLeast(0f)
        // Position is clamped into the clip. E.g. length 2.0 and position 0.5 give progress 0.25,
        // while length 0 gives progress 0.
        val position = snapshot.position.toFloat().coerceIn(0f, animationLength)
        val normalizedProgress = if (animationLength > 0f) {
            (position / animationLength).coerceIn(0f, 1f)
        } else {
            0f
        }
        // The node's playback sequence, which also grows on each accepted play, lets consumers
        // tell restarts apart.
        val exitingTick = currentActionPlaybackSequence()
        val blendWeight = binding.blendWeight.toFloat()
        val decoratedBlendWeight = resolveDeathPoseBlendWeight(
            holdDeathPose = keepDeathPose,
            sampledWeight = blendWeight,
            // The weights of the keys the playback position has reached.
            reachedKeyWeights = getSession()
                ?.asset
                ?.blend
                ?.resolvedKeys(snapshot.animationLength)
                .orEmpty()
                .asSequence()
                .filter { key -> key.time <= snapshot.position }
                .map(ActionBlendCurveKey::weight)
                .asIterable(),
        )
        // Each bone curve goes through the same death-pose hold as the main blend weight, so the
        // bone weights follow the same lifecycle.
        val boneBlendWeights = getSession()
            ?.asset
            ?.blend
            ?.boneCurves
            .orEmpty()
            .associate { curve ->
                val rawBoneWeight = curve.sample(snapshot.position, snapshot.animationLength).toFloat()
                curve.boneName to resolveDeathPoseBlendWeight(
                    holdDeathPose = keepDeathPose,
                    sampledWeight = rawBoneWeight,
                    reachedKeyWeights = curve.resolvedKeys(snapshot.animationLength)
                        .asSequence()
                        .filter { key -> key.time <= snapshot.position }
                        .map(ActionBlendCurveKey::weight)
                        .asIterable(),
                )
            }
        // The instance id doubles as the token that attachSlotPoseBundle uses to label the
        // incoming pose sample.
        val instanceId = binding.instanceId.value.toString()

        return data.copy(
            active = active,
            started = started,
            finished = completed,
            sequence = exitingTick,
            source = "action",
            name = resolvedActionId,
            weight = decoratedBlendWeight,
            boneBlendWeights = boneBlendWeights,
            elapsed = position,
            remaining = (animationLength - position).coerceAtLeast(0f),
            progress = normalizedProgress,
            playbackMode = if (snapshot.mode == ActionPlaybackMode.LOOP) "loop" else "once",
            phase = when {
                // Completion is checked before active, so a completed run reports phase "exiting"
                // even though active is still true.
                completed || interrupted -> "exiting"
                active -> "playing"
                else -> "inactive"
            },
            exitReason = when {
                completed -> "action_finished"
                interrupted -> "action_interrupted"
                else -> ""
            },
            actionSlotId = slotId,
            actionSlotGroupId = slotGroupId,
            token = instanceId,
        )
    }

    /**
     * Resolves the clip binding for the requested action. The current binding is reused while its
     * playback instance is still active; otherwise the asset is loaded again and a new playback
     * instance is prepared. Returns null when the action can't be loaded or bound.
     */
    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        // Request values come first. Otherwise the packId or pack_id parameter is used, with
        // "default" when blank, and the actionId or action_id parameter.
        val requestedPackId = slotPlaybackRequest?.packId
            ?: stringParameter(context, "packId", "pack_id").ifBlank { "default" }
        val requestedActionId = slotPlaybackRequest?.actionId
            ?: stringParameter(context, "actionId", "action_id")
        // Recorded on every call, before any early return, for the logs and for the SERVER checks
        // elsewhere.
        runtimeSide = if (context.animatable.animLevel?.isClientSide == true) "CLIENT" else "SERVER"
        runtimeEntity = (context.animatable.animatable as? Entity)?.stringUUID ?: "non_entity"

        // A blank action id is not recorded as a terminal failure, so every call with it logs
        // again.
        if (requestedActionId.isBlank()) {
            if (!preserveCurrentBindingForSlotReplacement) {
                interruptAndClearRuntimeState()
            }
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} reason=empty_action_id",
                runtimeSide,
                runtimeEntity,
                definition.id,
                requestedPackId
            )
            return null
        }

        // Empty when there is no slot request. It is compared both with the bound map and with the
        // map from the last terminal failure.
        val requestedResolvedSegmentAnimations =
            slotPlaybackRequest?.resolvedSegmentAnimations.orEmpty()
        val currentAssetRevision = ActionAssetStorage.officialRevision(
            requestedPackId,
            requestedActionId
        )
        // sameResolution requires the instance to still be managed and the pack, action and
        // revision to match what was loaded.
        val playbackState = ActionPlaybackManager.containsAction(
            playbackInstanceOwner?.get(),
            playbackInstanceId
        )
        val sameResolution = isCurrentActionSlotBinding(
            playbackState,
            requestedPackId,
            requestedActionId,
            currentAssetRevision,
            resolvedPackId,
            resolvedActionId,
            loadedAssetRevision
        )

        if (isCurrentActionSlotRequestBinding(
                sameResolution,
                boundResolvedSegmentAnimations,
                requestedResolvedSegmentAnimations
            )
        ) {
            // Reuse needs both a stored binding and a live session; otherwise resolution
            // continues.
            externalBinding?.takeIf { session != null }?.let { return it }
        }

        if (isRepeatedTerminalActionResolution(
                terminalFailure = terminalBindingResolutionFailure,
                requestedPackId = requestedPackId,
                requestedActionId = requestedActionId,
                requestedRevision = currentAssetRevision,
                resolvedPackId = resolvedPackId,
                resolvedActionId = resolvedActionId,
                loadedRevision = loadedAssetRevision
            ) &&
            terminalFailureResolvedSegmentAnimations == requestedResolvedSegmentAnimations
        ) {
            // This exact request already failed for this revision; don't load or log it again.
            return null
        }

        // From here on the attempt is new. The failure flag is cleared, and the old instance is
        // interrupted and cleared unless a slot replacement is being prepared. The requested
        // identity and revision are recorded before loading, so a failure below is tied to them.
        terminalBindingResolutionFailure = false
        if (!preserveCurrentBindingForSlotReplacement) {
            interruptAndClearRuntimeState()
        }
        terminalFailureResolvedSegmentAnimations = requestedResolvedSegmentAnimations.toMap()
        resolvedPackId = requestedPackId
        resolvedActionId = requestedActionId
        loadedAssetRevision = currentAssetRevision

        // An exception or a failed result marks a terminal failure with its message. A null asset
        // is reported as official_asset_missing and is also terminal.
        val loadedAsset = runCatching {
            ActionAssetStorage(resolvedPackId).readOfficial(resolvedActionId).getOrThrow()
        }.getOrElse { throwable ->
            terminalBindingResolutionFailure = true
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: throwable::class.simpleName
            )
            return null
        }
            ?: run {
                terminalBindingResolutionFailure = true
                actionLogger.error(
                    "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason=official_asset_missing",
                    runtimeSide,
                    runtimeEntity,
                    definition.id,
                    resolvedPackId,
                    resolvedActionId
                )
                return null
            }
        if (!loadedAsset.tagRules.isEmpty() &&
            DbeRuntimeDiagnostics.actionTraceEnabled() &&
            actionLogger.isInfoEnabled
        ) {
            actionLogger.info(
                "[ActionTagRule] event=loaded side={} entity={} pack={} action={} sections={}",
                runtimeSide,
                runtimeEntity,
                resolvedPackId,
                resolvedActionId,
                loadedAsset.tagRules.sections.size
            )
        }
        // The requested slot id replaces the asset's own, so the session and slot grouping use the
        // slot the request came through.
        val asset = slotPlaybackRequest?.slotId
            ?.takeIf(String::isNotBlank)
            ?.let { requestedSlotId -> loadedAsset.copy(slotId = requestedSlotId) }
            ?: loadedAsset
        val authorableAsset = asset

        // Actions that use a reaction table only know their final clip once it is resolved, so
        // their authored blend timeline is scaled to the resolved clip length further below.
        val usesReactionTable = authorableAsset.segments.any { it.usesReactionTable }
        val blendTimelineOnlyAuthoredLength = usesReactionTable
        // Authored blend length: the latest finite, positive end key of the blend and its bone curves.
        val authoredRelevantTime = authorableAsset.let { action ->
            val candidates = mutableListOf<Double>()
            action.blend.keys.lastOrNull()?.let { candidates += it.time }
            action.blend.boneCurves.forEach { curve ->
                curve.keys.lastOrNull()?.let { candidates += it.time }
            }
            // Only the last key of each curve counts. E.g. a blend ending at 1.2 and a bone curve
            // ending at 1.5 give 1.5; with no finite positive end key the result is null.
            candidates.filter { it.isFinite() && it > 0.0 }.maxOrNull()
        }

        // Apply the reaction-table animations resolved for this request to the segments.
        val resolvedActionAsset = ActionReactionTableRuntime.applyResolved(
            asset = asset,
            resolvedAnimations = requestedResolvedSegmentAnimations
        ).getOrElse { throwable ->
            terminalBindingResolutionFailure = true
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: "reaction_segment_unresolved"
            )
            return null
        }

        // A resolved segment list that is empty is a terminal failure.
        val segments = resolvedActionAsset.segments
        if (segments.isEmpty()) {
            terminalBindingResolutionFailure = true
            if (AnimationFlowTrace.enabled()) {
                actionLogger.debug(
                    "[ActionRuntime] no_animation_segment side={} entity={} node={} pack={} action={}",
                    runtimeSide,
                    runtimeEntity,
                    definition.id,
                    resolvedPackId,
                    resolvedActionId
                )
            }
            return null
        }
        // The asset's model id and type are resolved with the current model as context. A null
        // index is logged but not marked terminal, so the next call tries again.
        val currentModelIndex = context.modelController.model?.index
        val modelResolution = resolveClipSourceModelIndex(
            modelIndex = null,
            modelId = resolvedActionAsset.model.modelId,
            modelType = resolvedActionAsset.model.modelType,
            currentModelIndex = currentModelIndex
        )
        val modelIndex = modelResolution.modelIndex
        if (modelIndex == null) {
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} model={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                resolvedActionAsset.model.modelId,
                modelResolution.error ?: "model_missing"
            )
            return null
        }

        val animationSet = AnimationClipSet.getOrEmpty(modelIndex)
        // Segment lengths come from the model's clip set, and an unknown animation gives a null
        // length. A resolve error is logged and null returned without marking a terminal failure.
        val sequence = ActionAnimationSequence.resolve(segments) { animationName ->
            animationSet.getAnimation(animationName)?.animationLength?.toDouble()
        }.getOrElse { throwable ->
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} model={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                resolvedActionAsset.model.modelId,
                throwable.message ?: "animation_sequence_invalid"
            )
            return null
        }
        val runtimeAsset = resolvedActionAsset.copy(
            // Fit the timelines to the resolved sequence length. Reaction-table actions scale their
            // authored blend timeline when possible and reconcile it otherwise.
            blend = if (blendTimelineOnlyAuthoredLength && authoredRelevantTime != null) {
                // E.g. authored length 1.5 and sequence length 3.0: the blend timeline is scaled
                // from 1.5 to 3.0, and when scaling returns null it is reconciled to 3.0 instead.
                resolvedActionAsset.blend.withScaledTimeline(authoredRelevantTime, sequence.length)
                    ?: resolvedActionAsset.blend.withReconciledTimelineLength(sequence.length)
            } else {
                resolvedActionAsset.blend.withReconciledTimelineLength(sequence.length)
            },
            rootMotion = resolvedActionAsset.rootMotion.withReconciledTimelineLength(sequence.length),
            headLook = resolvedActionAsset.headLook.withReconciledTimelineLength(sequence.length),
            camera = resolvedActionAsset.camera.withReconciledTimelineLength(sequence.length)
        )
        val firstSegment = sequence.segments.first()
        // The loop parameter, false when absent, selects LOOP; otherwise the mode is ONCE.
        val playbackMode = if (getBooleanParameter("loop", false, context)) {
            ActionPlaybackMode.LOOP
        } else {
            ActionPlaybackMode.ONCE
        }
        val playRate = resolvePlayRate(context)
        // The clock-sync fields are reset before preparing, so the new instance starts with no
        // allocated session and no anchor sent. preparePlaybackInstanceStart allocates a session
        // when the instance actually starts.
        clockSyncSessionId = 0L
        lastClockSyncServerTick = Long.MIN_VALUE
        lastClockSyncSignature = ""
        actionClockDiscontinuityRevision = 0L

        // The animatable object owns the instance when there is one, else the holder itself. The
        // owner is stored weakly on success.
        val ownerReference = context.animatable.animatable ?: context.animatable
        runCatching {
            // Notify and marker graphs run only for an entity in a server level. Elsewhere the
            // instance is prepared with default runtimes and with the executor from
            // createActionWindowEffectExecutor(null), which by default is NONE.
            val serverEntity = (context.animatable.animatable as? Entity)
                ?.takeIf { it.level() is ServerLevel }
            val hostExecutor = createActionWindowEffectExecutor(serverEntity)
            val instanceId = ActionPlaybackManager.prepareAction(
                owner = ownerReference,
                asset = runtimeAsset,
                animationLength = sequence.length,
                packId = resolvedPackId,
                animationSequence = sequence,
                modelIndex = modelIndex,
                mode = playbackMode,
                initialPlayRate = playRate,
                startingSectionName = slotPlaybackRequest?.startingSectionName,
                notifyGraphRuntime = serverEntity?.let { actionEntity ->
                    ActionNotifyGraphRuntime(
                        executor = ActionNotifyGraphBlueprintExecutor(
                            packId = resolvedPackId,
                            actionId = resolvedActionId,
                            entity = actionEntity,
                            requestId = slotPlaybackRequest?.requestId.orEmpty(),
                            confirmedHitCallback = hostExecutor::onConfirmedHit
                        )
                    )
                } ?: ActionNotifyGraphRuntime(),
                markerGraphRuntime = serverEntity?.let { actionEntity ->
                    // Marker presets resolve against the entity as an AbilityHost, when it is one.
                    ActionMarkerGraphRuntime(
                        executor = ActionMarkerPresetExecutor.forHost(
                            host = actionEntity as? AbilityHost,
                            arbitraryGraphExecutor = ActionMarkerGraphBlueprintExecutor(
                                packId = resolvedPackId,
                                actionId = resolvedActionId,
                                entity = actionEntity
                            )
                        )
                    )
                } ?: ActionMarkerGraphRuntime(),
                windowEffectExecutor = hostExecutor
            )
            instanceId
        }.onFailure { throwable ->
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: throwable::class.simpleName
            )
            // onFailure is inline, so this return leaves resolveExternalBinding, and onSuccess
            // never runs. The instance fields keep their previous values, while the resolved ids
            // and revision already name the failed request, which is not marked terminal.
            return null
        }.onSuccess { instanceId ->
            playbackInstanceOwner = java.lang.ref.WeakReference(ownerReference)
            playbackInstanceId = instanceId
            // The sequence bound when the instance was prepared.
            animationSequence = sequence
            boundResolvedSegmentAnimations = requestedResolvedSegmentAnimations.toMap()
            // A new instance has not synchronized any action cycle yet.
            lastSynchronizedActionCycle = Long.MIN_VALUE
            pendingSequenceSampleDiscontinuity = false
            // Root motion uses the model bound for playback.
            actionRootMotionModelIndex = modelIndex
        }

        // The clip sampler starts on the first segment's animation.
        return ClipExternalBinding(
            animationName = firstSegment.animationName,
            sourceModelPath = resolvedActionAsset.model.modelId,
            sourceModelType = resolvedActionAsset.model.modelType
        ).also { externalBinding = it }
    }

    /**
     * Overridable. By default a living entity on the server gets gameplay window effects, and
     * anything else gets NONE.
     */
    protected open fun createActionWindowEffectExecutor(serverEntity: Entity?): ActionWindowEffectExecutor =
        (serverEntity as? LivingEntity)?.let(::ActionWindowGameplayEffectExecutor)
            ?: ActionWindowEffectExecutor.NONE

    /**
     * Runs once per update. It reloads on an asset revision change and turns a restart or a new
     * direct playback sequence into a dispatch request. It then advances the instance, publishes
     * the step, resamples the clip, feeds the effect runtimes and broadcasts clock and window
     * state. Only ADVANCE updates outside warmup move playback.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext ?: return

        // Without a resolved action the loaded revision is reused, so no reload is triggered.
        val currentRevision = if (resolvedActionId.isBlank()) {
            loadedAssetRevision
        } else {
            ActionAssetStorage.officialRevision(resolvedPackId, resolvedActionId)
        }
        // A changed revision re-resolves the binding, which interrupts the running instance
        // because the revisions no longer match. If that fails, the update stops here.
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
        // Warmup and non-advancing updates return before any request is read, so no direct
        // sequence is consumed in them.
        if (context.warmupPreload) return
        if (context.updateMode != GraphUpdateMode.ADVANCE) return
        // A parent request identity counts only on a restart update.
        val parentRequestIdentity = context.playbackRequestIdentity
            ?.takeIf { context.playbackRestart }
            ?.normalizedOrNull()
        val directPlaybackSequence = currentPlaybackSequence()
        // A direct sequence above the last consumed one becomes a request with source
        // "direct:<node id>" and is marked consumed. E.g. with last 4, sequence 5 starts once, and
        // seeing 5 again on the next tick does nothing.
        val directPlaybackRequestIdentity = directPlaybackSequence
            .takeIf { it > lastConsumedDirectPlaybackSequence }
            ?.let { PlaybackRequestIdentity("direct:${getDefinition().id}", it) }
        directPlaybackRequestIdentity?.let {
            lastConsumedDirectPlaybackSequence = it.sequence
        }
        // The parent restart wins over a direct request, although the direct sequence above was
        // consumed in either case.
        val requestIdentity = parentRequestIdentity ?: directPlaybackRequestIdentity
        // At near-zero weight, with no request and no PLAYING session, the update returns. A
        // PLAYING session keeps advancing at zero weight, but a PAUSED one does not get past this
        // check.
        val weightIsZero = context.weight <= 0.0001f
        val sessionIsPlaying = currentSession?.snapshot()?.status == ActionPlaybackStatus.PLAYING
        if (weightIsZero && requestIdentity == null && !sessionIsPlaying) return
        var newRequest = false
        if (requestIdentity != null) {
            // A request with no instance needs a binding first; if that fails, the request is
            // dropped.
            if (playbackInstanceId == null && resolveExternalBinding(graphContext) == null) return
            val previousScopedId = playbackInstanceId
            // A pending slot snapshot is used when there is one. Otherwise a snapshot of the
            // current state is taken, so a created but unstarted instance can still be undone.
            val slotRequestRollback = pendingSlotBindingRollback
            val rollback = slotRequestRollback
                ?: captureSlotBindingRollback(slotPlaybackRequest)
            // For slot requests the instance being replaced is the snapshot's, because preparation
            // may already have set playbackInstanceId to the candidate.
            val previousPreparedInstanceId = slotRequestRollback?.playbackInstanceId
                ?: previousScopedId
            val scope = playbackInstanceOwner?.get()
            // Authority comes from the authorized dispatch, then from the graph's level, then from
            // the owner entity's level. It is true when none of these is known.
            val authoritativeDispatch = pendingSlotDispatchRequest?.authoritative
                ?: graphContext.animatable.animLevel?.let { !it.isClientSide }
                ?: (scope as? Entity)?.level()?.let { !it.isClientSide }
                ?: true
            // E.g. no outgoing instances with a READY, COMPLETED, INTERRUPTED or missing session
            // gives a start. A PAUSED or PLAYING session, or any outgoing instance, gives a
            // replacement.
            val fallbackDispatchOperation =
                if (outgoingPlaybackInstanceIds.isEmpty() && currentSession?.snapshot()?.status != ActionPlaybackStatus.PLAYING)
                    if (currentSession?.snapshot()?.status == ActionPlaybackStatus.PAUSED)
                        ActionDispatchOperation.ACTION_REPLACE
                    else
                        ActionDispatchOperation.ACTION_START
                else
                    ActionDispatchOperation.ACTION_REPLACE
            // An authorized slot dispatch is reused in the EXECUTION phase with the current owner
            // and authority. Otherwise a request is built from the resolved ids, using the
            // identity source as the request id when the slot request has none.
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
                targetSectionName = slotPlaybackRequest?.startingSectionName.orEmpty(),
                requestId = slotPlaybackRequest?.requestId?.takeIf(String::isNotBlank) ?: requestIdentity.source,
                requestSequence = requestIdentity.sequence,
                authoritative = authoritativeDispatch,
            )
            // The callback receives the instance, its session, any interrupted step and the
            // authority. It logs that step, adopts the id and session, records the authority and
            // the request, starts a new sequence and token, and registers control.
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
            // The authorized dispatch is single-use and is dropped whatever the result.
            pendingSlotDispatchRequest = null
            // On rejection only a slot request with a snapshot is rolled back and flagged as
            // rejected; other requests just stop here.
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
                if (slotRequestRollback != null) {
                    rollbackPreparedSlotRequest()
                    slotRequestExecutionRejected = true
                }
                return
            }
            // An existing instance served the request. Its id and session are adopted, and the
            // snapshot is no longer needed.
            if (!requestResult.created) {
                playbackInstanceId = requestResult.instanceId
                currentSession = requestResult.session
                pendingSlotBindingRollback = null
            }
            // Progress logging restarts for whatever instance now plays.
            lastProgressBucket = Long.MIN_VALUE
            lastProgressCycle = Long.MIN_VALUE
            if (requestResult.created) {
                val startedStep = requestResult.startedStep
                // Created but not started: the candidate, the previous instance and the manager's
                // result are removed, except the snapshot's own. The earlier binding comes back,
                // and control is re-registered for the restored session or dropped.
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
                // Confirmed only when the slot request's sequence matches the identity and the
                // request came through its slot, with source "action_slot:<slotId>".
                val confirmedSlotRequest = slotPlaybackRequest?.takeIf {
                    it.sequence == requestIdentity.sequence &&
                        requestIdentity.source == "action_slot:${it.slotId}"
                }
                // Client prediction is marked as started for the request id. When no prediction
                // started and the request does not wait for sync, the server sends the request to
                // clients.
                val predictedLocally = confirmedSlotRequest?.let {
                    val ownerEntity = scope as? Entity
                    val predictionStarted = scope?.let { owner ->
                        ActionInputPredictionRuntime.markStarted(owner, it.requestId)
                    } ?: false
                    if (!predictionStarted && !it.syncBeforePlayback && ownerEntity?.level()?.isClientSide == false) {
                        ActionSlotPlaybackRequestSyncPayload.send(ownerEntity, it)
                    }
                    predictionStarted
                } ?: false
                val rejectedBeforeStart = slotPlaybackRequest?.let {
                    ActionInputPredictionRuntime.isRejected(scope, it.requestId)
                } ?: false
                // The snapshot is kept only while the start awaits prediction confirmation or has
                // already been rejected; otherwise the start is committed.
                if (!predictedLocally && !rejectedBeforeStart) pendingSlotBindingRollback = null
                val entity = playbackInstanceOwner?.get()
                val incomingSlotId = getSession()?.asset?.slotId.orEmpty()
                val incomingGroupId = incomingSlotId
                    .takeIf(String::isNotBlank)
                    ?.let { graphContext.graphDefinition.actionSlots.groupForSlot(it)?.id }
                // Candidates for replacement are every outgoing instance, plus the instance this
                // request replaced unless the manager reused it as the new one.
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
                    val preserveForPredictedRollback = (predictedLocally || rejectedBeforeStart) &&
                        outgoingPlaybackInstanceId == pendingSlotBindingRollback?.playbackInstanceId
                    val sameExplicitSlot = incomingSlotId.isNotBlank() && outgoingSlotId == incomingSlotId
                    // E.g. an incoming slot "main" in group G: an outgoing "main", or another slot
                    // of G, stays outgoing with its notifications stopped. A slot in no group or
                    // in another group is retired. With no incoming group, only the same slot or
                    // the instance kept for rollback stays.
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
                // Effect runtimes restart for the new run and then receive the events of the
                // started step, which is logged.
                newRequest = true
                particleWindowRuntime.clear()
                bladeTrailWindowRuntime.clear()
                soundWindowRuntime.resetTracking()
                arrowWindowRuntime.resetTracking()
                particleWindowRuntime.consume(graphContext.animatable.animatable as? Entity, startedStep.events)
                bladeTrailWindowRuntime.consume(graphContext.animatable.animatable as? Entity, startedStep.events)
                soundWindowRuntime.consume(graphContext.animatable.animatable as? Entity, startedStep.events)
                arrowWindowRuntime.consume(graphContext.animatable.animatable as? Entity, startedStep.events)
                logStep(startedStep)
            }
        }
        // With no session, or an interrupted one, nothing more happens in this update.
        val activeSession = currentSession ?: return
        if (activeSession.snapshot().status == ActionPlaybackStatus.INTERRUPTED) return
        val predictionScope = playbackInstanceOwner?.get()
        // A prediction rejected under the current token is undone before anything advances.
        if (ActionInputPredictionRuntime.isRejected(
                predictionScope,
                currentPlaybackRequestToken(),
            )
        ) {
            rejectPredictedPlayback(graphContext, activeSession, currentPlaybackRequestToken())
            return
        }
        // Logs the binding once per start.
        announceBinding(activeSession)

        // A new run is sampled at its start position first. The instance change makes this sample
        // a discontinuity.
        if (newRequest) {
            synchronizeSequenceSample(
                graphContext,
                activeSession.snapshot().position,
            )
        }

        // At zero weight a new run does not advance its own clock in this update. Only the
        // outgoing instances move, by the unscaled authored delta.
        if (newRequest && weightIsZero) {
            advanceOutgoingPlaybackInstances(
                context,
                authoredPlaybackDelta(context),
            )
            return
        }
        // Queued section jumps are applied before the rate and clock steps, so this update
        // advances from the jump target.
        applyPendingActionTimeJumps(graphContext, activeSession)
        // E.g. play rate 1.5 with a hit-stop multiplier of 0.2 gives 0.3. The manager is told only
        // when this differs from the session's rate by more than 1e-6.
        val sessionPlaybackRate = resolvePlayRate(graphContext) *
            ActionHitStopRuntime.multiplier(playbackInstanceOwner?.get())
        synchronizeExternalPlaybackSpeed(sessionPlaybackRate.toFloat())
        if (abs(activeSession.snapshot().playRate - sessionPlaybackRate) > 0.000001) {
            ActionPlaybackManager.setActionPlayRate(
                playbackInstanceOwner?.get(),
                playbackInstanceId,
                sessionPlaybackRate,
            )
        }
        // On a client the applied server anchor returns a scale for this update's delta; otherwise
        // the scale is 1.0.
        val clockAdvanceScale = applyAuthoritativeClockSync(context, activeSession)
        val deltaSeconds = authoredPlaybackDelta(context) * clockAdvanceScale
        val frameKey = actionPlaybackFrameKey(context)
        // A pending mapped input is routed before advancing. Otherwise routing is tried once after
        // the advance. routeMappedInput returns true whenever it consumed a route, so the second
        // call is skipped after a consumed route.
        val mappedInputWasRouted = ActionPlaybackManager.hasPendingMappedInput(
            playbackInstanceOwner?.get(),
            playbackInstanceId,
        ) && routeMappedInput(graphContext)
        // A null result ends the update before the outgoing instances are advanced.
        val frameSnapshot = ActionPlaybackManager.advanceAction(
            playbackInstanceOwner?.get(),
            playbackInstanceId,
            frameKey,
            deltaSeconds,
        ) ?: return
        // Outgoing instances move with the same frame key and the same scaled delta.
        advanceOutgoingPlaybackInstances(context, deltaSeconds)
        if (!mappedInputWasRouted) routeMappedInput(graphContext)
        // When the manager reports no advance, the unchanged step is republished and resampled,
        // with no effects and no broadcasts.
        if (!frameSnapshot.advanced) {
            val published = ActionPlaybackManager.updateActionFrameSnapshot(
                playbackInstanceOwner?.get(),
                playbackInstanceId,
                frameKey,
                frameSnapshot.instance.step,
                frameSnapshot.instance.step,
            )
            if (published) {
                synchronizeSequenceSample(
                    graphContext,
                    frameSnapshot.instance.step.snapshot.position,
                )
            }
            return
        }
        // A non-positive delta also republishes the unchanged step. Here the clock anchor is still
        // broadcast after a successful publish.
        if (deltaSeconds <= 0.0) {
            val published = ActionPlaybackManager.updateActionFrameSnapshot(
                playbackInstanceOwner?.get(),
                playbackInstanceId,
                frameKey,
                frameSnapshot.instance.step,
                frameSnapshot.instance.step,
            )
            if (published) {
                synchronizeSequenceSample(
                    graphContext,
                    frameSnapshot.instance.step.snapshot.position,
                )
                broadcastAuthoritativeClock(graphContext, activeSession)
            }
            return
        }
        val rawStep = frameSnapshot.instance.step
        // On a client, window closes received from the server are merged into the step. The raw
        // and merged steps both go to the manager.
        val step = applyAuthoritativeWindowCloseSync(context, activeSession, rawStep)
        val published = ActionPlaybackManager.updateActionFrameSnapshot(
            playbackInstanceOwner?.get(),
            playbackInstanceId,
            frameKey,
            rawStep,
            step,
        )
        // A step that was not published is not sampled, not fed to effects and not broadcast.
        if (!published) {
            return
        }
        // A JUMPED signal breaks sample continuity. The server also bumps the discontinuity
        // revision before the anchor below is built, so clients see the jump.
        val sessionJumpedThisFrame = step.events.any {
            it is ActionPlaybackEvent && it.signal == ActionPlaybackSignal.JUMPED
        }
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
        particleWindowRuntime.consume(graphContext.animatable.animatable as? Entity, step.events)
        bladeTrailWindowRuntime.consume(graphContext.animatable.animatable as? Entity, step.events)
        soundWindowRuntime.consume(graphContext.animatable.animatable as? Entity, step.events)
        arrowWindowRuntime.consume(graphContext.animatable.animatable as? Entity, step.events)
        logStep(step)
        // Broadcasts run last, so they carry this update's snapshot, revision and events.
        broadcastAuthoritativeClock(graphContext, activeSession)
        broadcastAuthoritativeWindowCloses(graphContext, step)
        logProgress(step)
    }

    // Dispatches a mapped input route consumed for this playback instance (server side only).
    private fun routeMappedInput(context: GraphContext): Boolean {
        // Server only: consumes the route decided for this instance at the current game time and
        // dispatches it. Returns true whenever a route was consumed, accepted or not, and false on
        // a client or when nothing was pending.
        val entity = context.animatable.animatable as? Entity ?: return false
        if (entity.level().isClientSide) {
            return false
        } else {
            val decision = ActionPlaybackManager.consumeMappedInputRoute(entity, this.playbackInstanceId, entity.level().getGameTime()) ?: return false
            val route = decision.route
            var failureReason = ""
            var targetRequestId = ""
            var targetRequestSequence = 0L

            val accepted = when (route.target) {
                ActionInputRouteTarget.INTERNAL_SECTION -> {
                    // An internal section jump goes through ActionPlaybackController with this
                    // node as the source.
                    val result = ActionPlaybackController.jumpToSectionFromSource(entity, this, this.resolvedPackId, this.resolvedActionId, route.targetSection)
                    failureReason = result.failure.name
                    result.accepted
                }

                ActionInputRouteTarget.ACTION, ActionInputRouteTarget.EXTERNAL_SECTION -> {
                    // Actions and external sections are submitted as slot requests through the
                    // graph animation controller. The route fails with CONTROLLER_UNAVAILABLE when
                    // there is none.
                    val controller = context.animController.graphAnimationController
                    if (controller == null) {
                        failureReason = "CONTROLLER_UNAVAILABLE"
                        false
                    } else {
                        // Forward the cached attack preview as a "be_parried" event payload while a caching defense window is active.
                        val previewFields = if (defenseWindowCachesAttackPreview()) HitboxAttackPreviewCache.peekLatest(entity) else emptyMap()
                        // Every preview field becomes a string, and null values become empty
                        // strings.
                        val previewEventPayload = previewFields.takeIf { it.isNotEmpty() }?.let { fields ->
                            ActionEventPayload("be_parried", null, fields.mapValues { it.value?.toString() ?: "" })
                        }
                        val slotId = this.slotPlaybackRequest?.slotId ?: ""
                        // A null submission means no route target could be built, which is
                        // reported as invalid_route_target.
                        val submission = submitActionInputRoute(route, slotId, previewEventPayload) { target ->
                            submitToController(controller, target)
                        } ?: ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "invalid_route_target")

                        // A blank failure reason becomes NONE on success and SUBMISSION_REJECTED
                        // otherwise.
                        failureReason = submission.failureReason.orEmpty().ifBlank {
                            if (submission.success) "NONE" else "SUBMISSION_REJECTED"
                        }
                        targetRequestId = submission.requestId.orEmpty()
                        targetRequestSequence = submission.request?.sequence ?: 0L
                        submission.success
                    }
                }
            }

            // Trace decision: rejected, accepted for an internal jump, or submitted for a route
            // handed to another request.
            val routeDecision = if (!accepted) {
                "rejected"
            } else if (route.target == ActionInputRouteTarget.INTERNAL_SECTION) {
                "accepted"
            } else {
                "submitted"
            }

            if (DbeRuntimeDiagnostics.actionTraceEnabled() && this.actionLogger.isInfoEnabled) {
                this.actionLogger.info(
                    "[ActionInputTrace] stage=route_dispatch decision={} failure={} entity={} source_action={} source_instance={} source_window={} input={} server_sequence={} game_tick={} target={} section={} action={} slot={} source_request_id={} target_request_id={} target_request_sequence={} playback_token={}",
                    routeDecision,
                    failureReason,
                    entity.getStringUUID(),
                    this.resolvedActionId,
                    this.playbackInstanceId ?: "",
                    decision.sourceWindowId,
                    decision.inputTag,
                    decision.inputSequence,
                    entity.level().getGameTime(),
                    route.target,
                    route.targetSection,
                    route.targetAction,
                    route.targetSlot.ifBlank { this.slotPlaybackRequest?.slotId ?: "" },
                    this.slotPlaybackRequest?.requestId ?: "",
                    targetRequestId,
                    targetRequestSequence,
                    this.currentPlaybackRequestToken()
                )
            }

            return true
        }
    }

    /**
     * True when any active window of type dbe:defense_window has cacheAttackPreview set. A missing
     * or non-boolean value counts as false, and false is returned without a session.
     */
    private fun defenseWindowCachesAttackPreview(): Boolean {
        val session = this.getSession() ?: return false
        val activeWindowIds = session.snapshot().activeWindowIds

        for (window in session.asset.windows) {
            if (activeWindowIds.contains(window.id) && window.typeId == "dbe:defense_window") {
                // Typed fields take precedence over the raw window parameters.
                val typedFields = window.parameters.get("typedFields")
                // typedFields is used only when it is a JSON object; otherwise the window's raw
                // parameters are read.
                val fields = typedFields?.takeIf { it.isJsonObject }?.asJsonObject ?: window.parameters
                val cacheAttackPreview = runCatching { fields.get("cacheAttackPreview")?.asBoolean ?: false }.getOrDefault(false)
                if (cacheAttackPreview) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Decoration is skipped while onUpdateEvaluate is delegating, because that path decorates its
     * own result once.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val out = super.onEvaluate(context)
        return if (clipUpdateEvaluationDelegating) out else decorateActionOutput(out, context)
    }

    /**
     * The order matters. Control source and head look are attached first; root motion then runs
     * suppressInactiveActionTail and strips the pose. The contribution weight is read next, and
     * the pose bundle is built last from the stripped pose and the decorated data.
     */
    private fun decorateActionOutput(output: NodeOutput, context: GraphContext): NodeOutput {
        val stamped = this.attachActionControlSource(output)
        val withHeadLook = this.attachCurrentHeadLookControl(stamped)
        val withRm = this.applyCurrentRootMotion(withHeadLook, context)
        val withWeight = this.attachContributionWeight(withRm)
        return this.attachSlotPoseBundle(withWeight, context)
    }

    private fun attachCurrentHeadLookControl(output: NodeOutput): NodeOutput {
        val session = this.getSession() ?: return output
        // The head-look weight is sampled at the session position; without a session the output is
        // unchanged.
        val weight = session.asset.headLook.sampledAnimationWeight(session.snapshot().position)
        return output.copy(headLookControl = HeadLookControlData(weight.toFloat()))
    }

    /**
     * Contribution weight is the data weight clamped to 0..1, e.g. 1.4 gives 1.0 and -0.2 gives 0.
     * NaN, infinite or missing weights give 0, and output without active-animation data gets null.
     */
    private fun attachContributionWeight(output: NodeOutput): NodeOutput {
        val data = ActiveAnimationData.fromAny(output.anyValue)
            ?: return output.copy(contributionWeight = null)
        val rawWeight = data.weight
        val normalized = rawWeight?.takeIf { Math.abs(it) <= Float.MAX_VALUE }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        return output.copy(contributionWeight = normalized)
    }

    /**
     * Without a session, or with root motion disabled, root motion is zeroed, unauthorized and
     * unconfigured. Otherwise the manager's root-motion frame is used and the root bone is
     * stripped from the pose.
     */
    private fun applyCurrentRootMotion(output: NodeOutput, context2: GraphContext): NodeOutput {
        val base = suppressInactiveActionTail(output)
        val rmConfig = this.getSession()?.asset?.rootMotion ?: return base.copy(
            rootMotion = RootMotionData.ZERO,
            rootMotionAuthorized = false,
            rootMotionConfig = null
        )

        if (!rmConfig.enabled) return base.copy(
            rootMotion = RootMotionData.ZERO,
            rootMotionAuthorized = false,
            rootMotionConfig = null
        )

        val modelOrigin = this.actionRootMotionModelIndex?.let { ModelOrigin.getOrEmpty(it) }

        val rootMotionSnapshot = ActionPlaybackManager.resolveActionRootMotion(this.playbackInstanceOwner?.get(), this.playbackInstanceId, context2.animatable)

        val rm = rootMotionSnapshot?.rootMotion ?: RootMotionData.ZERO
        val poseData = base.pose
        // Stripping needs a pose, a model origin and the configured root bone on that model;
        // missing any of these, the pose passes through.
        val poseForModel = if (poseData != null && modelOrigin != null && modelOrigin.getBone(rmConfig.rootBoneName) != null) {
            RootMotionPoseStripper.stripPose(
                poseData, modelOrigin, rmConfig.rootBoneName, rmConfig.axisMask, true, rmConfig.axisMask.yaw
            )
        } else {
            poseData
        }

        // The control weight is sampled at the session position over the session length, both 0
        // without a session.
        val position = this.getSession()?.snapshot()?.position ?: 0.0
        val animationLength = this.getSession()?.animationLength ?: 0.0

        return base.copy(
            pose = poseForModel,
            rootMotion = rm,
            rootMotionAuthorized = true,
            rootMotionConfig = rmConfig.toRuntimeConfig(rmConfig.sampledControlWeight(position, animationLength))
        )
    }

    /**
     * Wraps the output in an ActionPoseBundle of the incoming data and one sample per live
     * instance: the current pose labelled with the data token, then each outgoing instance
     * labelled with its id.
     */
    private fun attachSlotPoseBundle(output: NodeOutput, context: GraphContext): NodeOutput {
        val incomingData: ActiveAnimationData = ActiveAnimationData.fromAny(output.anyValue) ?: return output
        val incomingWithRootMotion: ActiveAnimationData = expandBoneBlendWeights(
            incoming = incomingData,
            output = output,
            context = context,
        )
        val slotInstanceId: String? = incomingWithRootMotion.token.trim()
            .takeIf { it.isNotBlank() }
        val slotSamples: MutableList<ActionPoseSample> = mutableListOf<ActionPoseSample>()
        // No token or no pose means the current instance adds no sample.
        if (!slotInstanceId.isNullOrBlank() && output.pose != null) {
            slotSamples += ActionPoseSample(
                playbackInstanceId = slotInstanceId,
                output = output,
            )
        }
        val owner: Any? = playbackInstanceOwner?.get()
        // Samples every outgoing instance that is still playing; finished ones are dropped with their cache.
        outgoingPlaybackInstanceIds.removeAll { instanceId ->
            val sampling = ActionPlaybackManager.resolveActionSamplingSnapshot(owner, instanceId)
            val sampledOutput = sampling?.let { sampleOutgoingOutput(it, context) }
            if (sampledOutput == null) {
                discardOutgoingSampleCache(instanceId)
                true
            } else {
                slotSamples += ActionPoseSample(
                    playbackInstanceId = instanceId.value.toString(),
                    output = sampledOutput,
                )
                false
            }
        }
        return output.copy(anyValue = ActionPoseBundle(incomingWithRootMotion, slotSamples))
    }

    /**
     * Extends per-bone weights to the descendants of curves flagged includeDescendants, using the
     * model's parent links and the bones present in the pose. Returns the input when nothing
     * applies.
     */
    private fun expandBoneBlendWeights(
        incoming: ActiveAnimationData,
        output: NodeOutput,
        context: GraphContext,
    ): ActiveAnimationData {
        if (incoming.boneBlendWeights.isEmpty()) return incoming
        val action = getSession()?.asset
        val descendantRoots: Set<String> = (action?.blend?.boneCurves ?: emptyList())
            .filter { it.includeDescendants }
            .mapTo(linkedSetOf()) { it.boneName }
        if (descendantRoots.isEmpty()) return incoming

        val modelOrigin: ModelOrigin = context.modelController.model?.origin ?: return incoming
        val poseBoneNames: Set<String> = output.pose?.boneTransforms?.keys.orEmpty()
        val expandedWeights: Map<String, Float> = expandActionBoneBlendWeights(
            weights = incoming.boneBlendWeights,
            descendantRoots = descendantRoots,
            poseBones = poseBoneNames,
        ) { boneName -> modelOrigin.getBone(boneName)?.parentName }
        // A reference check keeps the original data when the same map comes back.
        if (expandedWeights === incoming.boneBlendWeights) return incoming
        return incoming.copy(boneBlendWeights = expandedWeights)
    }

    /**
     * Samples an outgoing instance's pose straight from its clip at the local time of its current
     * segment. Returns null when the clip is missing, which makes attachSlotPoseBundle drop the
     * instance.
     */
    internal fun sampleOutgoingOutput(sampling: ActionPlaybackSamplingSnapshot, context: GraphContext): NodeOutput? {
        val playback: ActionPlaybackSnapshot = sampling.instance.step.snapshot
        // The outgoing position maps to a segment and to a local time inside that segment's clip.
        val segmentSample = sampling.animationSequence.sampleAt(playback.position)
        val animationName: String = segmentSample.segment.animationName
        val sampleKey = "${sampling.instance.instanceId.value}:$animationName"
        val clipSet = AnimationClipSet.getOrEmpty(sampling.modelIndex)
        val clip = clipSet.getAnimation(animationName) ?: return null
        // A sampler is created once per instance and clip, set to play once without driving its
        // own time, and reused on later updates.
        val sampleInstance = outgoingPoseInstances.getOrPut(sampleKey) {
            AnimationPlaybackInstance(
                holder = context.animatable,
                animIndex = AnimationIndex(sampling.modelIndex, animationName),
            ).also {
                it.maxLength = clip.animationLength
                it.loopOverride = AnimationLoop.ONCE
                it.selfDriving = false
            }
        }
        val localTime: Float = segmentSample.localTime.toFloat()
        sampleInstance.time = localTime
        // Bones without a track get identity values: zero position and rotation, and unit scale.
        val boneTransforms: Map<String, AnimationPlaybackKeyData> = clip.bones.mapValues { (_, bone) ->
            AnimationPlaybackKeyData(
                position = if (bone.position.isEmpty()) Vec3.ZERO else bone.getAnimPosAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                rotation = if (bone.rotation.isEmpty()) Vec3.ZERO else bone.getAnimRotAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                scale = if (bone.scale.isEmpty()) Vec3(1.0, 1.0, 1.0) else bone.getAnimScaleAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
            )
        }
        val pose = PoseData(
            boneTransforms = boneTransforms,
        )
        val rootMotionSettings = sampling.asset.rootMotion
        val headLookControl = HeadLookControlData(
            animationWeight = sampling.asset.headLook
                .sampledAnimationWeight(playback.position)
                .toFloat(),
        )
        // With root motion disabled, only the pose and head look are returned, with zero root
        // motion.
        if (!rootMotionSettings.enabled) {
            return NodeOutput.fromPose(
                pose = pose,
                rootMotion = RootMotionData.ZERO,
                headLookControl = headLookControl,
            )
        }

        val modelOrigin = ModelOrigin.getOrEmpty(sampling.modelIndex)
        // Root motion for this outgoing instance comes from the manager under the current owner.
        val frame = ActionPlaybackManager.resolveActionRootMotion(
            owner = playbackInstanceOwner?.get(),
            instanceId = sampling.instance.instanceId,
            holder = context.animatable,
        )
        val rootMotion = frame?.rootMotion ?: RootMotionData.ZERO
        val stripped = if (modelOrigin.getBone(rootMotionSettings.rootBoneName) != null) {
            RootMotionPoseStripper.stripPose(
                pose = pose,
                modelOrigin = modelOrigin,
                rootBoneName = rootMotionSettings.rootBoneName,
                axisMask = rootMotionSettings.axisMask,
                stripEnabled = true,
                stripYaw = rootMotionSettings.axisMask.yaw,
            )
        } else {
            pose
        }
        // The control weight is sampled over the outgoing instance's own sequence length.
        val controlWeight = rootMotionSettings.sampledControlWeight(
            time = playback.position,
            animationLength = sampling.animationSequence.length,
        )
        return NodeOutput(
            pose = stripped,
            rootMotion = rootMotion,
            rootMotionAuthorized = true,
            rootMotionConfig = rootMotionSettings.toRuntimeConfig(controlWeight),
            headLookControl = headLookControl,
        )
    }

    /**
     * Advances every outgoing instance with one frame key and the given delta. Results are
     * discarded; instances without a sampling snapshot are dropped later by attachSlotPoseBundle.
     */
    private fun advanceOutgoingPlaybackInstances(context: UpdateContext, authoredSeconds: Double) {
        val owner: Any? = playbackInstanceOwner?.get()
        val frameKey: ActionPlaybackFrameKey = actionPlaybackFrameKey(context)
        outgoingPlaybackInstanceIds.forEach { instanceId ->
            ActionPlaybackManager.advanceAction(
                owner = owner,
                instanceId = instanceId,
                frameKey = frameKey,
                authoredSeconds = authoredSeconds,
            )
        }
    }

    /**
     * The trailing colon keeps one id from matching another id that merely starts with the same
     * characters.
     */
    internal fun discardOutgoingSampleCache(instanceId: PlaybackInstanceId) {
        val prefix: String = "${instanceId.value}:"
        outgoingPoseInstances.keys.removeAll { key -> key.startsWith(prefix) }
    }

    /**
     * The flag makes the base evaluation return undecorated output, and the finally clears it even
     * when an exception is thrown.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        clipUpdateEvaluationDelegating = true
        val output: NodeOutput = try {
            super.onUpdateEvaluate(context, updateContext)
        } finally {
            clipUpdateEvaluationDelegating = false
        }
        return decorateActionOutput(output, context)
    }

    private fun attachActionControlSource(output: NodeOutput): NodeOutput {
        return output.withActionPlaybackControlSource(actionControlSourceReference)
    }

    // Deactivation is handled in onPostUpdateInactive.
    override fun onDeactivate() {}

    /**
     * Inactive for an update: the instance is interrupted and all runtime state cleared. Base
     * deactivation runs here because onDeactivate is empty.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        ActionPlaybackManager.interruptAction(
            owner = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
        )?.let(::logStep)
        clearRuntimeState()
        super.onDeactivate()
        super.onPostUpdateInactive(context)
    }

    /**
     * Interrupts and clears state like deactivation, then runs the base teardown.
     */
    override fun onDestroy() {
        ActionPlaybackManager.interruptAction(
            owner = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
        )?.let(::logStep)
        clearRuntimeState()
        super.onDestroy()
    }

    /**
     * Adds the action ids and session state to the debug data. Status, time, cycle and window
     * count are null without a session.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val session: ActionPlaybackSession? = getSession()
        val snapshot: ActionPlaybackSnapshot? = session?.snapshot()
        return super.getDebugCustomData() + mapOf(
                "actionPackId" to resolvedPackId,
                "actionId" to resolvedActionId,
                "actionStatus" to snapshot?.status?.name,
                "actionTime" to snapshot?.position,
                "actionCycle" to snapshot?.cycle,
                "actionActiveWindows" to snapshot?.activeWindowIds?.size,
            )
    }


    /**
     * Begins a new playback sequence for a freshly started instance. E.g. serial 41 becomes 42 and
     * so does the sequence, and Long.MAX_VALUE wraps to 1. The server takes the next
     * CLOCK_SYNC_SESSION_IDS value while the client keeps 0, and the token is renewed from it.
     * Zeroing the last sent tick and signature makes the first anchor go out at once.
     */
    private fun preparePlaybackInstanceStart() {
        actionPlaybackSerial = if (actionPlaybackSerial == Long.MAX_VALUE) 1L else actionPlaybackSerial + 1L
        actionPlaybackSequence = actionPlaybackSerial
        localPlaybackSessionStartedNanoTime = System.nanoTime()
        val authoritativeAllocation = runtimeSide == "SERVER"
        clockSyncSessionId = if (authoritativeAllocation) CLOCK_SYNC_SESSION_IDS.incrementAndGet() else 0L
        replacePlaybackRequestToken(
            actionPlaybackTokenForNewSession(
                existingToken = currentPlaybackRequestToken(),
                serverSide = authoritativeAllocation,
                clockSessionId = clockSyncSessionId,
                requestSequence = currentActionPlaybackSequence()
            )
        )
        lastClockSyncServerTick = Long.MIN_VALUE
        lastClockSyncSignature = ""
    }

    /**
     * Client only: projects the latest server anchor for this node, action, sequence and token to
     * now, moves the local cursor toward it and returns this update's delta scale. Returns 1.0 on
     * the server, when there is no anchor, or when an already-applied session arrives while the
     * local token is blank.
     */
    private fun applyAuthoritativeClockSync(context: UpdateContext, current: ActionPlaybackSession): Double {
        val clientEntity = context.graphContext?.animatable?.animatable as? Entity ?: return 1.0
        if (!clientEntity.level().isClientSide) return 1.0
        // One timestamp serves the store lookup, the projection and the anchor age below.
        val receivedAt = System.nanoTime()
        val localSequence = currentActionPlaybackSequence()
        val localPlaybackToken = currentPlaybackRequestToken()
        val anchor = ActionPlaybackClockSyncStore.latest(
            ownerId = clientEntity.stringUUID,
            sourceNodeId = definition.id.toString(),
            packId = resolvedPackId,
            actionId = resolvedActionId,
            requestSequence = localSequence,
            requestToken = localPlaybackToken,
            nowNanoTime = receivedAt
        ) ?: return 1.0
        if (
            currentPlaybackRequestToken().isBlank() &&
            anchor.anchor.sessionId == lastAppliedClockSyncSessionId
        ) {
            return 1.0
        }
        val target = ActionPlaybackClockSynchronizer.project(
            received = anchor,
            nowNanoTime = receivedAt
        )
        val localSnapshot = current.snapshot()
        val localPosition = localSnapshot.position
        // An authoritative server token replaces a different local token, so later lookups and
        // checks match the server.
        if (
            currentPlaybackRequestToken() != anchor.anchor.requestToken &&
            isAuthoritativeActionPlaybackToken(anchor.anchor.requestToken)
        ) {
            adoptPlaybackRequestToken(anchor.anchor.requestToken)
        }
        // A different session id means a new server start. A new discontinuity revision within the
        // same session means the server jumped, and forces a rebase.
        val sessionChanged = anchor.anchor.sessionId != lastAppliedClockSyncSessionId
        val discontinuityChanged = anchor.anchor.discontinuityRevision != lastAppliedClockDiscontinuityRevision
        val forceDiscontinuityRebase = !sessionChanged && discontinuityChanged
        val correction = ActionPlaybackClockSynchronizer.correct(
            localPosition = localPosition,
            localCycle = localSnapshot.cycle,
            localStatus = localSnapshot.status,
            target = target,
            animationLength = current.animationLength,
            mode = localSnapshot.mode,
            deltaSeconds = context.animationDeltaTime.toDouble(),
            newSession = sessionChanged,
            forceRebase = forceDiscontinuityRebase,
            minimumPosition = localSnapshot.position,
            minimumCycle = localSnapshot.cycle,
            localLoopCycle = localSnapshot.loopCycle,
            minimumLoopCycle = localSnapshot.loopCycle,
        )
        // How long before the local start the anchor arrived, clamped at 0. E.g. an anchor
        // received at 1.0 s and a local start at 1.3 s give 300 ms, above the 250 ms trace limit.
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
        // Recorded before any correction is applied, so the next anchor is compared with this one
        // even when no correction was needed.
        lastAppliedClockSyncSessionId = anchor.anchor.sessionId
        lastAppliedClockDiscontinuityRevision = anchor.anchor.discontinuityRevision
        lastAppliedClockSectionJumpTargetTime = anchor.anchor.sectionJumpTargetTime
        if (correction.mode == ActionPlaybackClockCorrectionMode.NONE) {
            return correction.advanceScale
        }
        // A rebase also marks the next sequence sample as discontinuous.
        if (forceDiscontinuityRebase) {
            pendingSequenceSampleDiscontinuity = true
        }
        // Terminal states may be reset only for a new session or a rebase, and the section jump
        // target is passed only on a rebase.
        ActionPlaybackManager.synchronizeActionVisualCursor(
            owner = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
            position = correction.position,
            cycle = correction.cycle,
            synchronizedStatus = correction.status,
            synchronizedPlayRate = correction.playRate,
            loopCycle = correction.loopCycle,
            allowTerminalReset = sessionChanged || forceDiscontinuityRebase,
            sectionJumpTargetTime = if (forceDiscontinuityRebase) {
                anchor.anchor.sectionJumpTargetTime
            } else {
                null
            }
        )
        return correction.advanceScale
    }

    /**
     * Server only, once a clock session exists: sends an anchor at most once per game tick, plus
     * extra sends within a tick when status, rate, cycle, loop cycle or discontinuity revision
     * changed.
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
        // E.g. with the last send at tick 100, another update in tick 100 sends only on a
        // signature change, while the first update in tick 101 always sends.
        val correctionDue = lastClockSyncServerTick == Long.MIN_VALUE || gameTime - lastClockSyncServerTick >= 1L
        if (!stateChanged && !correctionDue) return
        lastClockSyncServerTick = gameTime
        lastClockSyncSignature = signature
        // The game time doubles as the revision, so anchors sent later carry a higher revision.
        ActionPlaybackClockSyncPayload.send(
            serverEntity,
            ActionPlaybackClockAnchor(
                sessionId = clockSyncSessionId,
                serverGameTime = gameTime,
                ownerId = serverEntity.stringUUID,
                packId = resolvedPackId,
                actionId = resolvedActionId,
                sourceNodeId = definition.id.toString(),
                requestSequence = currentActionPlaybackSequence(),
                requestToken = currentPlaybackRequestToken(),
                revision = gameTime,
                position = snapshot.position,
                cycle = snapshot.cycle,
                status = snapshot.status,
                playRate = snapshot.playRate,
                animationLength = current.animationLength,
                mode = snapshot.mode,
                discontinuityRevision = actionClockDiscontinuityRevision,
                sectionJumpTargetTime = lastActionSectionJumpTargetTime,
                loopCycle = snapshot.loopCycle
            )
        )
    }

    /**
     * Client only: applies pending server window closes for this session, action, sequence and
     * token. Each close the manager applies is acknowledged and its events appended; a close the
     * manager declines is skipped and not acknowledged.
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
        val messages = ActionWindowCloseSyncStore.pending(
            serverSessionId = lastAppliedClockSyncSessionId,
            ownerId = clientEntity.stringUUID,
            sourceNodeId = definition.id.toString(),
            packId = resolvedPackId,
            actionId = resolvedActionId,
            requestSequence = currentActionPlaybackSequence(),
            requestToken = currentPlaybackRequestToken(),
            nowNanoTime = System.nanoTime()
        )
        // Messages are applied in the order the store returns them, and the snapshot ends as the
        // last applied one.
        for (message in messages) {
            val authoritativeStep = ActionPlaybackManager.synchronizeActionWindowClose(
                owner = playbackInstanceOwner?.get(),
                instanceId = playbackInstanceId,
                windowId = message.close.windowId,
                animationTime = message.close.animationTime,
                cycle = message.close.cycle
            ) ?: continue
            ActionWindowCloseSyncStore.acknowledge(message)
            if (authoritativeStep.events.isNotEmpty()) {
                events = events + authoritativeStep.events
            }
            snapshot = authoritativeStep.snapshot
        }
        // The original step object is returned when nothing was merged.
        return if (events === baseStep.events && snapshot === baseStep.snapshot) {
            baseStep
        } else {
            ActionPlaybackStep(snapshot, events, baseStep.traversedRanges)
        }
    }

    /**
     * Only window EXIT events are sent. Other window events are left to each side's own playback.
     */
    private fun broadcastAuthoritativeWindowCloses(
        graphContext: GraphContext?,
        step: ActionPlaybackStep
    ) {
        // Server only, with a clock session: each EXIT window event of the step is sent with the
        // session, owner, action identity, sequence, token, window id, cycle and time.
        val serverEntity = graphContext?.animatable?.animatable as? Entity ?: return
        if (serverEntity.level().isClientSide || clockSyncSessionId <= 0L) return
        step.events
            .asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { event ->
                event.phase == cn.velvatec.action.runtime.playback.ActionWindowPhase.EXIT
            }
            .forEach { event ->
                ActionWindowCloseSyncPayload.send(
                    serverEntity,
                    ActionWindowCloseSync(
                        serverSessionId = clockSyncSessionId,
                        ownerId = serverEntity.stringUUID,
                        packId = resolvedPackId,
                        actionId = resolvedActionId,
                        sourceNodeId = definition.id.toString(),
                        requestSequence = currentActionPlaybackSequence(),
                        requestToken = currentPlaybackRequestToken(),
                        windowId = event.window.id,
                        cycle = event.cycle,
                        animationTime = event.time
                    )
                )
            }
    }

    /**
     * Debug-logs window enter and exit events, markers and playback signals of a step while flow
     * tracing is on.
     */
    private fun logStep(step: ActionPlaybackStep) {
        // Read once per step: the instance, the token ("none" when blank) and the direct playback
        // sequence.
        val runtimeInstance = playbackInstanceId?.toString() ?: "none"
        val requestToken = currentPlaybackRequestToken().ifBlank { "none" }
        val actionSequence = currentPlaybackSequence()

        step.events.forEach { event ->
            when (event) {
                is ActionWindowEvent -> when (event.phase) {
                    cn.velvatec.action.runtime.playback.ActionWindowPhase.ENTER -> {
                        if (AnimationFlowTrace.enabled()) {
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

    private fun logProgress(step: ActionPlaybackStep) {
        val snapshot = step.snapshot
        // Only PLAYING snapshots are logged. E.g. position 1.26 is bucket 2 and 1.49 stays in 2,
        // while 1.5 moves to 3; a new cycle logs again even in the same bucket.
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

    /**
     * playSpeed wins when it is finite, with NaN standing for absent, and play_speed is read only
     * otherwise. A non-positive or non-finite result gives 1.0, e.g. playSpeed 0 or -2 gives 1.0
     * without consulting play_speed.
     */
    private fun resolvePlayRate(context: GraphContext): Double {
        val preferred = getFloatParameter("playSpeed", Float.NaN, context)
        val fallbackPreferred = if (preferred.isFinite()) {
            preferred
        } else {
            getFloatParameter("play_speed", 1.0f, context)
        }
        val resolved = if (fallbackPreferred.isFinite() && fallbackPreferred > 0.0f) {
            fallbackPreferred.toDouble()
        } else {
            1.0
        }
        return resolved
    }

    /**
     * The alias is read only when the primary value is blank, and the result is trimmed.
     */
    private fun stringParameter(context: GraphContext, primary: String, alias: String): String {
        val first = getStringParameter(primary, "", context)
        val raw = if (first.isNotBlank()) first else getStringParameter(alias, "", context)
        return raw.trim()
    }

    /**
     * Removes the current and every outgoing instance from the manager and resets the per-instance
     * state. Resolved ids, loaded revision, serial, token and slot request remain, so the revision
     * check and the next start's serial still use them.
     */
    private fun clearRuntimeState() {
        particleWindowRuntime.clear()
        bladeTrailWindowRuntime.clear()
        soundWindowRuntime.resetTracking()
        arrowWindowRuntime.resetTracking()
        unregisterActionControl()
        // Removal uses the owner before playbackInstanceOwner is cleared below.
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
        // The queue is cleared under its lock, like the other accesses to it.
        synchronized(pendingActionTimeJumpLock) { pendingActionTimeJumps.clear() }
        actionPlaybackSequence = 0L
        playbackAuthoritative = false
        actionClockDiscontinuityRevision = 0L
        lastSynchronizedActionCycle = Long.MIN_VALUE
        pendingSequenceSampleDiscontinuity = false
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
        // Any earlier registration is dropped first. Without an animatable owner, nothing new is
        // registered.
        unregisterActionControl()
        val animatable = context.animatable
        val owner = animatable.animatable ?: return
        val controlPackId = resolvedPackId
        val controlActionId = resolvedActionId
        val controlSlotId = slotPlaybackRequest?.slotId.orEmpty()
        actionControlOwner = WeakReference(owner)
        // The snapshot and jump callbacks compare created with getSession, so a target that
        // outlives its session reports null or false. The play, pause and unpause callbacks act on
        // created directly.
        val controlTarget = ActionPlaybackControlTarget(
            {
                val selected = getSession()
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
                    null
                } else {
                    // A play that was accepted starts a new playback sequence of the same
                    // instance, and the binding-failure, announcement and progress-throttle state
                    // are reset so the restarted run logs and binds afresh.
                    actionPlaybackSequence += 1L
                    noteActionPlaybackReplayBoundary("play", currentActionPlaybackSequence())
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
                    // The jump target is computed from the session's current section and is
                    // queued only when the session returns one; a null result reports false and
                    // changes nothing.
                    val sync = created.jumpToSection(sourceSectionName, nextSectionName)
                    if (sync != null) {
                        applyActionSectionJumpSync(sync)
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
            },
            rejectPredicted = { token -> rejectPredictedPlayback(context, created, token) },
            confirmPredicted = { token -> confirmPredictedPlayback(context, created, token) }
        )
        actionControlTarget = controlTarget
        ActionPlaybackController.register(owner, this, controlTarget)
    }

    /**
     * Undoes a client-predicted start that the server rejected. It acts only for the current
     * session, a non-authoritative playback and a matching token. With a snapshot the earlier
     * instance is restored; without one the predicted instance is interrupted.
     */
    private fun rejectPredictedPlayback(
        context: GraphContext,
        expectedSession: ActionPlaybackSession,
        requestToken: String,
    ): Boolean {
        // Without a reachable owner nothing can be rolled back or interrupted, so false is
        // returned.
        val owner = playbackInstanceOwner?.get() ?: return false
        if (
            getSession() !== expectedSession ||
            playbackAuthoritative ||
            currentPlaybackRequestToken() != requestToken
        ) {
            return false
        }
        val rejectedInstanceId = playbackInstanceId
        val rollback = pendingSlotBindingRollback
        if (rollback != null) {
            // Only the rejected instance is transient here; the rollback itself excludes the
            // snapshot's instance.
            rollbackPreparedSlotRequest(rollback, listOfNotNull(rejectedInstanceId))
            val restoredInstanceId = playbackInstanceId
            if (restoredInstanceId != null) {
                outgoingPlaybackInstanceIds.remove(restoredInstanceId)
                discardOutgoingSampleCache(restoredInstanceId)
                // Its notifications were stopped when it became outgoing, so they are resumed now
                // that it is current again.
                ActionPlaybackManager.resumeActionNotifications(owner, restoredInstanceId)
                    ?.let(::logStep)
            }
            val restored = getSession()
            // Control is re-registered only for a restored session that is neither interrupted nor
            // completed.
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
        // No snapshot: the predicted instance is interrupted, and false is returned when the
        // manager gives no step.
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

    /**
     * Commits a predicted start the server confirmed, under the same checks as a rejection. The
     * instance kept for rollback is retired unless it shares the incoming slot or slot group, and
     * the snapshot is dropped.
     */
    private fun confirmPredictedPlayback(
        context: GraphContext,
        expectedSession: ActionPlaybackSession,
        requestToken: String,
    ): Boolean {
        if (
            getSession() !== expectedSession ||
            playbackAuthoritative ||
            currentPlaybackRequestToken() != requestToken
        ) {
            return false
        }
        val owner = playbackInstanceOwner?.get()
        val outgoingInstanceId = pendingSlotBindingRollback?.playbackInstanceId
        // Only a snapshot instance that differs from the current one can be retired.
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
            val sameExplicitSlot = incomingSlotId.isNotBlank() && outgoingSlotId == incomingSlotId
            val sameExplicitGroup = incomingGroupId != null && outgoingGroupId == incomingGroupId
            if (!sameExplicitSlot && !sameExplicitGroup) {
                outgoingPlaybackInstanceIds.remove(outgoingInstanceId)
                ActionPlaybackManager.retireReplacedAction(owner, outgoingInstanceId)
                discardOutgoingSampleCache(outgoingInstanceId)
            }
        }
        pendingSlotBindingRollback = null
        return true
    }

    /**
     * Unregisters from the controller when the owner is still reachable, and forgets the
     * registration in every case.
     */
    private fun unregisterActionControl() {
        actionControlOwner?.get()?.let { entity ->
            ActionPlaybackController.unregister(entity, this)
        }
        actionControlOwner = null
        actionControlTarget = null
    }

    /**
     * Takes every queued jump under the lock and applies them outside it. A jump is dropped when
     * the session, pack, action, sequence or token changed since queuing, or when the session is
     * not PLAYING or PAUSED.
     */
    private fun applyPendingActionTimeJumps(
        context: GraphContext,
        current: ActionPlaybackSession,
    ) {
        val pending = synchronized(pendingActionTimeJumpLock) {
            buildList {
                while (pendingActionTimeJumps.isNotEmpty()) {
                    add(pendingActionTimeJumps.removeFirst())
                }
            }
        }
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
            if (
                snapshot.status != ActionPlaybackStatus.PLAYING &&
                snapshot.status != ActionPlaybackStatus.PAUSED
            ) {
                return@forEach
            }
            // Each applied jump marks a discontinuity, bumps the revision on the server, resamples
            // at the target and feeds its events to the effect runtimes.
            val step = ActionPlaybackManager.jumpActionWithinAction(
                playbackInstanceOwner?.get(),
                playbackInstanceId,
                command.targetTime,
            ) ?: return@forEach
            if (runtimeSide == "SERVER") advanceClockDiscontinuityRevision()
            pendingSequenceSampleDiscontinuity = true
            synchronizeSequenceSample(context, step.snapshot.position)
            particleWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            bladeTrailWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            soundWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            arrowWindowRuntime.consume(context.animatable.animatable as? Entity, step.events)
            logStep(step)
        }
    }

    /**
     * Interrupts the current instance, passes its final events to the effect runtimes without an
     * entity, then clears all state.
     */
    private fun interruptAndClearRuntimeState() {
        ActionPlaybackManager.interruptAction(playbackInstanceOwner?.get(), playbackInstanceId)?.let { step ->
            particleWindowRuntime.consume(null, step.events)
            bladeTrailWindowRuntime.consume(null, step.events)
            soundWindowRuntime.consume(null, step.events)
            arrowWindowRuntime.consume(null, step.events)
            logStep(step)
        }
        clearRuntimeState()
    }

    /**
     * Logs once per binding. The flag is set even while tracing is off, so turning tracing on
     * later does not log it.
     */
    private fun announceBinding(current: ActionPlaybackSession) {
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

    /**
     * Binds the clip to the segment and local time at the action position and reports whether that
     * worked. Continuity breaks on the pending flag, a different instance, or a cycle change once
     * a cycle was recorded; e.g. cycle 2 after cycle 1 passes a discontinuity.
     */
    private fun synchronizeSequenceSample(context: GraphContext, actionTime: Double): Boolean {
        val sequence = animationSequence ?: return false
        val session = this.session ?: return false
        val snapshot = session.snapshot() ?: return false
        val actionCycle = snapshot.cycle
        val instanceId = playbackInstanceId
        // A new playback instance or a new action cycle breaks sample continuity.
        val discontinuity = pendingSequenceSampleDiscontinuity ||
            lastSynchronizedPlaybackInstanceId != instanceId ||
            (
                lastSynchronizedActionCycle != Long.MIN_VALUE &&
                    actionCycle != lastSynchronizedActionCycle
                )
        val sample = sequence.sampleAt(actionTime)
        // Model id and type come from the session asset, so the binding follows the model the
        // instance was prepared with.
        val externalBinding = ClipExternalBinding(
            sample.segment.animationName,
            this.session?.asset?.model?.modelId,
            this.session?.asset?.model?.modelType
        )
        val bound = bindExternalAnimationSample(
            context,
            externalBinding,
            currentPlaybackRequestToken(),
            sample.localTime,
            sample.isTransitionTail,
            discontinuity
        )
        if (!bound) {
            // Log each distinct failure only once.
            val failureSignature = listOf(
                playbackInstanceId,
                resolvedPackId,
                resolvedActionId,
                actionCycle,
                sample.segment.id,
                sample.segment.animationName,
                snapshot.status
            ).joinToString(":")
            if (failureSignature != lastActionPoseSampleFailureSignature) {
                lastActionPoseSampleFailureSignature = failureSignature
                actionLogger.warn(
                    "Action pose sample binding failed: side={} entity={} action={} animation={} time={}",
                    runtimeSide,
                    runtimeEntity,
                    resolvedActionId,
                    sample.segment.animationName,
                    formatTime(sample.localTime)
                )
            }
            return false
        }
        // Only success records the binding, instance and cycle and clears the flag. After a
        // failure the next attempt is still treated as a break.
        this.externalBinding = externalBinding
        lastSynchronizedPlaybackInstanceId = instanceId
        lastSynchronizedActionCycle = actionCycle
        pendingSequenceSampleDiscontinuity = false
        return true
    }

    private fun currentActionPlaybackSequence(): Long = actionPlaybackSequence

    /**
     * Builds the frame key from the physics tick and the lifecycle frame. With a negative
     * lifecycle frame each call takes a new generation; e.g. counter 4 gives 5 for the current
     * instance's advance and 6 for the outgoing advance that follows.
     */
    private fun actionPlaybackFrameKey(context: UpdateContext): ActionPlaybackFrameKey {
        val lifecycleFrame = context.graphLifecycleFrame
        // Without a lifecycle frame, a local counter keeps frame keys distinct.
        val fallbackGeneration = if (lifecycleFrame >= 0L) {
            0L
        } else {
            fallbackPlaybackFrameSequence += 1L
            fallbackPlaybackFrameSequence
        }
        return ActionPlaybackFrameKey(
            context.physicsTick,
            lifecycleFrame,
            fallbackGeneration
        )
    }

    /**
     * Four decimal places, formatted in the default locale.
     */
    private fun formatTime(time: Double): String = String.format("%.4f", time)

    /**
     * Queues the jump to [targetTime] for the current session, request and token; it is applied
     * on the next update. The target is announced with the next clock anchor.
     */
    private fun applyActionSectionJumpSync(targetTime: Double) {
        // Nothing is queued without a session.
        val current = getSession() ?: return
        // Recorded at once so the next clock anchor carries it, although the jump itself waits for
        // the next update.
        lastActionSectionJumpTargetTime = targetTime
        // Uses the same lock as the drain in applyPendingActionTimeJumps.
        synchronized(pendingActionTimeJumpLock) {
            pendingActionTimeJumps.addLast(
                PendingActionTimeJump(
                    session = current,
                    packId = resolvedPackId,
                    actionId = resolvedActionId,
                    requestSequence = currentActionPlaybackSequence(),
                    requestToken = currentPlaybackRequestToken(),
                    targetTime = targetTime
                )
            )
        }
    }

    /**
     * A replay restarts the run from another time, so the next sequence sample is not blended from
     * the old position.
     */
    private fun noteActionPlaybackReplayBoundary(reason: String, playbackSequence: Long) {
        pendingSequenceSampleDiscontinuity = true
        if (AnimationFlowTrace.enabled()) {
            actionLogger.debug(
                "[ActionRuntime] replay side={} entity={} node={} action={} reason={} playbackSequence={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedActionId,
                reason,
                playbackSequence
            )
        }
    }

    /**
     * Submits a route target as a new slot playback request, carrying the target's event payload
     * along.
     */
    private fun submitToController(
        controller: GraphAnimationController,
        target: ActionRouteSubmissionTarget
    ): ActionSlotPlaybackSubmission =
        ActionSlotPlaybackRequests.submit(
            controller = controller,
            actionId = target.actionId,
            packId = target.packId,
            slotId = target.slotId,
            startingSectionName = target.startingSectionName,
            eventPayload = target.eventPayload
        )

    /**
     * The binding state a slot request preparation can change, captured before it so that a
     * failed preparation restores it.
     */
    private data class ActionSlotBindingRollback(
        val request: ActionSlotPlaybackRequest?,
        val boundResolvedSegmentAnimations: Map<UUID, String>,
        val terminalFailureResolvedSegmentAnimations: Map<UUID, String>,
        val resolvedPackId: String,
        val resolvedActionId: String,
        val loadedAssetRevision: Long,
        val terminalBindingResolutionFailure: Boolean,
        val playbackInstanceId: PlaybackInstanceId?,
        val playbackInstanceOwner: WeakReference<Any>?,
        val externalBinding: ClipExternalBinding?,
        val animationSequence: ActionAnimationSequence?,
        val actionRootMotionModelIndex: ModelIndex?,
        val clockSyncSessionId: Long,
        val lastClockSyncServerTick: Long,
        val lastClockSyncSignature: String,
        val lastAppliedClockSyncSessionId: Long,
        val lastAppliedClockDiscontinuityRevision: Long,
        val actionClockDiscontinuityRevision: Long,
        val lastSynchronizedActionCycle: Long,
        val lastSynchronizedPlaybackInstanceId: PlaybackInstanceId?,
        val pendingSequenceSampleDiscontinuity: Boolean,
        val localPlaybackSessionStartedNanoTime: Long,
        val lastStartedPlaybackRequest: PlaybackRequestIdentity?,
        val actionPlaybackSerial: Long,
        val actionPlaybackSequence: Long,
        val playbackRequestToken: String,
        val playbackAuthoritative: Boolean,
        val bindingAnnounced: Boolean,
        val lastProgressBucket: Long,
        val lastProgressCycle: Long
    )

    /**
     * A queued section jump, stored with the session, ids, sequence and token it was queued under;
     * applyPendingActionTimeJumps drops it when any of these no longer match.
     */
    private data class PendingActionTimeJump(
        val session: ActionPlaybackSession,
        val packId: String,
        val actionId: String,
        val requestSequence: Long,
        val requestToken: String,
        val targetTime: Double
    )
}
